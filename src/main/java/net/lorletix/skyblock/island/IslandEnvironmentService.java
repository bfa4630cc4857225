/*
 * Keeps each online player's client time and weather in line with the island they stand on. A
 * global timer started with start() checks every player every 40 ticks, looking up the island at
 * the player's location on that player's scheduler, and refreshIsland does the same at once for
 * one island. For each player the last time and weather sent are remembered, so only changes are
 * sent; off an island both fall back to vanilla.
 */
package net.lorletix.skyblock.island;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Applies an island's time and weather settings to the players standing on it. */
public class IslandEnvironmentService {

    /**
     * 40 ticks is two seconds at 20 ticks per second.
     */
    private static final long CHECK_INTERVAL_TICKS = 40L;

    private final ShadowSkyBlockPlugin plugin;

    /** The state which is actually applied per player. */
    private final Map<UUID, IslandTimeMode> appliedTime = new ConcurrentHashMap<>();
    private final Map<UUID, IslandWeatherMode> appliedWeather = new ConcurrentHashMap<>();
    /**
     * Null until start() is called; stop() does nothing before then.
     */
    private ScheduledTask task;

    public IslandEnvironmentService(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Periodic check of all online players on the global scheduler.
        task = plugin.scheduler().globalTimer(this::updateAll,
                CHECK_INTERVAL_TICKS, CHECK_INTERVAL_TICKS);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * After this the next check sees no record and sends both settings again.
     */
    public void forget(UUID playerId) {
        appliedTime.remove(playerId);
        appliedWeather.remove(playerId);
    }

    /** Pushes a changed setting to the players on the island right away instead of on the next check. */
    public void refreshIsland(Island island) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.scheduler().runFor(player, () -> {
                // Players off this island are left to the periodic check.
                if (island.isInside(player.getLocation())) {
                    apply(player, island);
                }
            });
        }
    }

    private void updateAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.scheduler().runFor(player, () ->
                    apply(player, plugin.getIslandManager().getIslandAt(player.getLocation())));
        }
    }

    private void apply(Player player, Island island) {
        IslandTimeMode time = island != null ? island.getTimeMode() : IslandTimeMode.VANILLA;
        IslandWeatherMode weather = island != null ? island.getWeatherMode() : IslandWeatherMode.VANILLA;
        UUID id = player.getUniqueId();

        // The first check for a player always sends, because no entry exists yet.
        if (appliedTime.get(id) != time) {
            if (time.isFixed()) {
                // Passing false fixes the client clock at the given ticks instead of letting it
                // run on from the world time.
                player.setPlayerTime(time.ticks(), false);
            } else {
                player.resetPlayerTime();
            }
            appliedTime.put(id, time);
        }
        if (appliedWeather.get(id) != weather) {
            // A null weather type stands for vanilla, which returns the player to the world's
            // weather.
            if (weather.weatherType() != null) {
                player.setPlayerWeather(weather.weatherType());
            } else {
                player.resetPlayerWeather();
            }
            appliedWeather.put(id, weather);
        }
    }
}
