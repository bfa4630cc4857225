// Stand-in for the Paper/Bukkit API (stubs/): a living entity, with its worn and held items and who killed it.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.projectiles.ProjectileSource;

import java.util.UUID;

public class LivingEntity extends Entity implements ProjectileSource {
    private EntityEquipment equipment;
    private Player killer;

    protected LivingEntity(EntityType type, UUID uniqueId) {
        super(type, uniqueId);
    }

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    /** What the mob wears and holds; horses and wolves also have a body slot. */
    public EntityEquipment getEquipment() {
        if (equipment == null) equipment = new EntityEquipment(getType() == EntityType.HORSE || getType() == EntityType.WOLF);
        return equipment;
    }

    /** Nothing glides in the stand-in. */
    public boolean isGliding() {
        return false;
    }

    /** The player who dealt the killing blow, or null. */
    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }
}
