/*
 * Tests for the plug-in's repeating jobs, driven by advancing the server's tick clock. They cover
 * world autosave, the level recount, the sidebar, island time and weather, and metrics. Config
 * files in the data folder are edited and then reloaded or restarted to switch a job on or off.
 * The sidebar is read back from teams named ssb0, ssb1 and so on, and metrics state is read
 * through reflection into private fields.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandTimeMode;
import net.lorletix.skyblock.island.IslandWeatherMode;
import net.lorletix.skyblock.lib.bstats.charts.CustomChart;
import net.lorletix.skyblock.lib.bstats.json.JsonObjectBuilder;
import net.lorletix.skyblock.metrics.Metrics;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.WeatherType;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;

/** The jobs that timers drive: world autosave, level recount, sidebar, island time and weather, metrics. */
class TimerJobsTest extends PluginTest {

    private Island island(String name) {
        // This looks up the island by offline player UUID, so it also works for players who are
        // not online.
        return plugin.getIslandManager().getIslandOf(Bukkit.getOfflinePlayer(name).getUniqueId());
    }

    @Test
    void theSkyblockWorldIsSavedEveryTwoMinutes() {
        int saves = world().saveCount();
        // 2400 ticks at 20 ticks a second is two minutes, so exactly one more save is expected.
        server.waitTicks(2400);
        assertEquals(saves + 1, world().saveCount());
    }

