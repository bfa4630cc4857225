/*
 * Drives the island menus the way a player does: a command opens a menu, click strings pick slot
 * numbers, and the tests then read balances, island fields and item lore from the open top
 * inventory. The slot numbers are fixed, so any change to a menu's layout breaks these tests.
 * Several tests restart the plugin to show that purchases and role changes were stored. Features
 * expected to need the Premium edition must refuse with a message and leave money and levels
 * unchanged.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.skyblock.bank.BankTransaction;
import net.lorletix.skyblock.db.SqlBankRepository;
import net.lorletix.skyblock.gui.menus.BankHistoryMenu;
import net.lorletix.skyblock.gui.menus.BankMenu;
import net.lorletix.skyblock.gui.menus.IslandControlPanelMenu;
import net.lorletix.skyblock.gui.menus.MissionListMenu;
import net.lorletix.skyblock.gui.menus.MissionsMenu;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.MissionObjectiveType;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The upgrades, members and generator menus, used as a player clicks them. */
class IslandMenusTest extends PluginTest {

    /**
     * Slots of the radius, member-cap and hopper-limit buttons in the upgrades menu.
     */
    private static final int RADIUS = 10;
    private static final int MEMBERS = 11;
    private static final int HOPPERS = 12;

    /**
     * Looks the island up by UUID on every call, so after a restart it returns the reloaded island
     * rather than an object held from before.
     */
    private Island islandOf(Player player) {
        return plugin.getIslandManager().getIslandOf(player.getUniqueId());
    }

    private double balance(Player player) {
        return plugin.getEconomyService().getBalance(player);
    }

    /**
     * Returns the lore of the item in a slot of the open menu with colour codes stripped, so
     * assertions compare plain text. An empty slot or missing lore throws a NullPointerException.
     */
    private List<String> lore(Player player, int slot) {
        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        return item.getItemMeta().getLore().stream().map(ChatColor::stripColor).toList();
    }

    /** Alice has an island and Bob is its member. */
    private Island aliceWithBob() {
        // Bob joins and accepts through commands rather than joinIsland, so the invite path runs
        // too. The assert stops the test early if membership failed.
        Player alice = islandOwner("Alice");
        run("join Bob", "Alice /island invite Bob", "Bob /island accept Alice");
        assertTrue(islandOf(alice).isMember(player("Bob").getUniqueId()));
        return islandOf(alice);
    }

    @Test
    void buyingRadiusPaysMoneyAndItemsAndGrowsTheIslandForGood() throws Exception {
        Player alice = islandOwner("Alice");
        int radius = islandOf(alice).getRadius();
        // The first radius level costs 1000 here: 20000 drops to 19000 and the radius grows by 10.
        run("money Alice 20000", "Alice /island upgrades", "click Alice " + RADIUS);
        assertTold("Alice", "Upgrade bought.");
        assertEquals(radius + 10, islandOf(alice).getRadius());
        assertEquals(19000, balance(alice));

        // Refused while no iron ingots are held, and the radius stays at its first upgrade.
        run("click Alice " + RADIUS);
        assertTold("Alice", "You cannot afford this.");
        assertEquals(radius + 10, islandOf(alice).getRadius());

        // The refusal at 4999 and the success at 5000, both holding 20 iron ingots, mark the price
        // of the second level. Exactly 4 ingots remain afterwards, so it took 16.
        run("give Alice IRON_INGOT 20", "money Alice 4999", "click Alice " + RADIUS);
        assertTold("Alice", "You cannot afford this.");
        run("money Alice 5000", "click Alice " + RADIUS);
        assertEquals(radius + 20, islandOf(alice).getRadius());
        assertTrue(alice.getInventory().containsAtLeast(new ItemStack(Material.IRON_INGOT), 4));
        assertFalse(alice.getInventory().containsAtLeast(new ItemStack(Material.IRON_INGOT), 5));
        // The button's lore now reads Level: 2/3, so the radius upgrade has three levels.
        assertTrue(lore(alice, RADIUS).contains("Level: 2/3"), lore(alice, RADIUS).toString());

        // After the restart both the larger radius and the stored level 2 come back. Of the two
        // further clicks, the second ends at the highest-level message.
        restart();
        run("join Alice");
        assertEquals(radius + 20, islandOf(player("Alice")).getRadius());
        assertEquals(2, plugin.getUpgradeService().currentLevel(islandOf(player("Alice")), "radius"));
        run("money Alice 15000", "Alice /island upgrades", "click Alice " + RADIUS, "click Alice " + RADIUS);
        assertTold("Alice", "This upgrade is already at its highest level.");
    }

