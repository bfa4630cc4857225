/*
 * Drives the plugin's inventory menus with fake player clicks: the island panel and its submenus,
 * paging, protection of menu items, and the admin editors that write to YAML files. The helpers
 * read the top inventory of the player's open view. An editor is changed by a click, a chat
 * message and the clickable confirm command sent back. The file is then reloaded from disk to
 * check the saved value.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.lorletix.skyblock.gui.menus.AdminGeneratorMenu;
import net.lorletix.skyblock.gui.menus.AdminPanelMenu;
import net.lorletix.skyblock.gui.menus.AdminPerksMenu;
import net.lorletix.skyblock.gui.menus.AdminUpgradesMenu;
import net.lorletix.skyblock.gui.menus.IslandControlPanelMenu;
import net.lorletix.skyblock.gui.menus.IslandSettingsMenu;
import net.lorletix.skyblock.gui.menus.PlayerUpgradesMenu;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class MenuTest extends PluginTest {

    @Test
    void panelOpensAndAClickOpensASubMenu() {
        islandOwner("Alice");
        run("Alice /island panel");
        assertInstanceOf(IslandControlPanelMenu.class, top("Alice").getHolder());
        // Slot 32 holds a comparator, and clicking it opens the settings menu.
        assertEquals(Material.COMPARATOR, top("Alice").getItem(32).getType());
        run("click Alice 32");
        assertInstanceOf(IslandSettingsMenu.class, top("Alice").getHolder());
    }

    @Test
    void aPagedMenuMovesAcrossItsPagesAndNotPastThem() throws Exception {
        // Thirty perks, each with its own display name, so the page contents can be read from the
        // item names.
        StringBuilder yaml = new StringBuilder("perks:\n");
        for (int i = 0; i < 30; i++) {
            yaml.append("  extra").append(i).append(":\n    display: {material: SUGAR, name: \"Extra ").append(i)
                    .append("\"}\n    effect: SPEED\n    cost-self: {money: 1}\n    cost-team: {money: 1}\n");
        }
        Files.writeString(new File(dataFolder(), "player_upgrades.yml").toPath(), yaml.toString());
        // The admin reload picks up the rewritten perk file before the menu opens.
        run("join Alice op", "Alice /island create", "Alice /island admin reload", "Alice /island perks");
        assertInstanceOf(PlayerUpgradesMenu.class, top("Alice").getHolder());
        // 30 perks on 28 a page: two pages, the previous-page arrow (48) only on the second.
        run("click Alice 48");
        assertTrue(names("Alice").contains("Extra 0") && !isArrow(48) && isArrow(50), names("Alice").toString());
        run("click Alice 50");
        assertTrue(!names("Alice").contains("Extra 0") && names("Alice").contains("Extra 29"), names("Alice").toString());
        assertTrue(isArrow(48) && !isArrow(50));
        // On the last page a click on slot 50 keeps the same page.
        run("click Alice 50");
        assertTrue(names("Alice").contains("Extra 29"));
        run("click Alice 48");
        assertTrue(names("Alice").contains("Extra 0") && !isArrow(48));

        // A smaller menu holds a page of its inner row, with its buttons inside it.
        File menus = new File(dataFolder(), "menus.yml");
        // Shrinking the menu to 27 slots leaves one inner row of 7 slots, so perks 0 to 6 show and
        // the next arrow moves to slot 26.
        Files.writeString(menus.toPath(), Files.readString(menus.toPath()).replace("player-upgrades: {size: 54}", "player-upgrades: {size: 27}"));
        run("Alice /island admin reload", "Alice /island perks");
        assertInstanceOf(PlayerUpgradesMenu.class, top("Alice").getHolder());
        assertTrue(names("Alice").contains("Extra 6") && !names("Alice").contains("Extra 7") && isArrow(26), names("Alice").toString());
    }

    @Test
    void aClickOrDragInAMenuMovesNoItem() {
        islandOwner("Alice");
        run("give Alice DIRT 5", "Alice /island panel");
        // A copy of the frame item, compared after the clicks to prove it did not move.
        ItemStack frame = top("Alice").getItem(0).clone();
        // Raw slot 45 + 27 is the first hotbar slot, below the 45-slot panel.
        run("click Alice 0 shift", "click Alice 72 shift");
        assertEquals(frame, top("Alice").getItem(0));
        // The dirt remains one stack in the first hotbar slot; neither click moved it into the
        // menu or split it.
        assertEquals(new ItemStack(Material.DIRT, 5), player("Alice").getInventory().getItem(0));
        assertEquals(1, java.util.Arrays.stream(player("Alice").getInventory().getContents())
                .filter(item -> item != null && item.getType() == Material.DIRT).count());
        // A drag on the open view is fired directly and must come back cancelled.
        InventoryDragEvent drag = new InventoryDragEvent(player("Alice").getOpenInventory());
        server.runOnMain(() -> Bukkit.getPluginManager().callEvent(drag));
        assertTrue(drag.isCancelled());
    }

    @Test
    void adminPanelOpensEachEditorAndAnEditIsSavedToItsFile() {
        run("join Alice op", "Alice /island admin panel");
        assertInstanceOf(AdminPanelMenu.class, top("Alice").getHolder());

        // Slot 11 opens the generator editor, and slot 19 there renames the first prestige.
        run("click Alice 11");
        assertInstanceOf(AdminGeneratorMenu.class, top("Alice").getHolder());
        rename(19, "&7Cobble");
        assertEquals("&7Cobble", saved("generators.yml").getString("prestiges.0.display-name"));
        assertInstanceOf(AdminGeneratorMenu.class, top("Alice").getHolder());
        // The weights editor's first entry: a name shown in colour, no raw "&f".
        run("click Alice 11");
        assertEquals("§fCobblestone", top("Alice").getItem(9).getItemMeta().getDisplayName());

        run("Alice /island admin panel", "click Alice 12");
        assertInstanceOf(AdminUpgradesMenu.class, top("Alice").getHolder());
        rename(19, "&aBigger island");
        assertEquals("&aBigger island", saved("upgrades.yml").getString("upgrades.radius.display.name"));

        run("Alice /island admin panel", "click Alice 14");
        assertInstanceOf(AdminPerksMenu.class, top("Alice").getHolder());
        rename(10, "&bFast");
        assertEquals("&bFast", saved("player_upgrades.yml").getString("perks.speed.display.name"));
        // The perk edit also updates the loaded config, so the new name shows without a reload.
        assertEquals("&bFast", plugin.getConfigManager().getPlayerUpgrades().get("speed").display().name());
    }

    /** Clicks an editor's rename button, types the name in chat and clicks the [✔] of the confirm line. */
    private void rename(int slot, String name) {
        // Cleared so that only the commands from this rename are searched.
        player("Alice").clickCommands.clear();
        run("click Alice " + slot, "chat Alice " + name);
        List<String> commands = player("Alice").clickCommands;
        // The confirm line's clickable commands are recorded on the fake player; the one ending in
        // admin confirm is run as if it had been clicked.
        String confirm = commands.stream().filter(command -> command.endsWith("admin confirm")).findFirst().orElse(null);
        assertNotNull(confirm, "no [✔] among " + commands + "; told " + told("Alice"));
        run("Alice " + confirm);
    }

    private YamlConfiguration saved(String file) {
        // Read fresh from disk on each call, so it shows what the editor wrote.
        return YamlConfiguration.loadConfiguration(new File(dataFolder(), file));
    }

    private Inventory top(String name) {
        // Fails the test with a clear message, rather than a null pointer, when no menu is open.
        assertNotNull(player(name).getOpenInventory(), name + " has no menu open");
        return player(name).getOpenInventory().getTopInventory();
    }

    private boolean isArrow(int slot) {
        ItemStack item = top("Alice").getItem(slot);
        // Empty slots come back as null.
        return item != null && item.getType() == Material.ARROW;
    }

    /** The display names of the open menu's items, colours dropped. */
    private List<String> names(String name) {
        return java.util.Arrays.stream(top(name).getContents())
                .filter(item -> item != null && item.getItemMeta() != null && item.getItemMeta().hasDisplayName())
                .map(item -> org.bukkit.ChatColor.stripColor(item.getItemMeta().getDisplayName())).toList();
    }
}
