// Stand-in for the Bukkit event API (stubs/): a player fishes. Simplified constructor: (player, caught entity, state), without the hook.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerFishEvent extends PlayerEvent implements Cancellable {

    private final Entity entity;
    private final State state;

    public PlayerFishEvent(Player player, Entity entity, State state) {
        super(player);
        this.entity = entity;
        this.state = state;
    }

    public Entity getCaught() {
        return entity;
    }

    public State getState() {
        return state;
    }

    public enum State {
        FISHING,
        CAUGHT_FISH
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
