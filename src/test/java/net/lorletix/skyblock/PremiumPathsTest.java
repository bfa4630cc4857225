/*
 * Exercises the money paths of the island bank, team perks and generator prestige. It calls their
 * private steps by name through call() on the main thread, then checks purses, island state, and
 * rows that survive a restart. Results of the private transfer type are compared through their
 * toString text. The bank test also holds the island's monitor on the test thread to show that a
 * transfer blocks on it.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.DoublePredicate;

import net.lorletix.skyblock.bank.BankService;
import net.lorletix.skyblock.bank.BankTransaction;
import net.lorletix.skyblock.config.GeneratorPrestige;
import net.lorletix.skyblock.config.PlayerUpgradeDefinition;
import net.lorletix.skyblock.db.SqlBankRepository;
import net.lorletix.skyblock.db.SqlPlayerPerkRepository;
import net.lorletix.skyblock.economy.EconomyService;
import net.lorletix.skyblock.generators.GeneratorService;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.perks.PlayerPerkService;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/**
 * The Premium money paths from behind the licence check (the Free edition runs): each test calls
 * the steps that the public method hands to once its licence check has passed.
 */
class PremiumPathsTest extends PluginTest {

    @Test
    void bankKeepsToItsBoundsMovesBothPursesUnderTheIslandLockAndLogs() throws Exception {
        Player alice = islandOwner("Alice");
        run("money Alice 100");
        Island island = islandOf("Alice");
        BankService bank = plugin.getBankService();
        // economy.yml: 0.01 to 1000000, both inclusive.
        for (double amount : new double[] {0.001, 1000000.5, Double.NaN, Double.POSITIVE_INFINITY}) {
            assertEquals(false, call(bank, "isValidAmount", amount), "" + amount);
        }
        assertEquals(true, call(bank, "isValidAmount", 0.01));
        assertEquals(true, call(bank, "isValidAmount", 1000000.0));

        // till is a static step taking the island, and its result is passed into every transfer;
        // BankTransfer is reached by its class name.
        Object till = call(BankService.class, "till", island);
        Class<?> transfer = Class.forName("net.lorletix.skyblock.bank.BankTransfer");
        EconomyService economy = plugin.getEconomyService();
        // take and pay move Alice's money through the economy service, and there reports whether
        // an economy is available.
        DoublePredicate take = money -> economy.withdraw(alice, money), pay = money -> economy.deposit(alice, money);
        BooleanSupplier there = economy::isAvailable;
        // With 100 in her purse, 150 is refused before anything moves, so balanceAfter is NaN.
        // Then 60 goes in, leaving 60 banked and 40 in the purse, and 60.5 out is more than the
        // bank holds.
        assertEquals("Done[outcome=NOT_ENOUGH_PERSONAL_MONEY, balanceAfter=NaN]",
                call(transfer, "intoBank", island, till, 150.0, take, there).toString());
        assertEquals("Done[outcome=DONE, balanceAfter=60.0]", call(transfer, "intoBank", island, till, 60.0, take, there).toString());
        assertEquals("Done[outcome=NOT_ENOUGH_BANK_FUNDS, balanceAfter=60.0]",
                call(transfer, "outOfBank", island, till, 60.5, pay, there).toString());
        assertEquals(40.0, economy.getBalance(alice));

        // A withdraw waits while the island's monitor is held elsewhere.
        Thread withdraw = new Thread(() -> call(transfer, "outOfBank", island, till, 60.0, pay, there));
        // While this thread holds the island's monitor the transfer cannot finish: after 300 ms it
        // is still alive and the bank still holds 60.
        synchronized (island) {
            withdraw.start();
            withdraw.join(300);
            assertTrue(withdraw.isAlive());
            assertEquals(60.0, island.getBankBalance());
        }
        // Once the monitor is released, the withdraw completes: the bank goes from 60 to 0 and the
        // purse from 40 to 100.
        withdraw.join();
        assertEquals(0.0, island.getBankBalance());
        assertEquals(100.0, economy.getBalance(alice));

        // finish is handed the withdraw of 60 with a resulting balance of 0, and that log row must
        // be read back after the restart.
        call(bank, "finish", alice, island, BankTransaction.Type.WITHDRAW, 60.0, 0.0);
        restart();
        assertEquals(0.0, islandOf("Alice").getBankBalance());
        // A new repository on the restarted plug-in's database reads up to five recent rows for
        // the island id kept from before.
        assertEquals(List.of("Alice WITHDRAW 60.0 0.0"), new SqlBankRepository(plugin.getDatabase(), plugin).loadRecent(island.getId(), 5)
                .stream().map(t -> t.playerName() + " " + t.type() + " " + t.amount() + " " + t.balanceAfter()).toList());
    }