    @Test
    void levelsAreRecountedOnTheConfiguredScheduleOnly() throws Exception {
        islandOwner("Alice");
        Location center = island("Alice").getCenter();
        long points = island("Alice").getPoints();
        server.runOnMain(() -> world().getBlockAt(center.getBlockX() + 3, center.getBlockY() + 5, center.getBlockZ()).setType(Material.DIAMOND_BLOCK));
        // 1300 ticks is just over one minute (1200 ticks), enough margin for a recount every
        // minute to fire once.
        server.waitTicks(1300);
        assertEquals(points, island("Alice").getPoints(), "off by default");
        Path config = dataFolder().toPath().resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace("auto-recalc-minutes: 0", "auto-recalc-minutes: 1"));
        run("join Admin op", "Admin /island admin reload");
        server.waitTicks(1300);
        // A diamond block is expected to add at least 50 points once recounts run every minute.
        assertTrue(island("Alice").getPoints() >= points + 50, "the diamond block is counted");
    }

    @Test
    void sidebarShowsTheIslandsDataAndFollowsAChange() throws Exception {
        islandOwner("Alice");
        run("join Bob", "Alice /island invite Bob", "Bob /island accept Alice", "money Alice 12", "wait 40");
        List<String> lines = sidebar(player("Alice"));
        // Members 2/4 is the owner plus the invited player against the default cap. The empty
        // strings are spacer lines.
        assertEquals(List.of("", "Island: Alice", "Role: Owner", "Level: 0", "Members: 2/4", "Bank: $0.00", "",
                "Money: $12.00"), lines);
        run("money Alice 30", "wait 40");
        // Index 7 is the Money line. A new value must show after the next refresh, without a
        // restart.
        assertEquals("Money: $30.00", sidebar(player("Alice")).get(7));

        // A player without an island sees the server-wide island count.
        Path board = dataFolder().toPath().resolve("island_scoreboard.yml");
        Files.writeString(board, Files.readString(board) + "no-island-lines:\n  - \"Islands: %island_count%\"\n");
        restart();
        // A player in the skyblock world without an island gets the no-island lines instead of the
        // island ones.
        run("join Carol", "tp Carol skyblock_world 0 100 125", "wait 40");
        assertEquals(List.of("Islands: 1"), sidebar(player("Carol")));
        // Her own island changes the line count; the board is still ours, so leaving the world hands back the main one.
        run("Carol /island create", "wait 40", "tp Carol world 0 64 0", "wait 40");
        assertEquals(Bukkit.getScoreboardManager().getMainScoreboard(), player("Carol").getScoreboard());
    }

    /** The sidebar's lines, top first, colours dropped. */
    private List<String> sidebar(Player player) {
        Scoreboard board = player.getScoreboard();
        List<String> lines = new ArrayList<>();
        // Lines are read in order until the first missing team, so a gap in the numbering ends the
        // list early.
        for (int i = 0; board.getTeam("ssb" + i) != null; i++) {
            lines.add(ChatColor.stripColor(board.getTeam("ssb" + i).getPrefix() + board.getTeam("ssb" + i).getSuffix()));
        }
        return lines;
    }

    @Test
    void islandTimeAndWeatherFollowThePlayerOnAndOffTheIsland() {
        Player alice = islandOwner("Alice");
        island("Alice").setTimeMode(IslandTimeMode.NOTTE);
        island("Alice").setWeatherMode(IslandWeatherMode.PIOGGIA);
        run("wait 40");
        // The night mode gives a fixed player time of 14000, which is not relative to the world
        // clock.
        assertEquals(14000, alice.getPlayerTime());
        assertFalse(alice.isPlayerTimeRelative());
        assertEquals(WeatherType.DOWNFALL, alice.getPlayerWeather());
        run("tp Alice world 0 64 0", "wait 40");
        // Leaving the island resets the player to relative world time and clears the per-player
        // weather.
        assertTrue(alice.isPlayerTimeRelative());
        assertNull(alice.getPlayerWeather());
    }

    @Test
    @SuppressWarnings("unchecked")
    void bStatsRunsWithTheChartsValuesWhenMetricsAreOnAndNothingStartsWhenOff() throws Exception {
        // Starting bStats creates its shared config under plugins/bStats.
        assertTrue(new File(folder.toFile(), "plugins/bStats/config.yml").exists());
        Metrics metrics = (Metrics) field(plugin, "metrics");
        Object bStats = field(field(metrics, "official"), "metricsBase");
        List<String> charts = new ArrayList<>();
        for (Object chart : (Set<?>) field(bStats, "customCharts")) {
            // A no-op error handler is passed, and the chart's JSON is rendered as it would be
            // sent.
            charts.add(((CustomChart) chart).getRequestJsonObject((message, error) -> { }, true).toString());
        }
        // Sorting makes the comparison independent of the set's iteration order.
        charts.sort(null);
        assertEquals(List.of("{\"chartId\":\"economy\",\"data\":{\"value\":\"Vault\"}}",
                "{\"chartId\":\"edition\",\"data\":{\"value\":\"free\"}}"), charts);
        Consumer<JsonObjectBuilder> platform = (Consumer<JsonObjectBuilder>) field(bStats, "appendPlatformDataConsumer");
        Consumer<JsonObjectBuilder> service = (Consumer<JsonObjectBuilder>) field(bStats, "appendServiceDataConsumer");
        JsonObjectBuilder data = new JsonObjectBuilder();
        ((Consumer<Runnable>) field(bStats, "submitTaskConsumer")).accept(() -> { platform.accept(data); service.accept(data); });
        run("join Alice", "wait 1");
        String sent = data.build().toString();
        assertTrue(sent.startsWith("{\"playerAmount\":1,\"onlineMode\":0,\"bukkitVersion\":\"1.0.0 (MC: 1.20)\",\"bukkitName\":\"StandInServer\"")
                && sent.endsWith(",\"pluginVersion\":\"1.0.0\"}"), sent);
        Path config = dataFolder().toPath().resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace("metrics:\n  enabled: true", "metrics:\n  enabled: false"));
        restart();
        // The old bStats instance is checked after the restart: turning metrics off must shut down
        // its scheduler.
        assertTrue(((ScheduledExecutorService) field(bStats, "scheduler")).isShutdown(), "the stop shuts bStats down");
        assertFalse(((Metrics) field(plugin, "metrics")).running());
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField only sees fields declared on the runtime class itself, so an inherited
        // field would throw NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
