/*
 * Checks the island leaderboards and likes on a running test server: each ranking type orders the
 * islands highest first, a like toggles on and off, the Free edition refuses the commands, and the
 * leaderboard menu switches tabs and returns to the control panel. The helpers call the
 * leaderboard and like services on the main thread with a callback that fills a list. They then
 * tick the server until it is idle, so the callback has run before the list is read. The Premium
 * gate is passed by calling the services directly rather than through commands.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.skyblock.gui.menus.IslandControlPanelMenu;
import net.lorletix.skyblock.gui.menus.LeaderboardMenu;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.leaderboard.LeaderboardService.Entry;
import net.lorletix.skyblock.leaderboard.LeaderboardType;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Leaderboards and likes are Premium: the services are called as the Premium path would call them. */
class LeaderboardTest extends PluginTest {

    /**
     * Collects the top entries for a type as seen by the viewer; the list stays empty if the
     * callback has not fired by the time the server is idle.
     */
    private List<Entry> top(LeaderboardType type, Player viewer) {
        List<Entry> entries = new ArrayList<>();
        server.runOnMain(() -> plugin.getLeaderboardService().getTop(type, viewer, entries::addAll));
        server.tickUntilIdle();
        return entries;
    }

    private List<String> names(List<Entry> entries) {
        return entries.stream().map(Entry::name).toList();
    }

    /**
     * Toggles the player's like on the island and returns the callback's answer, true when the
     * like is now on; get(0) throws if the callback never ran.
     */
    private boolean like(String island, String player) {
        List<Boolean> liked = new ArrayList<>();
        server.runOnMain(() -> plugin.getLikeService().toggleLikeAsync(islandOf(island), player(player), liked::add));
        server.tickUntilIdle();
        return liked.get(0);
    }

    /**
     * Places the blocks in a row along x, five above the island centre, then runs /island level so
     * the level ranking counts them.
     */
    private void placeOnOwnIsland(String name, String material, int blocks) {
        Location center = islandOf(name).getCenter();
        for (int i = 0; i < blocks; i++) {
            run("place " + name + " " + (center.getBlockX() + i) + " " + (center.getBlockY() + 5) + " "
                    + center.getBlockZ() + " " + material);
        }
        run(name + " /island level");
    }

    @Test
    void eachTypeRanksTheIslandsHighestFirst() {
        Player alice = islandOwner("Alice");
        islandOwner("Bob");
        islandOwner("Carol");
        placeOnOwnIsland("Carol", "DIAMOND_BLOCK", 2);
        placeOnOwnIsland("Alice", "IRON_BLOCK", 1);
        server.runOnMain(() -> {
            islandOf("Bob").setBankBalance(300);
            islandOf("Carol").setBankBalance(200);
            islandOf("Alice").setBankBalance(100);
        });
        // Money ranks the players' own balances, so its order (500, 50, 5) differs from the bank
        // order set just above (300, 200, 100).
        run("money Alice 500", "money Bob 50", "money Carol 5");
        like("Bob", "Alice");
        like("Bob", "Carol");
        // Bob's island ends with two likes, Alice's with one and Carol's with none, which the
        // LIKES check reads back as formatted values.
        like("Alice", "Carol");

        // Carol placed two diamond blocks, Alice one iron block and Bob nothing, so the level
        // order is Carol, Alice, Bob.
        assertEquals(List.of("Carol", "Alice", "Bob"), names(top(LeaderboardType.LEVEL, alice)));
        assertEquals(List.of("Bob", "Carol", "Alice"), names(top(LeaderboardType.BANK, alice)));
        assertEquals(List.of("Alice", "Bob", "Carol"), names(top(LeaderboardType.MONEY, alice)));
        List<Entry> likes = top(LeaderboardType.LIKES, alice);
        assertEquals(List.of("Bob", "Alice", "Carol"), names(likes));
        assertEquals(List.of("2", "1", "0"), likes.stream().map(Entry::formattedValue).toList());
    }

    @Test
    void aLikeTogglesOnAndOff() {
        islandOwner("Alice");
        run("join Bob");
        assertEquals(true, like("Alice", "Bob"));
        assertEquals(1, plugin.getLikeService().countFor(islandOf("Alice").getId()));
        assertEquals(false, like("Alice", "Bob"));
        assertEquals(0, plugin.getLikeService().countFor(islandOf("Alice").getId()));
    }

    @Test
    void freeEditionAnswersPremiumOnlyToTopAndLike() {
        islandOwner("Alice");
        run("join Bob", "Bob /island top");
        assertTold("Bob", "The Premium edition is needed for leaderboards.");
        // A refused command opens no menu.
        assertNull(player("Bob").getOpenInventory());
        run("Bob /island like Alice");
        assertTold("Bob", "The Premium edition is needed for leaderboards.");
        assertEquals(0, plugin.getLikeService().countFor(islandOf("Alice").getId()));
    }

    @Test
    void menuRanksTheIslandsSwitchesTabsAndGoesBackToThePanel() {
        Player alice = islandOwner("Alice");
        islandOwner("Bob");
        server.runOnMain(() -> islandOf("Bob").setBankBalance(50));
        // Opened as the panel's licensed path opens it.
        server.runOnMain(() -> new LeaderboardMenu(plugin, islandOf("Alice"), alice, LeaderboardType.LEVEL).open(plugin.getMenuManager()));
        // After the tab switch on slot 46, the ranks start at slot 10: Bob is #1 there and Alice
        // #2 in slot 11, while slot 49 returns to the control panel.
        run("click Alice 46");
        server.tickUntilIdle();
        org.bukkit.inventory.Inventory menu = alice.getOpenInventory().getTopInventory();
        assertEquals("#1 Bob", org.bukkit.ChatColor.stripColor(menu.getItem(10).getItemMeta().getDisplayName()));
        assertEquals("#2 Alice", org.bukkit.ChatColor.stripColor(menu.getItem(11).getItemMeta().getDisplayName()));
        run("click Alice 49");
        assertInstanceOf(IslandControlPanelMenu.class, alice.getOpenInventory().getTopInventory().getHolder());
    }
}
