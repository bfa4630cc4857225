package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandTimeMode;
import net.lorletix.skyblock.island.IslandWeatherMode;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.WeatherType;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;

/** The jobs that timers drive: world autosave, level recount, sidebar, island time and weather, the deletion sweep, metrics. */
class TimerJobsTest extends PluginTest {

    private Island island(String name) {
        return plugin.getIslandManager().getIslandOf(Bukkit.getOfflinePlayer(name).getUniqueId());
    }

    @Test
    void theSkyblockWorldIsSavedEveryTwoMinutes() {
        int saves = world().saveCount();
        server.waitTicks(2400);
        assertEquals(saves + 1, world().saveCount());
    }

    @Test
    void levelsAreRecountedOnTheConfiguredScheduleOnly() throws Exception {
        islandOwner("Alice");
        Location center = island("Alice").getCenter();
        long points = island("Alice").getPoints();
        server.runOnMain(() -> world().getBlockAt(center.getBlockX() + 3, center.getBlockY() + 5, center.getBlockZ()).setType(Material.DIAMOND_BLOCK));
        server.waitTicks(1300);
        assertEquals(points, island("Alice").getPoints(), "off by default");
        Path config = dataFolder().toPath().resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace("auto-recalc-minutes: 0", "auto-recalc-minutes: 1"));
        run("join Admin op", "Admin /island admin reload");
        server.waitTicks(1300);
        assertTrue(island("Alice").getPoints() >= points + 50, "the diamond block is counted");
    }

    @Test
    void theSidebarIsRefreshedOnItsInterval() {
        Player alice = islandOwner("Alice");
        run("money Alice 1234", "wait 20");
        assertTrue(sidebar(alice).contains("1,234") || sidebar(alice).contains("1234"), sidebar(alice));
        run("money Alice 5678", "wait 20");
        assertTrue(sidebar(alice).contains("5,678") || sidebar(alice).contains("5678"), sidebar(alice));
    }

    private static String sidebar(Player player) {
        Scoreboard board = player.getScoreboard();
        return board.getEntries().stream().map(board::getEntryTeam)
                .map(team -> team == null ? "" : team.getPrefix() + team.getSuffix()).collect(Collectors.joining("|"));
    }

    @Test
    void islandTimeAndWeatherFollowThePlayerOnAndOffTheIsland() {
        Player alice = islandOwner("Alice");
        island("Alice").setTimeMode(IslandTimeMode.NOTTE);
        island("Alice").setWeatherMode(IslandWeatherMode.PIOGGIA);
        run("wait 40");
        assertEquals(14000, alice.getPlayerTime());
        assertFalse(alice.isPlayerTimeRelative());
        assertEquals(WeatherType.DOWNFALL, alice.getPlayerWeather());
        run("tp Alice world 0 64 0", "wait 40");
        assertTrue(alice.isPlayerTimeRelative());
        assertNull(alice.getPlayerWeather());
    }

    @Test
    void aDeletedIslandIsSweptLayerByLayer() {
        islandOwner("Alice");
        Location center = island("Alice").getCenter();
        int x = center.getBlockX(), z = center.getBlockZ();
        int y = center.getBlockY() + 20;
        while (world().getBlockAt(x, y, z).getType() == Material.AIR) y--;
        Block ground = world().getBlockAt(x, y, z);
        run("Alice /island delete confirm");
        assertTrue(ground.getType() != Material.AIR, "one layer a tick, not at once");
        server.waitTicks(world().getMaxHeight() - world().getMinHeight());
        assertEquals(Material.AIR, ground.getType());
        assertNull(island("Alice"));
    }

    @Test
    void bStatsStaysOffWhenMetricsAreDisabled() {
        assertFalse(plugin.getConfig().getBoolean("metrics.enabled", true));
        assertFalse(new File(folder.toFile(), "plugins/bStats").exists());
    }
}
