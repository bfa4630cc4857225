// Stand-in for the WorldEdit API (stubs/): blocks read from a schematic, by offset from the origin 0 0 0.
package com.sk89q.worldedit.extent.clipboard;

import java.util.Map;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BaseBlock;

import org.bukkit.Material;

public class Clipboard {

    private static final BaseBlock AIR = new BaseBlock(Material.AIR);

    private final Map<BlockVector3, BaseBlock> blocks;
    private final Region region;

    /** The region is the smallest box holding every listed block, or the origin alone. */
    public Clipboard(Map<BlockVector3, BaseBlock> blocks) {
        this.blocks = blocks;
        int minX = 0, minY = 0, minZ = 0, maxX = 0, maxY = 0, maxZ = 0;
        boolean first = true;
        for (BlockVector3 p : blocks.keySet()) {
            minX = first ? p.x() : Math.min(minX, p.x());
            minY = first ? p.y() : Math.min(minY, p.y());
            minZ = first ? p.z() : Math.min(minZ, p.z());
            maxX = first ? p.x() : Math.max(maxX, p.x());
            maxY = first ? p.y() : Math.max(maxY, p.y());
            maxZ = first ? p.z() : Math.max(maxZ, p.z());
            first = false;
        }
        this.region = new Region(BlockVector3.at(minX, minY, minZ), BlockVector3.at(maxX, maxY, maxZ));
    }

    public BaseBlock getBlock(BlockVector3 position) {
        return blocks.getOrDefault(position, AIR);
    }

    public BlockVector3 getOrigin() {
        return BlockVector3.at(0, 0, 0);
    }

    public Region getRegion() {
        return region;
    }
}
