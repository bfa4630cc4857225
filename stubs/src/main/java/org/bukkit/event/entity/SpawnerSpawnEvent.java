// Stand-in for the Bukkit event API (stubs/): a spawner spawns an entity.
package org.bukkit.event.entity;

import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * Extends EntityEvent directly, unlike Bukkit, where it extends EntitySpawnEvent.
 */
public class SpawnerSpawnEvent extends EntityEvent implements Cancellable {

    private final CreatureSpawner spawner;

    public SpawnerSpawnEvent(Entity spawnee, CreatureSpawner spawner) {
        super(spawnee);
        this.spawner = spawner;
    }

    public CreatureSpawner getSpawner() {
        return spawner;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
