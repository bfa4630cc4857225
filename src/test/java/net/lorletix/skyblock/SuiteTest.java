/*
 * Integration tests for how the skyblock plug-in works with the hub (ShadowEssentials) and
 * ShadowEconomy when they are installed. Each test first restarts the server with the named
 * plug-ins, then drives players through commands and asserts on chat, balances and scoreboards.
 * The tests also check the bridge's state: the IslandProvider it registers with the hub, hub
 * availability across disable and enable, and which economy source is picked as services come and
 * go. VIP perk keys, hub teleports, hub ranks, the hub tablist's sidebar switch and the economy
 * currency setting are each covered.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoublePredicate;

import net.lorletix.economy.api.ShadowEconomyAPI;
import net.lorletix.skyblock.api.IslandProvider;
import net.lorletix.skyblock.bank.BankService;
import net.lorletix.skyblock.economy.EconomyService;
import net.lorletix.skyblock.economy.EconomySource;
import net.lorletix.skyblock.island.Island;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

import standin.EconomyPlugin;
import standin.EssentialsPlugin;
import standin.VaultPlugin;

/** The suite plug-ins the plug-in hooks into when they are installed: ShadowEssentials (the hub) and ShadowEconomy. */
class SuiteTest extends PluginTest {

    /**
     * The hub plug-in is looked up again on every call because disabling and enabling it can
     * replace its registry, so a cached reference would go stale.
     */
    private EssentialsPlugin essentials() {
        return (EssentialsPlugin) Bukkit.getPluginManager().getPlugin("ShadowEssentials");
    }

    @Test
    void suiteListsTheHookedPluginsAnnouncesToTheHubAndFindsThemAgain() throws Exception {
        restart("ShadowEssentials", "ShadowEconomy");
        run("join Alice op", "Alice /island suite");
        // Colour codes are stripped so the lines can be matched as plain text.
        List<String> lines = told("Alice").stream().map(ChatColor::stripColor).toList();
        assertTrue(lines.contains("+ ShadowEssentials (hub): installed") && lines.contains("+ ShadowEconomy (economy): installed")
                && lines.contains("Hub: API 1.0.0") && lines.contains("Economy: suite economy (coins)")
                && lines.contains("Island provider: API 1, announced"), lines.toString());
        // The same provider object must come back from the hub's registry; a different instance
        // would mean the bridge registered twice.
        IslandProvider provider = plugin.getSuiteBridge().provider();
        assertSame(provider, essentials().serviceOrNull(IslandProvider.class));
        // The hub records announcements by plug-in id, and only IslandProvider is listed as
        // provided.
        assertEquals(List.of(IslandProvider.class), essentials().suite().announced.get("shadowskyblock").provides());

        // The plugin events: the hub goes, then comes back with a new registry and is announced to again.
        run("disable ShadowEssentials");
        assertFalse(plugin.getSuiteBridge().hub().available());
        run("enable ShadowEssentials");
        assertTrue(plugin.getSuiteBridge().hub().available());
        // Re-enabling the hub must trigger a new announcement and give the hub back the very same
        // provider.
        assertTrue(essentials().suite().announced.containsKey("shadowskyblock"));
        assertSame(provider, essentials().serviceOrNull(IslandProvider.class));

        // The service events: ShadowEconomy's API leaves and comes back while the plug-in stays enabled.
        EconomyPlugin economy = (EconomyPlugin) Bukkit.getPluginManager().getPlugin("ShadowEconomy");
        // Registration changes are made on the main thread, like real plug-in calls. The economy
        // service must fall back to Vault as soon as the ShadowEconomy API is unregistered.
        server.runOnMain(() -> Bukkit.getServicesManager().unregister(ShadowEconomyAPI.class, economy));
        assertEquals(EconomySource.VAULT, plugin.getEconomyService().source());
        server.runOnMain(() -> Bukkit.getServicesManager().register(ShadowEconomyAPI.class, economy, economy, ServicePriority.Normal));
        assertEquals(EconomySource.SHADOW, plugin.getEconomyService().source());
        // Disabling the whole plug-in must also send the source back to Vault, not only
        // unregistering its service.
        run("disable ShadowEconomy");
        assertEquals(EconomySource.VAULT, plugin.getEconomyService().source());
    }

