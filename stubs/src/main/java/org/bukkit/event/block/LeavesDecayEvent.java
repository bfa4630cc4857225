// Stand-in for the Bukkit event API (stubs/): leaves decay; unless cancelled the block goes.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class LeavesDecayEvent extends BlockEvent implements Cancellable {

    public LeavesDecayEvent(Block block) {
        super(block);
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
