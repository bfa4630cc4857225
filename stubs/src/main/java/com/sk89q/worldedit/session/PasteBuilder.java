// Stand-in for the WorldEdit API (stubs/): a paste that puts the clipboard's origin at a position.
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

public class PasteBuilder {

    private final Clipboard clipboard;
    private final Extent target;
    private BlockVector3 to = BlockVector3.at(0, 0, 0);
    private boolean ignoreAirBlocks;

    PasteBuilder(Clipboard clipboard, Extent target) {
        this.clipboard = clipboard;
        this.target = target;
    }

    public PasteBuilder to(BlockVector3 to) {
        this.to = to;
        return this;
    }

    public PasteBuilder ignoreAirBlocks(boolean ignoreAirBlocks) {
        this.ignoreAirBlocks = ignoreAirBlocks;
        return this;
    }

    /** Every position of the clipboard's region is written, air too unless air is ignored. */
    public Operation build() {
        return () -> {
            BlockVector3 origin = clipboard.getOrigin();
            for (BlockVector3 p : clipboard.getRegion()) {
                BaseBlock block = clipboard.getBlock(p);
                if (ignoreAirBlocks && block.getBlockType().getMaterial().isAir()) continue;
                target.setBlock(BlockVector3.at(to.x() + p.x() - origin.x(), to.y() + p.y() - origin.y(),
                        to.z() + p.z() - origin.z()), block);
            }
        };
    }
}
