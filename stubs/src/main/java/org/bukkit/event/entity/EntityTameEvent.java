// Stand-in for the Bukkit event API (stubs/): an entity is tamed by its new owner.
package org.bukkit.event.entity;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityTameEvent extends EntityEvent implements Cancellable {

    private final AnimalTamer owner;

    public EntityTameEvent(LivingEntity entity, AnimalTamer owner) {
        super(entity);
        this.owner = owner;
    }

    public AnimalTamer getOwner() {
        return owner;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