    @Test
    void vipPerksLowerUpgradeCostsAndAddMembersWithinTheEditionsCap() throws Exception {
        restart("ShadowEssentials");
        Player alice = islandOwner("Alice");
        // With a multiplier of 0.5 and 1000 to spend, buying the upgrade in slot 10 leaves 500, so
        // 500 was charged.
        run("vip Alice skyblock.upgrade-cost-multiplier 0.5", "money Alice 1000", "Alice /island upgrades", "click Alice 10");
        assertTold("Alice", "Upgrade bought.");
        assertEquals(500, plugin.getEconomyService().getBalance(alice));

        Island island = islandOf("Alice");
        // A cap of 2 counts the owner, so after one accepted invite the next invite is refused as
        // full.
        island.setMaxMembers(2);
        run("join Bob", "Alice /island invite Bob", "Bob /island accept Alice", "join Carol", "Alice /island invite Carol");
        assertTold("Alice", "The island is full (2 members)");
        // A bonus of 1 raises the cap to 3, so the second invite goes through and the members list
        // reaches 2.
        run("vip Alice skyblock.member-limit-bonus 1", "Alice /island invite Carol", "Carol /island accept Alice");
        assertEquals(2, island.getMembers().size());
        // A bonus of 10 would give 12, but the edition limits the island to 6: the owner plus five
        // joined players. The sixth invite is refused, and the refused player ends up with no
        // island.
        run("vip Alice skyblock.member-limit-bonus 10", "join Dave", "Alice /island invite Dave", "Dave /island accept Alice",
                "join Eve", "Alice /island invite Eve", "Eve /island accept Alice",
                "join Frank", "Alice /island invite Frank", "Frank /island accept Alice",
                "join Grace", "Alice /island invite Grace");
        assertTold("Alice", "The island is full (6 members)");
        assertNull(islandOf("Grace"));
    }

    @Test
    void visitsGoThroughTheHubsTeleportWhichMayRefuseAndDirectlyWithoutIt() throws Exception {
        restart("ShadowEssentials");
        islandOwner("Alice");
        // While the hub's teleport is set to refuse, the visit sends only the refusal message and
        // the player stays in the main world.
        run("join Bob", "hubteleport Bob refuse", "Bob /island visit Alice");
        assertEquals(List.of("Teleport refused."), told("Bob"));
        assertEquals("world", player("Bob").getWorld().getName());
        run("hubteleport Bob accept", "Bob /island visit Alice");
        assertTold("Bob", "Visiting the island of Alice");
        // Success is checked by the player's position resolving to the owner's island, not only by
        // the chat line.
        assertEquals(islandOf("Alice"), plugin.getIslandManager().getIslandAt(player("Bob").getLocation()));

        // With the hub disabled, the refuse setting no longer applies, because the visit teleports
        // directly.
        run("Bob /island spawn", "hubteleport Bob refuse", "disable ShadowEssentials", "Bob /island visit Alice");
        assertTold("Bob", "Visiting the island of Alice");
        assertEquals(islandOf("Alice"), plugin.getIslandManager().getIslandAt(player("Bob").getLocation()));
    }

