// Stand-in for the Bukkit event API (stubs/): an entity hits another. Simplified constructor: (damager, victim, damage). In Bukkit it has no handler list of its own, so EntityDamageEvent handlers get it too.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, double damage) {
        super(damagee, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