    @Test
    void memberAndBlockLimitsRiseAndATimedLevelRunsOut() {
        Player alice = islandOwner("Alice");
        Location at = alice.getLocation();
        int x = at.getBlockX(), y = at.getBlockY() + 3, z = at.getBlockZ();
        // Nine hoppers are tried at x to x + 8, and the ninth stays air, so the base hopper limit
        // is 8. The check after the boost lapses shows the same value.
        for (int i = 0; i < 9; i++) run("place Alice " + (x + i) + " " + y + " " + z + " HOPPER");
        assertEquals(Material.AIR, world().getBlockAt(x + 8, y, z).getType());

        // One members click raises the cap to 5, and one hopper click lets the ninth hopper be
        // placed.
        run("money Alice 20000", "Alice /island upgrades", "click Alice " + MEMBERS, "click Alice " + HOPPERS);
        assertEquals(5, islandOf(alice).getMaxMembers());
        run("place Alice " + (x + 8) + " " + y + " " + z + " HOPPER");
        assertEquals(Material.HOPPER, world().getBlockAt(x + 8, y, z).getType());

        // A second hopper click buys a timed level: the limit reads 32 while its expiry lies in
        // the future.
        run("click Alice " + HOPPERS);
        Island island = islandOf(alice);
        assertEquals(32, onMain(() -> plugin.getUpgradeService().blockLimit(island, Material.HOPPER)));
        assertTrue(island.getBoostExpiry("hopper-limit") > System.currentTimeMillis());
        // With the expiry set 1 ms in the past, the next blockLimit read falls back to 8, and the
        // upgrade level reads 0 after it.
        server.runOnMain(() -> island.setBoostExpiry("hopper-limit", System.currentTimeMillis() - 1));
        assertEquals(8, onMain(() -> plugin.getUpgradeService().blockLimit(island, Material.HOPPER)));
        assertEquals(0, island.getUpgradeLevel("hopper-limit"));

        // Both members levels make room for a fifth and sixth person in the Free edition.
        run("money Alice 9000", "Alice /island upgrades", "click Alice " + MEMBERS);
        // The second members level gives 6. With Alice and five joiners the island is full at six,
        // so the owner counts toward the cap.
        assertEquals(6, island.getMaxMembers());
        joinIsland("Alice", "B1", "B2", "B3", "B4", "B5");
        run("join B6", "Alice /island invite B6");
        assertTold("Alice", "The island is full (6 members).");
    }

    @Test
    void membersMenuChangesARoleAndKicks() throws Exception {
        // Slot 11 holds Bob, shown as Member. A plain click there followed by slot 10 makes his
        // role co-owner.
        Island island = aliceWithBob();
        Player bob = player("Bob");
        run("Alice /island members");
        assertTrue(lore(player("Alice"), 11).get(0).contains("Member"), lore(player("Alice"), 11).toString());
        run("click Alice 11", "click Alice 10");
        assertTold("Alice", "The role of Bob has been changed.");
        assertEquals("co-owner", island.getRoleId(bob.getUniqueId()));

        restart();
        run("join Alice");
        assertEquals("co-owner", islandOf(player("Alice")).getRoleId(bob.getUniqueId()));
        // After the restart the co-owner role is kept, and a shift-click on Bob's slot removes him
        // from the island.
        run("Alice /island members", "click Alice 11 shift");
        assertFalse(islandOf(player("Alice")).isMember(bob.getUniqueId()));
    }

    @Test
    void aMemberWithoutTheRoleCannotKickChangeRolesOrBuyUpgrades() {
        Island island = aliceWithBob();
        run("join Carol", "Alice /island invite Carol", "Carol /island accept Alice");
        // Slot 12 is Carol's entry, after Bob's at 11. Bob, a plain member, is refused both the
        // shift-click and the plain click, and Carol stays.
        run("Bob /island members", "click Bob 12 shift");
        assertTold("Bob", "You do not have permission");
        run("click Bob 12");
        assertTold("Bob", "You do not have permission");
        assertTrue(island.isMember(player("Carol").getUniqueId()));

        // Even with 100000, Bob cannot buy upgrades, and the member cap stays at 4.
        run("money Bob 100000", "Bob /island upgrades", "click Bob " + MEMBERS);
        assertTold("Bob", "You do not have permission");
        assertEquals(4, island.getMaxMembers());
    }

