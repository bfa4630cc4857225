/*
 * Checks that a first start on an empty data folder enables the plug-in, writes each listed
 * resource file and logs no warning. It also checks that every menu id the code asks for exists in
 * menus.yml. A static handler on the plug-in's logger collects messages at WARNING and above. It
 * is attached once before the tests in the class and removed after all of them.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResourcesTest extends PluginTest {

    /** The plug-in's logger, held so that the handler stays on it; it is listened to before the first start. */
    private static final Logger PLUGIN_LOGGER = Logger.getLogger("ShadowSkyBlock");
    /**
     * Synchronized because records are published on whatever thread logs them.
     */
    private static final List<String> WARNINGS = Collections.synchronizedList(new ArrayList<>());
    private static final Handler WARNING_HANDLER = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Comparing the levels' int values keeps WARNING and every level above it, such as
            // SEVERE.
            if (record.getLevel().intValue() >= Level.WARNING.intValue()) WARNINGS.add(record.getMessage());
        }

        // Nothing is buffered, so flush and close have nothing to do.
        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeAll
    static void listen() {
        PLUGIN_LOGGER.addHandler(WARNING_HANDLER);
    }

    @AfterAll
    static void stopListening() {
        PLUGIN_LOGGER.removeHandler(WARNING_HANDLER);
    }

    @Test
    void enablesOnAnEmptyFolderSavesEveryFileAndTheLoadersLogNoWarning() {
        assertTrue(plugin.isEnabled());
        assertTrue(WARNINGS.isEmpty(), WARNINGS.toString());
        // Each name is resolved against the data folder, including lang/en.yml in its subfolder.
        for (String name : List.of("config.yml", "roles.yml", "menus.yml", "upgrades.yml", "missions.yml",
                "island_scoreboard.yml", "island_levels.yml", "starter_chest.yml", "player_upgrades.yml",
                "generators.yml", "economy.yml", "lang/en.yml")) {
            assertTrue(new File(dataFolder(), name).isFile(), name + " was not saved");
        }
    }

    @Test
    void everyMenuTheCodeOpensIsDefined() {
        // The ids of every getMenu("...") in src/main/java.
        for (String id : List.of("island-panel", "member-list", "role-edit", "upgrades", "player-upgrades",
                "missions", "missions-list", "bank", "bank-history", "generator", "leaderboard", "island-settings",
                "island-rules", "schematic-picker")) {
            // The lookup runs on the main thread; a null result means menus.yml lacks that id.
            assertTrue(onMain(() -> plugin.getConfigManager().getMenu(id)) != null, "menus.yml lacks " + id);
        }
    }
}
