/*
 * Runs the Free edition through the licence commands and through the limits it enforces. Each test
 * drives the plugin with text commands for fake players, then checks what they were told, the
 * files in the data folder, balances or island counts. Some tests rewrite a YAML file and restart
 * the plugin, so the new settings are loaded before the check.
 */
package net.lorletix.skyblock;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import net.lorletix.skyblock.island.Island;
import org.junit.jupiter.api.Test;

import standin.LicenceServer;

/** The Free edition: its status screen, keys and claims that are refused, and its caps. */
class LicenseTest extends PluginTest {

    @Test
    void statusScreenShowsTheFreeEditionToThoseAllowed() {
        // Only an operator sees the status screen; the lines checked list the Free caps that the
        // later tests rely on: 50 islands, 20 online players, 6 members and upgrade level 3.
        run("join Olga op", "Olga /island license");
        String screen = String.join("\n", told("Olga"));
        for (String line : new String[] {"Edition: Free (None)", "Status: no licence key is set", "Key: -",
                "Islands: 50 Online players: 20 Members: 6", "Upgrades: 3 Levels: 3", "/island license activate <key>"}) {
            assertTrue(screen.contains(line), screen);
        }
        // A non-operator gets no edition details at all.
        run("join Bob", "Bob /island license");
        assertFalse(String.join("\n", told("Bob")).contains("Edition"));
    }

    @Test
    void activateRefusesMalformedAndUnsignedKeysAndLeavesLicenseYmlAlone() throws Exception {
        Path file = dataFolder().toPath().resolve("license.yml");
        // The file's bytes before any attempt, compared at the end to prove that a refused key
        // writes nothing.
        byte[] before = Files.readAllBytes(file);
        run("join Olga op", "Olga /island license activate not-a-key");
        assertTold("Olga", "this is not a licence key");
        // A key here is two URL-safe Base64 parts joined by a dot, the text payload and the
        // signature bytes; this one has the right shape, so only the signature check can reject
        // it.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = base64.encodeToString("shadowskyblock|Olga|2099-12-31".getBytes(UTF_8))
                + "." + base64.encodeToString(new byte[64]);
        // Split over two arguments, as a pasted key can be: the command joins it back.
        run("Olga /island license activate " + unsigned.substring(0, 12) + " " + unsigned.substring(12));
        assertTold("Olga", "the key's signature does not match");
        assertFalse(plugin.getLicense().isPremium());
        assertArrayEquals(before, Files.readAllBytes(file));
    }

    @Test
    void claimIsRefusedByTheLicenceServerOrTellsItIsUnreachable() throws Exception {
        // Port 0 lets the operating system pick a free port; the config's default licence server
        // address is rewritten to that port and the plugin restarted, so the new address is read.
        LicenceServer licenceServer = LicenceServer.start(0);
        Path config = dataFolder().toPath().resolve("config.yml");
        Files.writeString(config, Files.readString(config)
                .replace("http://127.0.0.1:8765", "http://127.0.0.1:" + licenceServer.port()));
        restart();
        run("join Olga op", "Olga /island license claim CODE-1234");
        assertTold("Olga", "the licence server refused the code");
        // Once the server is stopped, the same claim fails on the connection, which gives a
        // different message from a refusal.
        licenceServer.stop();
        run("Olga /island license claim CODE-1234");
        assertTold("Olga", "the licence server could not be reached");
        assertFalse(plugin.getLicense().isPremium());
    }

    @Test
    void premiumFeatureIsRefusedWithItsMessage() {
        islandOwner("Alice");
        // The island is looked up before the deposit, so its bank balance can be read afterwards.
        Island island = onMain(() -> plugin.getIslandManager().getIslandOf(player("Alice").getUniqueId()));
        run("Alice /island missions");
        assertTold("Alice", "The Premium edition is needed for missions.");
        assertNull(player("Alice").getOpenInventory());
        // The refused deposit leaves the player's 100 and the island's 0 untouched.
        run("money Alice 100", "Alice /island bank deposit 10");
        assertTold("Alice", "The Premium edition is needed for the island bank.");
        assertEquals(100.0, plugin.getEconomyService().getBalance(player("Alice")));
        assertEquals(0.0, island.getBankBalance());
    }

    @Test
    void freeEditionCapsOnlinePlayersAndIslands() {
        // Nineteen joins plus the island owner make 20 online players and one island.
        for (int i = 1; i <= 19; i++) run("join P" + i);
        islandOwner("Alice");
        assertTrue(onMain(() -> plugin.getIslandManager().hasIsland(player("Alice").getUniqueId())));
        // The 21st online player may not create an island.
        run("join P20", "P20 /island create");
        assertTold("P20", "The Premium edition is needed for more islands and players.");
        assertFalse(onMain(() -> plugin.getIslandManager().hasIsland(player("P20").getUniqueId())));

        // 20 online again, and 49 islands: one more may be made, then none.
        run("quit P19");
        server.runOnMain(() -> {
            // Created straight through the manager, these 48 bring the count to 49 islands with 20
            // players online.
            for (int i = 0; i < 48; i++) plugin.getIslandManager().createIsland(UUID.randomUUID());
        });
        // The 50th island is allowed and the 51st refused, so the count settles at 50.
        run("P20 /island create", "P18 /island create");
        assertTrue(onMain(() -> plugin.getIslandManager().hasIsland(player("P20").getUniqueId())));
        assertTold("P18", "The Premium edition is needed for more islands and players.");
        assertEquals(50, (int) onMain(() -> plugin.getIslandManager().getAllIslands().size()));
    }

    @Test
    void freeEditionCapsUpgradeLevelsAndMembers() throws Exception {
        // A members upgrade with four levels costing 10 money each; levels 1 to 3 add 5, 1 and 1
        // slots.
        Files.writeString(dataFolder().toPath().resolve("upgrades.yml"), String.join("\n",
                "upgrades:",
                "  members:",
                "    display: {material: GRASS_BLOCK, name: \"&bMembers\"}",
                "    type: MEMBER_LIMIT",
                "    levels:",
                "      1: {amount: 5, cost: {money: 10}}",
                "      2: {amount: 1, cost: {money: 10}}",
                "      3: {amount: 1, cost: {money: 10}}",
                "      4: {amount: 1, cost: {money: 10}}", ""));
        restart();
        islandOwner("Alice");
        // Three clicks on slot 10 buy levels 1 to 3 for 30 in all.
        run("money Alice 100", "Alice /island upgrades", "click Alice 10", "click Alice 10", "click Alice 10");
        // The money command sets the balance, so a balance still at 100 after the fourth click
        // shows the refused level charged nothing.
        run("money Alice 100", "click Alice 10");
        assertTold("Alice", "The Premium edition is needed for upgrade levels above 3.");
        Island island = onMain(() -> plugin.getIslandManager().getIslandOf(player("Alice").getUniqueId()));
        assertEquals(3, (int) onMain(() -> plugin.getUpgradeService().currentLevel(island, "members")));
        assertEquals(100.0, plugin.getEconomyService().getBalance(player("Alice")));
        // The island's own member limit counts all three bought levels, even though the Free cap
        // is lower.
        assertEquals(11, island.getMaxMembers());

        // 11 members are bought, but the Free edition keeps 6, the owner included.
        joinIsland("Alice", "B1", "B2", "B3", "B4", "B5");
        // Five joiners plus the owner fill the 6 allowed places, so a further invite is refused.
        run("join B6", "Alice /island invite B6");
        assertTold("Alice", "The island is full (6 members).");
    }
}
