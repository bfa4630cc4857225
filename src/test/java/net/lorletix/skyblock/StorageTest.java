/*
 * Checks that what the database holds outlives a restart: a bought timed upgrade level with its
 * end time, and an island after the H2 auto-server setting is switched on. Each test writes state
 * through commands, then restarts, or stops and starts, the server and reads the state back.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.lorletix.skyblock.island.Island;
import org.junit.jupiter.api.Test;

/** What the database keeps across a restart of the plug-in. */
class StorageTest extends PluginTest {

    @Test
    void boughtUpgradeLevelsSurviveARestart() throws Exception {
        islandOwner("Alice");
        // hopper-limit level 2 lasts a day: its end is kept as the island's @boost: setting
        run("money Alice 100000", "Alice /island upgrades", "click Alice 12", "click Alice 12");
        long until = islandOf("Alice").getBoostExpiry("hopper-limit");
        restart();
        run("join Alice");
        // The exact stored end time must come back, not a new one worked out at the restart.
        assertEquals(until, islandOf("Alice").getBoostExpiry("hopper-limit"));
        assertEquals(2, (int) onMain(() -> plugin.getUpgradeService().currentLevel(islandOf("Alice"), "hopper-limit")));
    }

    @Test
    void startupWithH2AutoServerKeepsTheData() throws Exception {
        UUID alice = islandOwner("Alice").getUniqueId();
        server.stop();
        Path config = dataFolder().toPath().resolve("config.yml");
        // The server is already stopped, so the following start reads auto-server: true from the
        // edited file.
        Files.writeString(config, Files.readString(config).replace("auto-server: false", "auto-server: true"));
        start();
        assertTrue(onMain(() -> plugin.getIslandManager().hasIsland(alice)));
        assertTrue(server.errors.isEmpty(), server.errors.toString());
    }
}
