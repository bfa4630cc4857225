// Stand-in for the WorldEdit API (stubs/): something blocks can be written to.
package com.sk89q.worldedit.extent;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

public interface Extent {

    void setBlock(BlockVector3 position, BaseBlock block);
}
