// Stand-in for the Bukkit event API (stubs/): an entity takes damage. Simplified constructor: (entity, damage), without cause and modifiers; the final damage is the damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {

    private final double damage;

    public EntityDamageEvent(Entity damagee, double damage) {
        super(damagee);
        this.damage = damage;
    }

    public double getFinalDamage() {
        return damage;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
