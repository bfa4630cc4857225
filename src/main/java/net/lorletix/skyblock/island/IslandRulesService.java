/*
 * The effective value of a flag is the island's stored value, falling back to the config default
 * under "island.default-rules." when none is stored. Changes are set on the island first, then the
 * matching setting row is queued on the plugin's database writer. Time and weather changes also
 * ask the environment service to refresh the island.
 */
package net.lorletix.skyblock.island;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.db.IslandRepository;
import net.lorletix.skyblock.db.SqlIslandRepository;

import org.bukkit.Location;

/**
 * Per-island world rules: flags and time/weather modes independent of the
 * members' roles. Values are kept on the island and persisted asynchronously.
 */
public class IslandRulesService {

    private final ShadowSkyBlockPlugin plugin;
    private final IslandRepository repository;

    public IslandRulesService(ShadowSkyBlockPlugin plugin, IslandRepository repository) {
        this.plugin = plugin;
        this.repository = repository;
    }

    public boolean defaultValue(IslandFlag flag) {
        // Read from config on every call, so islands that never stored the flag follow the current
        // config. The flag's own default is used when the key is absent.
        return plugin.getConfig().getBoolean("island.default-rules." + flag.configKey(), flag.defaultValue());
    }

    public boolean isEnabled(Island island, IslandFlag flag) {
        // When the keep-inventory choice is turned off in config, the island's stored value is
        // ignored and the configured default always applies.
        if (flag == IslandFlag.KEEP_INVENTORY && !plugin.getConfig().getBoolean("island.allow-keep-inventory-choice", true)) {
            return defaultValue(flag);
        }
        return island.getFlag(flag, defaultValue(flag));
    }

    public boolean isEnabledAt(Location location, IslandFlag flag) {
        Island island = plugin.getIslandManager().getIslandAt(location);
        // Locations outside any island, or outside the island world, get the config default.
        return island != null ? isEnabled(island, flag) : defaultValue(flag);
    }

    public void setFlag(Island island, IslandFlag flag, boolean enabled) {
        island.setFlag(flag, enabled);
        // Stored under the flag's enum name with the value "true" or "false".
        persist(island, flag.name(), String.valueOf(enabled));
    }

    public void toggle(Island island, IslandFlag flag) {
        // Flips the effective value, not the raw stored one. For example, an island with no stored
        // flag and a default of true gets false stored.
        setFlag(island, flag, !isEnabled(island, flag));
    }

    public void setTimeMode(Island island, IslandTimeMode mode) {
        island.setTimeMode(mode);
        persist(island, SqlIslandRepository.KEY_TIME_MODE, mode.name());
        // Persisting is only queued, so the refresh does not wait for the database write.
        plugin.getIslandEnvironmentService().refreshIsland(island);
    }

    public void setWeatherMode(Island island, IslandWeatherMode mode) {
        island.setWeatherMode(mode);
        persist(island, SqlIslandRepository.KEY_WEATHER_MODE, mode.name());
        plugin.getIslandEnvironmentService().refreshIsland(island);
    }

    private void persist(Island island, String key, String value) {
        plugin.getDatabaseWriter().submit(() -> repository.saveSetting(island.getId(), key, value));
    }
}
