// Stand-in for the Bukkit event API (stubs/): a player lies down in a bed. Simplified constructor: (player, bed); the server fires it only when sleeping is possible, so without the result.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerBedEnterEvent extends PlayerEvent implements Cancellable {

    private final Block bed;

    public PlayerBedEnterEvent(Player who, Block bed) {
        super(who);
        this.bed = bed;
    }

    public Block getBed() {
        return bed;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
