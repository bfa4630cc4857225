// Stand-in for the Bukkit event API (stubs/): a block catches fire. Simplified constructor: (block, cause), without the igniting entity or block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockIgniteEvent extends BlockEvent implements Cancellable {

    private final IgniteCause cause;

    public BlockIgniteEvent(Block theBlock, IgniteCause cause) {
        super(theBlock);
        this.cause = cause;
    }

    public IgniteCause getCause() {
        return cause;
    }

    public enum IgniteCause {
        SPREAD,
        FLINT_AND_STEEL
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
