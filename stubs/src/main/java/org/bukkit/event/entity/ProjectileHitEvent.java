// Stand-in for the Bukkit event API (stubs/): a projectile hits something. Simplified constructor: (projectile, block hit or null), without the entity and face hit.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class ProjectileHitEvent extends EntityEvent implements Cancellable {

    private final Block hitBlock;

    public ProjectileHitEvent(Entity projectile, Block hitBlock) {
        super(projectile);
        this.hitBlock = hitBlock;
    }

    /** The block hit, null when an entity was hit. */
    public Block getHitBlock() {
        return hitBlock;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
