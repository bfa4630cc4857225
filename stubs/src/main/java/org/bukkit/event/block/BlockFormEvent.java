// Stand-in for the Bukkit event API (stubs/): a block forms, e.g. lava meeting water; unless cancelled the server places getNewState(). As in Bukkit a BlockGrowEvent with a handler list of its own.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class BlockFormEvent extends BlockGrowEvent {

    public BlockFormEvent(Block block, BlockState newState) {
        super(block, newState);
    }
}
