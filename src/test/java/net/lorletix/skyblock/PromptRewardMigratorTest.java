/*
 * Drives the plug-in through scripted player commands to check three things. A chat line typed
 * while a perk-gift prompt waits goes to that prompt alone, and the prompt is dropped when the
 * player quits. ConfigMigrator merges a newer bundled config.yml into the saved one without losing
 * changed values, and a second run changes nothing. Every reward kind in an upgrade level reaches
 * the buyer. Each test first sets files or state, then runs commands through run, then reads
 * messages, inventories and balances back.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lorletix.skyblock.config.ConfigMigrator;
import net.lorletix.skyblock.gui.menus.PlayerUpgradesMenu;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class PromptRewardMigratorTest extends PluginTest {

    /** Slot of the first perk in the 54-slot perks menu: inside the frame, second row, second column. */
    private static final int FIRST_ENTRY = 10;

    @Test
    void aChatAnswerReachesThePromptAloneAndCancelIsHandledByItsCaller() {
        islandOwner("Alice");
        // Right-clicking the first perk starts the gift prompt, which asks for a name or 'cancel'.
        run("join Bob", "Alice /island perks", "click Alice " + FIRST_ENTRY + " right");
        assertTold("Alice", "or 'cancel'");
        // Reads Bob's messages so far, so the check after the chat sees only what follows it.
        told("Bob");
        // The answer goes to the prompt alone, and its caller handles "cancel".
        run("chat Alice cancel");
        assertTold("Alice", "Gift cancelled.");
        assertInstanceOf(PlayerUpgradesMenu.class, player("Alice").getOpenInventory().getTopInventory().getHolder());
        assertTrue(told("Bob").stream().noneMatch(line -> line.contains("cancel")));

        // The prompt took one line; a prompt left pending is dropped when its player quits.
        run("chat Alice hello", "click Alice " + FIRST_ENTRY + " right", "quit Alice", "join Alice",
                "chat Alice Bob");
        List<String> bob = told("Bob");
        assertTrue(bob.contains("<Alice> hello") && bob.contains("<Alice> Bob"), bob.toString());
    }

    @Test
    void aChangedValueSurvivesANewBundledVersionThatAddsAKeyAndASecondRunChangesNothing() throws Exception {
        File config = new File(dataFolder(), "config.yml");
        // The saved copy gets a value that differs from the bundled default: island.spacing goes
        // from 250 to 400, and the merge must keep 400.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("spacing: 250", "spacing: 400"));
        Path jar = Files.createDirectories(folder.resolve("new-jar"));
        String bundled;
        try (InputStream in = plugin.getResource("config.yml")) {
            bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // A folder standing for a newer plug-in, holding the bundled config plus one key the saved
        // file lacks.
        Files.writeString(jar.resolve("config.yml"), bundled + "\nnew-setting: 7\n");

        migrate(jar);
        YamlConfiguration merged = YamlConfiguration.loadConfiguration(config);
        assertEquals(400, merged.getInt("island.spacing"));
        assertEquals(7, merged.getInt("new-setting"));
        assertEquals("en", merged.getString("language"));

        // The file text after the first merge; a second run with the same inputs must leave it
        // unchanged byte for byte.
        String once = Files.readString(config.toPath());
        migrate(jar);
        assertEquals(once, Files.readString(config.toPath()));
    }

    @Test
    void aRewardOfEachKindReachesThePlayerWhoBuysTheLevel() throws Exception {
        // Replaces upgrades.yml with one upgrade whose level 1 costs 10 money and carries one
        // reward of each of the four kinds; the admin reload below loads it.
        Files.writeString(new File(dataFolder(), "upgrades.yml").toPath(), """
                upgrades:
                  gifts:
                    display: {material: CHEST, name: "Gifts"}
                    type: RADIUS
                    levels:
                      1:
                        amount: 1
                        cost: {money: 10}
                        rewards:
                          - {type: ITEM, material: DIAMOND, amount: 70}
                          - {type: MONEY, amount: 500}
                          - {type: MESSAGE, text: "&aThanks for buying"}
                          - {type: COMMAND, command: "island admin pasteschem none %player% 0 0 0"}
                """);
        run("join Alice op", "Alice /island create", "Alice /island admin reload", "money Alice 100");
        Player alice = player("Alice");
        // One free slot: 64 diamonds fit, the other 6 fall at her feet.
        server.runOnMain(() -> {
            for (int slot = 1; slot < 36; slot++) alice.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        });
        told("Alice");
        run("Alice /island upgrades", "click Alice " + FIRST_ENTRY);

        // 70 diamonds: 64 fill slot 0, the only free one, and the remaining 6 are dropped as a
        // single item entity.
        assertEquals(new ItemStack(Material.DIAMOND, 64), alice.getInventory().getItem(0));
        List<ItemStack> dropped = alice.getWorld().getEntities().stream().filter(Item.class::isInstance)
                .map(entity -> ((Item) entity).getItemStack()).toList();
        assertEquals(List.of(new ItemStack(Material.DIAMOND, 6)), dropped);
        // 100 starting money minus the 10 cost plus the 500 MONEY reward gives 590.
        assertEquals(590, plugin.getEconomyService().getBalance(alice), 0.001);
        assertTold("Alice", "Thanks for buying");
        // The command ran from the console with her name as the world it names.
        assertTrue(Bukkit.getConsoleSender().messages.contains("Unknown world: Alice"),
                Bukkit.getConsoleSender().messages.toString());
    }

    private void migrate(Path jar) throws Exception {
        // The migrator reads the newer bundled config.yml from the given folder; any logged error
        // that mentions config fails the test.
        new ConfigMigrator(dataFolder(), jar.toFile(), plugin.getLogger(), plugin.getName(), "9.9").run();
        assertFalse(server.errors.stream().anyMatch(line -> line.contains("config")), server.errors.toString());
    }
}
