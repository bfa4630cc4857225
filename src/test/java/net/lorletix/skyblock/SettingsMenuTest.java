/*
 * Drives the island settings and rules menus by slot clicks and checks what each click changes.
 * The clicks cover the sidebar and visits toggles, deletion with a confirmation, the PVP and
 * keep-inventory flags, and the time and weather modes. The tests also check what survives a
 * restart and what members may not change. Slot numbers are fixed constants matching the menu
 * layouts, and sidebar visibility and flag state are read through the services on the main thread.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandFlag;
import net.lorletix.skyblock.island.IslandTimeMode;
import net.lorletix.skyblock.island.IslandWeatherMode;
import org.bukkit.WeatherType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class SettingsMenuTest extends PluginTest {

    /**
     * Slots in the settings menu opened by /island settings.
     */
    private static final int SIDEBAR = 19, VISITS = 21, DELETE = 25;
    /**
     * Slots in the rules menu opened by /island rules.
     */
    private static final int PVP = 13, KEEP_INVENTORY = 20, TIME = 22, WEATHER = 24;

    private boolean sidebarShown(Player player) {
        return onMain(() -> plugin.getScoreboardService().isVisible(player.getUniqueId()));
    }

    private boolean enabled(Island island, IslandFlag flag) {
        return onMain(() -> plugin.getIslandRulesService().isEnabled(island, flag));
    }

    @Test
    void settingsToggleTheSidebarAndVisitsAndKeepThemOverARestart() throws Exception {
        Player alice = islandOwner("Alice");
        // Visits start at whatever the default is, so the test checks that the value flips rather
        // than a fixed value.
        boolean visits = islandOf("Alice").isVisitsAllowed();
        assertTrue(sidebarShown(alice));
        run("Alice /island settings", "click Alice " + SIDEBAR, "click Alice " + VISITS);
        assertFalse(sidebarShown(alice));
        assertEquals(!visits, islandOf("Alice").isVisitsAllowed());
        restart();
        // After a restart, Alice must join again before her sidebar state can be read.
        alice = server.join("Alice", false);
        assertFalse(sidebarShown(alice));
        assertEquals(!visits, islandOf("Alice").isVisitsAllowed());
        run("Alice /island settings", "click Alice " + SIDEBAR);
        assertTrue(sidebarShown(alice));
    }

    @Test
    void deleteInTheSettingsClosesTheMenuAndAsksFirst() {
        Player alice = islandOwner("Alice");
        run("Alice /island settings", "click Alice " + DELETE);
        assertNull(alice.getOpenInventory());
        assertTold("Alice", "Delete your island?");
        // The confirmation carries a clickable command; running the first one confirms the delete.
        run("Alice " + alice.clickCommands.get(0));
        assertNull(islandOf("Alice"));
    }

    @Test
    void rulesToggleAFlagAndSetTimeAndWeatherForThePlayersThere() throws Exception {
        Player alice = islandOwner("Alice");
        Player bob = server.join("Bob", false);
        Island island = islandOf("Alice");
        // One click each turns PVP on, sets the time mode to ALBA and sets the weather mode to
        // SERENO.
        run("Alice /island rules", "click Alice " + PVP, "click Alice " + TIME, "click Alice " + WEATHER);
        assertTrue(enabled(island, IslandFlag.PVP));
        assertEquals(IslandTimeMode.ALBA, island.getTimeMode());
        assertEquals(IslandWeatherMode.SERENO, island.getWeatherMode());
        // ALBA fixes Alice's own time at 23000 ticks instead of following the world, and SERENO
        // gives her clear weather. Bob, who is not on the island, keeps the world's time and
        // weather.
        assertEquals(23000, alice.getPlayerTime());
        assertFalse(alice.isPlayerTimeRelative());
        assertEquals(WeatherType.CLEAR, alice.getPlayerWeather());
        assertTrue(bob.isPlayerTimeRelative() && bob.getPlayerWeather() == null);

        run("click Alice " + PVP);
        assertFalse(enabled(island, IslandFlag.PVP));
        restart();
        island = islandOf("Alice");
        assertFalse(enabled(island, IslandFlag.PVP));
        // Switching PVP back off is stored as an explicit value rather than dropped, so it remains
        // among the explicit flags after the restart.
        assertTrue(island.getExplicitFlags().containsKey(IslandFlag.PVP));
        assertEquals(IslandTimeMode.ALBA, island.getTimeMode());
        assertEquals(IslandWeatherMode.SERENO, island.getWeatherMode());
    }

    @Test
    void keepInventoryIsOnlyOfferedWhenTheServerAllowsTheChoice() {
        islandOwner("Alice");
        Island island = islandOf("Alice");
        run("Alice /island rules", "click Alice " + KEEP_INVENTORY);
        assertTrue(enabled(island, IslandFlag.KEEP_INVENTORY));
        // Turning off the server-wide choice makes the menu leave the slot empty. The service then
        // reports the flag as off even though the island still stores it as on.
        server.runOnMain(() -> plugin.getConfig().set("island.allow-keep-inventory-choice", false));
        run("Alice /island rules", "click Alice " + KEEP_INVENTORY);
        assertNull(player("Alice").getOpenInventory().getItem(KEEP_INVENTORY));
        assertFalse(enabled(island, IslandFlag.KEEP_INVENTORY));
        assertTrue(island.getFlag(IslandFlag.KEEP_INVENTORY, false));
    }

    @Test
    void membersCannotChangeWhatTheOwnerOrAManagerDecides() {
        islandOwner("Alice");
        run("join Bob", "Alice /island invite Bob", "Bob /island accept Alice");
        Island island = islandOf("Alice");
        boolean visits = island.isVisitsAllowed();
        // Bob is a plain member: the visits toggle and delete are refused with the owner-only
        // reply, and the rules menu refuses PVP.
        run("Bob /island settings", "click Bob " + VISITS, "click Bob " + DELETE);
        assertEquals(visits, island.isVisitsAllowed());
        assertTold("Bob", "Only the island owner");
        run("Bob /island rules", "click Bob " + PVP);
        assertTold("Bob", "You do not have permission");
        assertFalse(enabled(island, IslandFlag.PVP));
        // The island still exists, so Bob's delete click did nothing.
        assertEquals(island, islandOf("Alice"));
    }
}
