// Stand-in for the Paper event API (stubs/): a player jumps. Simplified constructor: (player), without the from and to locations.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class PlayerJumpEvent extends PlayerEvent implements Cancellable {

    public PlayerJumpEvent(Player player) {
        super(player);
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
