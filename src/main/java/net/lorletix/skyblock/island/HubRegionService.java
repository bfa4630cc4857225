/*
 * Decides whether a location lies in the hub rectangle around the plugin's spawn location, reading
 * the config on every call. The check is limited to X and Z; minY gives a separate height limit.
 */
package net.lorletix.skyblock.island;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;

import org.bukkit.Location;

/** The region around the lobby spawn which belongs to nobody. */
public class HubRegionService {

    private final ShadowSkyBlockPlugin plugin;

    public HubRegionService(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("spawn.region.enabled", true);
    }

    /**
     * False when disabled, for a null location or world, with no spawn set, or in a world other
     * than the spawn's.
     */
    public boolean contains(Location location) {
        if (!isEnabled() || location == null || location.getWorld() == null) {
            return false;
        }
        Location spawn = plugin.getSpawnLocation();
        if (spawn == null || spawn.getWorld() == null || !spawn.getWorld().equals(location.getWorld())) {
            return false;
        }
        double radiusX = plugin.getConfig().getDouble("spawn.region.radius-x", 60.0);
        double radiusZ = plugin.getConfig().getDouble("spawn.region.radius-z", 60.0);
        // Edges count as inside: with spawn X 0 and radius-x 60, X 60.0 is inside and 60.5 is not.
        return Math.abs(location.getX() - spawn.getX()) <= radiusX
                && Math.abs(location.getZ() - spawn.getZ()) <= radiusZ;
    }

    /** The lower bound of the region: the configured value, but at most one block below the spawn. */
    public double minY() {
        // With min-y 80 and the spawn at Y 64 the result is 63; with the spawn at Y 100 it stays
        // 80.
        double configured = plugin.getConfig().getDouble("spawn.region.min-y", 80.0);
        Location spawn = plugin.getSpawnLocation();
        return spawn != null ? Math.min(configured, spawn.getY() - 1) : configured;
    }
}
