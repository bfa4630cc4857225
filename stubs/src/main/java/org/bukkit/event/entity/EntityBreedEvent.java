// Stand-in for the Bukkit event API (stubs/): two animals breed. Simplified constructor: (child, mother, father, breeder), without the food and experience.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityBreedEvent extends EntityEvent implements Cancellable {

    private final LivingEntity breeder;

    public EntityBreedEvent(LivingEntity child, LivingEntity mother, LivingEntity father, LivingEntity breeder) {
        super(child);
        this.breeder = breeder;
    }

    public LivingEntity getBreeder() {
        return breeder;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
