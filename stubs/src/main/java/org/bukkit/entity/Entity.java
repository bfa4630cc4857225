// Stand-in for the Paper/Bukkit API (stubs/): an entity in a world. It is a command sender that hears nothing
// (players override that) and has its permission defaults; it belongs to its world's entity list while it is there.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class Entity implements CommandSender {
    private final EntityType type;
    private final UUID uniqueId;
    private Location location;
    private boolean removed;
    private boolean op;
    private EntityScheduler scheduler;

    /** An entity not yet in any world: give it a place with setLocation. */
    protected Entity(EntityType type, UUID uniqueId) {
        this.type = type;
        this.uniqueId = uniqueId;
    }

    public Entity(EntityType type, Location location) {
        this(type, UUID.randomUUID());
        setLocation(location);
    }

    public EntityType getType() {
        return type;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return type.name();
    }

    /** A copy of where the entity is; null before it was put anywhere. */
    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    public World getWorld() {
        return location == null ? null : location.getWorld();
    }

    /** Puts the entity at the location without any event, moving it to that location's world. */
    public void setLocation(Location to) {
        World from = getWorld();
        location = to.clone();
        if (from != to.getWorld()) {
            if (from != null) from.removeEntity(this);
            if (to.getWorld() != null) to.getWorld().addEntity(this);
        }
    }

    public boolean teleport(Location to) {
        setLocation(to);
        return true;
    }

    public CompletableFuture<Boolean> teleportAsync(Location to) {
        return CompletableFuture.completedFuture(teleport(to));
    }

    /** The stand-in has no vehicles. */
    public boolean isInsideVehicle() {
        return false;
    }

    /** Whether the block at the entity's feet is water. */
    public boolean isInWater() {
        return location != null && location.getWorld() != null
                && location.getBlock().getType() == Material.WATER;
    }

    public boolean isValid() {
        return !removed;
    }

    public void remove() {
        removed = true;
        if (getWorld() != null) getWorld().removeEntity(this);
    }

    public EntityScheduler getScheduler() {
        if (scheduler == null) scheduler = new EntityScheduler(this);
        return scheduler;
    }

    /** Non-player entities are not spoken to. */
    @Override
    public void sendMessage(String message) {
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** The default of the plug-ins' plugin.yml (ops get op defaults). */
    @Override
    public boolean hasPermission(String permission) {
        return Bukkit.getServer().defaultPermission(permission, op);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getName() + "}";
    }
}
