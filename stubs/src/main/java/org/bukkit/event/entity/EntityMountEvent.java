// Stand-in for the Bukkit event API (stubs/): an entity mounts another. Simplified constructor: (rider), without the mount.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityMountEvent extends EntityEvent implements Cancellable {

    public EntityMountEvent(Entity what) {
        super(what);
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
