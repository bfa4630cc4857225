// Stand-in for the Bukkit event API (stubs/): a player places a block. Simplified constructor: (placed block, player); the block already holds
// the placed material, as in Bukkit.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {

    private final Player player;

    public BlockPlaceEvent(Block placed, Player player) {
        super(placed);
        this.player = player;
    }

    public Block getBlockPlaced() {
        return block;
    }

    public Player getPlayer() {
        return player;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
