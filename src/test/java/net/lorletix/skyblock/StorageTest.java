package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.skyblock.bank.BankTransaction;
import net.lorletix.skyblock.db.SqlBankRepository;
import net.lorletix.skyblock.island.Island;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** What the database keeps across a restart of the plug-in. */
class StorageTest extends PluginTest {

    private Island islandOf(String name) {
        return onMain(() -> plugin.getIslandManager().getIslandOf(player(name).getUniqueId()));
    }

    @Test
    void scoreboardPreferenceAndDeleteHistorySurviveARestart() throws Exception {
        islandOwner("Alice");
        run("Alice /island scoreboard");
        assertTold("Alice", "Scoreboard hidden.");
        islandOwner("Bob");
        run("Bob /island delete confirm", "Bob /island create");
        restart();
        run("join Alice", "Alice /island scoreboard");
        assertTold("Alice", "Scoreboard shown.");
        run("join Bob", "Bob /island delete confirm");
        assertTold("Bob", "before deleting another island");
        assertNotNull(islandOf("Bob"));
    }

    @Test
    void boughtUpgradeLevelsSurviveARestart() throws Exception {
        islandOwner("Alice");
        run("money Alice 100000", "give Alice IRON_INGOT 16", "Alice /island upgrades", "click Alice 10", "click Alice 10");
        assertEquals(2, (int) onMain(() -> plugin.getUpgradeService().currentLevel(islandOf("Alice"), "radius")));
        // hopper-limit level 2 lasts a day: its end is kept as the island's @boost: setting
        run("click Alice 12", "click Alice 12");
        long until = islandOf("Alice").getBoostExpiry("hopper-limit");
        restart();
        run("join Alice");
        assertEquals(2, (int) onMain(() -> plugin.getUpgradeService().currentLevel(islandOf("Alice"), "radius")));
        assertEquals(40, islandOf("Alice").getRadius());
        assertEquals(until, islandOf("Alice").getBoostExpiry("hopper-limit"));
        assertEquals(2, (int) onMain(() -> plugin.getUpgradeService().currentLevel(islandOf("Alice"), "hopper-limit")));
    }

    @Test
    void bankIsRefusedInTheFreeEditionAndItsHistoryListsTheNewestFirst() {
        Player alice = islandOwner("Alice");
        Island island = islandOf("Alice");
        run("money Alice 100", "Alice /island bank deposit 10");
        assertTold("Alice", "The Premium edition is needed for the island bank.");
        assertEquals(100.0, plugin.getEconomyService().getBalance(alice));
        assertEquals(0.0, island.getBankBalance());

        // The Premium path logs each movement; the history menu loads it through the service.
        SqlBankRepository repository = new SqlBankRepository(plugin.getDatabase(), plugin);
        for (long at : new long[] {2_000, 3_000, 1_000}) {
            repository.log(new BankTransaction(island.getId(), alice.getUniqueId(), "Alice",
                    BankTransaction.Type.DEPOSIT, at / 1000.0, 0, at));
        }
        List<Double> amounts = new ArrayList<>();
        server.runOnMain(() -> plugin.getBankService().loadHistoryAsync(island.getId(), 10, alice,
                history -> history.forEach(t -> amounts.add(t.amount()))));
        server.tickUntilIdle();
        assertEquals(List.of(3.0, 2.0, 1.0), amounts);
    }

    @Test
    void startupWithH2AutoServerKeepsTheData() throws Exception {
        UUID alice = islandOwner("Alice").getUniqueId();
        server.stop();
        Path config = dataFolder().toPath().resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace("auto-server: false", "auto-server: true"));
        start();
        assertTrue(onMain(() -> plugin.getIslandManager().hasIsland(alice)));
        assertTrue(server.errors.isEmpty(), server.errors.toString());
    }
}
