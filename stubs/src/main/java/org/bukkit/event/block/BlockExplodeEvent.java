// Stand-in for the Bukkit event API (stubs/): a block explodes. Simplified constructor: (block, blocks destroyed).
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {

    private final List<Block> blocks;

    public BlockExplodeEvent(Block block, List<Block> blocks) {
        super(block);
        this.blocks = blocks;
    }

    /** The blocks the explosion destroys; handlers may edit it. */
    public List<Block> blockList() {
        return blocks;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