    @Test
    void generatorMenuShowsTheChancesAndPrestigeIsPremiumOnly() {
        Player alice = islandOwner("Alice");
        run("money Alice 100000", "give Alice IRON_INGOT 64", "Alice /island generator");
        // Slot 28 shows cobblestone at 90.00% and slot 30 an entry at 2.00%. The chance is the
        // first lore line, formatted to two decimals.
        assertEquals(Material.COBBLESTONE, alice.getOpenInventory().getTopInventory().getItem(28).getType());
        assertTrue(lore(alice, 28).get(0).contains("90.00%"), lore(alice, 28).toString());
        assertTrue(lore(alice, 30).get(0).contains("2.00%"), lore(alice, 30).toString());

        // The button at slot 15 is answered with the Premium edition message, leaving the
        // generator at level 0 and the balance at 100000.
        run("click Alice 15");
        assertTold("Alice", "Premium edition");
        assertEquals(0, islandOf(alice).getGeneratorLevel());
        assertEquals(100000, balance(alice));
    }

    @Test
    void bankMenuHandsTheTypedAmountToTheBankAndPagesItsHistory() {
        Player alice = islandOwner("Alice");
        Island island = islandOf(alice);
        // From the panel, slot 22 opens the bank menu, whose slot 13 shows the player's money.
        // Slot 21 then takes an amount typed in chat, and typing 10 is refused with the balance
        // still 100 and the bank menu still open.
        run("money Alice 100", "Alice /island panel", "click Alice 22");
        assertTrue(lore(alice, 13).contains("Your money: $100.00"), lore(alice, 13).toString());
        run("click Alice 21", "chat Alice 10");
        assertTold("Alice", "The Premium edition is needed for the island bank.");
        assertEquals(100, balance(alice));
        assertInstanceOf(BankMenu.class, alice.getOpenInventory().getTopInventory().getHolder());

        // Thirty deposits, each with amount and balance-after i, are written straight to the
        // repository to fill the history, bypassing the refused Premium path.
        SqlBankRepository repository = new SqlBankRepository(plugin.getDatabase(), plugin);
        for (int i = 1; i <= 30; i++) {
            repository.log(new BankTransaction(island.getId(), alice.getUniqueId(), "Alice", BankTransaction.Type.DEPOSIT, i, i, i));
        }
        // tickUntilIdle lets the history menu finish opening before its holder is checked. Slot 10
        // shows the entry with balance after 30, the last one logged.
        run("click Alice 31");
        server.tickUntilIdle();
        assertInstanceOf(BankHistoryMenu.class, alice.getOpenInventory().getTopInventory().getHolder());
        assertTrue(lore(alice, 10).contains("Balance after: $30.00"), lore(alice, 10).toString());
        // Slot 50 moves to the next page, where slot 11 shows the first logged entry, with balance
        // after 1.
        run("click Alice 50");
        assertTrue(lore(alice, 11).contains("Balance after: $1.00"), lore(alice, 11).toString());
        // Slot 49 steps back twice: from the history to the bank menu, then to the control panel.
        run("click Alice 49", "click Alice 49");
        assertInstanceOf(IslandControlPanelMenu.class, alice.getOpenInventory().getTopInventory().getHolder());
    }

    /** Missions are Premium: the menu is opened as the panel's licensed path opens it. */
    @Test
    void missionsMenuOpensACategoryWithTheViewersProgressAndGoesBack() {
        Player alice = islandOwner("Alice");
        // The menu is built and opened on the main thread. Slot 16 holds a category that starts at
        // 0 of 3 completed.
        server.runOnMain(() -> new MissionsMenu(plugin, islandOf(alice), alice).open(plugin.getMenuManager()));
        assertTrue(lore(alice, 16).contains("Completed: 0/3"), lore(alice, 16).toString());
        // Tracking 40 wheat harvests at once raises Farmer to level 1 of 2. In the list, slot 10
        // then shows level 2/2 with 8/256 progress toward that level's goal.
        server.runOnMain(() -> plugin.getMissionService().track(alice, MissionObjectiveType.HARVEST_CROP, Material.WHEAT, 40));
        assertTold("Alice", "Mission Farmer reached level 1/2.");
        run("click Alice 16");
        assertInstanceOf(MissionListMenu.class, alice.getOpenInventory().getTopInventory().getHolder());
        assertEquals(Material.WHEAT, alice.getOpenInventory().getTopInventory().getItem(10).getType());
        assertTrue(lore(alice, 10).containsAll(List.of("Level: 2/2", "Goal: 256 Wheat", "Progress: 8/256")), lore(alice, 10).toString());
        // Slot 49 goes back from the mission list to the category menu.
        run("click Alice 49");
        assertInstanceOf(MissionsMenu.class, alice.getOpenInventory().getTopInventory().getHolder());
    }
}
