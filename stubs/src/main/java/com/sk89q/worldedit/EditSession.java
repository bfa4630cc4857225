// Stand-in for the WorldEdit API (stubs/): sets blocks straight into the Bukkit world it was built for.
package com.sk89q.worldedit;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

import org.bukkit.World;

public class EditSession implements Extent, AutoCloseable {

    private final World world;

    EditSession(World world) {
        this.world = world;
    }

    @Override
    public void setBlock(BlockVector3 position, BaseBlock block) {
        world.getBlockAt(position.x(), position.y(), position.z()).setType(block.type(), false);
    }

    @Override
    public void close() {
        // Blocks are written as they are set, so nothing is left to flush.
    }
}
