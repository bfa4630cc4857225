// Stand-in for the Bukkit event API (stubs/): an entity shoots a bow. Simplified constructor: (shooter, bow, projectile), without ammunition, hand and force.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class EntityShootBowEvent extends EntityEvent implements Cancellable {

    private final ItemStack bow;
    private final Entity projectile;

    public EntityShootBowEvent(LivingEntity shooter, ItemStack bow, Entity projectile) {
        super(shooter);
        this.bow = bow;
        this.projectile = projectile;
    }

    public ItemStack getBow() {
        return bow;
    }

    public Entity getProjectile() {
        return projectile;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
