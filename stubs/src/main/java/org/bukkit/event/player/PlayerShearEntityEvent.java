// Stand-in for the Bukkit event API (stubs/): a player shears an entity. Simplified constructor: (player, entity), without the shears and hand.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerShearEntityEvent extends PlayerEvent implements Cancellable {

    private final Entity what;

    public PlayerShearEntityEvent(Player who, Entity what) {
        super(who);
        this.what = what;
    }

    public Entity getEntity() {
        return what;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
