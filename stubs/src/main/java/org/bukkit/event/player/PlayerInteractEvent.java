// Stand-in for the Bukkit event API (stubs/): a player clicks or steps on a block. Simplified constructor: (player, action, block), without item and face.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    private final Action action;
    private final Block clickedBlock;

    public PlayerInteractEvent(Player who, Action action, Block clickedBlock) {
        super(who);
        this.action = action;
        this.clickedBlock = clickedBlock;
    }

    public Action getAction() {
        return action;
    }

    public Block getClickedBlock() {
        return clickedBlock;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