    @Test
    void teamPerkIsPaidOnceAndReachesTheOnlineOwnerNowAndTheOfflineMemberAsARow() throws Exception {
        Player alice = islandOwner("Alice");
        // Bob joins the team and then quits, so he is offline when the perk is granted.
        run("join Bob", "Alice /island invite Bob", "Bob /island accept Alice", "quit Bob", "money Alice 1000");
        UUID bob = server.getOfflinePlayer("Bob").getUniqueId();
        PlayerPerkService perks = plugin.getPlayerPerkService();
        PlayerUpgradeDefinition speed = plugin.getConfigManager().getPlayerUpgrade("speed");
        // cost-team 1500 is more than the purse; cost-self 500 is not.
        assertFalse(perks.canAfford(alice, speed.costTeam()));
        assertTrue(perks.canAfford(alice, speed.costSelf()));

        // With 2000 in the purse, charging the team cost of 1500 leaves 500.
        run("money Alice 2000");
        assertEquals(true, call(perks, "charge", alice, speed.costTeam()));
        assertEquals(500.0, plugin.getEconomyService().getBalance(alice));
        Object team = call(perks, "allMembersOf", islandOf("Alice"));
        assertEquals(List.of(bob, alice.getUniqueId()), team);
        // grant runs once per member: Alice, online, gets the effect now, while Bob only has a
        // stored row.
        for (Object id : (List<?>) team) call(perks, "grant", id, speed);
        server.tickUntilIdle();
        assertEquals("SPEED:72000t-x0", alice.getPotionEffect(PotionEffectType.SPEED).toString());

        // After the restart, both members' speed rows load as active.
        restart();
        SqlPlayerPerkRepository rows = new SqlPlayerPerkRepository(plugin.getDatabase(), plugin);
        assertTrue(rows.loadActive(bob).containsKey("speed") && rows.loadActive(alice.getUniqueId()).containsKey("speed"));
    }

    @Test
    void prestigeCostsMoneyAndItemsAndAFreeIslandRollsTheFirstTierByWeight() {
        Player alice = islandOwner("Alice");
        // 31 ingots fall short of the cost; 2 more make 33, and the charge leaves exactly 1 ingot
        // and no money.
        run("money Alice 5000", "give Alice IRON_INGOT 31");
        Island island = islandOf("Alice");
        GeneratorService generators = plugin.getGeneratorService();
        GeneratorPrestige next = generators.nextPrestige(island);
        assertEquals(1, next.level());
        assertFalse(generators.canAfford(alice, next.cost()));
        run("give Alice IRON_INGOT 2");
        assertTrue(generators.canAfford(alice, next.cost()));
        assertEquals(true, call(generators, "chargeCost", alice, next.cost()));
        assertEquals(0.0, plugin.getEconomyService().getBalance(alice));
        assertTrue(alice.getInventory().containsAtLeast(new ItemStack(Material.IRON_INGOT), 1));
        assertFalse(alice.getInventory().containsAtLeast(new ItemStack(Material.IRON_INGOT), 2));

        // After the level is set to 1, nextPrestige returns null.
        onMain(() -> generators.setLevelDirectly(island, 1));
        assertNull(generators.nextPrestige(island));
        // The Free edition rolls prestige 0 whatever the stored level: COBBLESTONE 90, COAL_ORE 8, IRON_ORE 2.
        int cobble = 0, iron = 0;
        // Over 2000 rolls at weights 90, 8 and 2, about 1800 cobblestone and 40 iron are expected;
        // the bounds leave room for chance.
        for (int i = 0; i < 2000; i++) {
            Material rolled = generators.rollMaterial(island);
            assertTrue(List.of(Material.COBBLESTONE, Material.COAL_ORE, Material.IRON_ORE).contains(rolled), rolled.name());
            if (rolled == Material.COBBLESTONE) cobble++;
            if (rolled == Material.IRON_ORE) iron++;
        }
        assertTrue(cobble > 1700 && iron > 10 && iron < 90, cobble + " cobblestone, " + iron + " iron");
    }
}