    @Test
    void sidebarTakesRanksFromTheHubAndStepsAsideForItsTablist() throws Exception {
        Path board = dataFolder().toPath().resolve("island_scoreboard.yml");
        // The appended lines override the default sidebar so each line shows one hub rank
        // placeholder.
        Files.writeString(board, Files.readString(board) + "lines: [\"%rank_prefix%%player_name%%rank_suffix%\", \"Group: %rank_group%\"]\n");
        restart("ShadowEssentials");
        islandOwner("Alice");
        // Waiting 40 ticks gives the sidebar time to refresh. Each line's text lands in the prefix
        // of a team named ssb plus its index.
        run("rank Alice &c[VIP] &7* vip", "wait 40");
        Team first = player("Alice").getScoreboard().getTeam("ssb0");
        assertEquals("[VIP]Alice*", ChatColor.stripColor(first.getPrefix()));
        assertEquals("Group: vip", ChatColor.stripColor(player("Alice").getScoreboard().getTeam("ssb1").getPrefix()));

        Path tablist = new File(essentials().getDataFolder(), "modules/tablist.yml").toPath();
        Files.createDirectories(tablist.getParent());
        // When the hub's tablist module manages the sidebar itself, the skyblock scoreboard must
        // not start.
        Files.writeString(tablist, "enabled: true\nscoreboard:\n  enabled: true\n");
        restart("ShadowEssentials");
        assertFalse(plugin.getScoreboardService().isActive());
        run("join Alice op", "Alice /island suite");
        assertTold("Alice", "Scoreboard: off (ShadowEssentials already manages the sidebar.)");
        // Setting yield-to-skyblock tells the hub to give up the sidebar, so after a restart the
        // skyblock scoreboard is active again.
        Files.writeString(tablist, "enabled: true\nscoreboard:\n  enabled: true\n  yield-to-skyblock: true\n");
        restart("ShadowEssentials");
        assertTrue(plugin.getScoreboardService().isActive());
    }

    @Test
    void shadowEconomyIsChosenOverVaultInTheConfiguredCurrencyAndPaysTheMoneyJobs() throws Exception {
        restart("ShadowEconomy");
        EconomyService economy = plugin.getEconomyService();
        assertEquals(EconomySource.SHADOW, economy.source());
        Path config = dataFolder().toPath().resolve("economy.yml");
        // The test expects a currency that ShadowEconomy does not offer, such as rubies, to be
        // reported as coins, while gems is accepted.
        Files.writeString(config, Files.readString(config).replace("currency: \"\"", "currency: rubies"));
        run("join Admin op", "Admin /island admin reload", "Admin /island suite");
        assertTold("Admin", "Economy: suite economy (coins)");
        Files.writeString(config, Files.readString(config).replace("currency: rubies", "currency: gems"));
        run("Admin /island admin reload", "Admin /island suite");
        assertTold("Admin", "Economy: suite economy (gems)");

        Player alice = islandOwner("Alice");
        VaultPlugin vault = (VaultPlugin) Bukkit.getPluginManager().getPlugin("Vault");
        // The Vault balance is set high so the test can show that Vault is never charged while
        // ShadowEconomy is the source.
        vault.setBalance(alice, 50000);
        // Two clicks on slot 10 buy two radius levels, paying in gems and taking all 16 iron
        // ingots.
        run("money Alice 6000 gems", "give Alice IRON_INGOT 16", "Alice /island upgrades", "click Alice 10", "click Alice 10");
        assertEquals(2, plugin.getUpgradeService().currentLevel(islandOf("Alice"), "radius"));
        assertFalse(alice.getInventory().contains(Material.IRON_INGOT));
        EconomyPlugin shadow = (EconomyPlugin) Bukkit.getPluginManager().getPlugin("ShadowEconomy");
        // 6000 paid for both levels; the builder mission's reward for two upgrades bought is paid in gems too.
        assertEquals(1000, shadow.balance(alice.getUniqueId(), "gems"));

        // The bank, from behind its licence check: a deposit takes the gems.
        run("money Alice 100 gems");
        Island island = islandOf("Alice");
        DoublePredicate take = money -> economy.withdraw(alice, money);
        BooleanSupplier there = economy::isAvailable;
        // The transfer is called through reflection with a withdraw callback and an availability
        // check taken from the economy service. The expected result is done, with 60 in the bank.
        assertEquals("Done[outcome=DONE, balanceAfter=60.0]", call(Class.forName("net.lorletix.skyblock.bank.BankTransfer"),
                "intoBank", island, call(BankService.class, "till", island), 60.0, take, there).toString());
        assertEquals(40, shadow.balance(alice.getUniqueId(), "gems"));
        // Neither coins nor the Vault balance change; only the configured currency is used.
        assertEquals(0, shadow.balance(alice.getUniqueId(), "coins"));
        assertEquals(50000, vault.getBalance(alice));
    }
}
