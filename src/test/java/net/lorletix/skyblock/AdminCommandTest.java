/*
 * Scripts joins, commands, inventory clicks and chat lines through run, then checks the messages
 * with told and assertTold and the island's state through Island and the island manager. The
 * inspect, panel and generator tests start from aliceIslandWithAdminOnIt, because those commands
 * act on the island the admin stands on. The upgrade values set through inspect are checked again
 * after restart, to show they are saved.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.lorletix.skyblock.island.Island;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** /island admin: reload, the panel, inspecting an island, the generator diagnosis, confirm and cancel. */
class AdminCommandTest extends PluginTest {

    /**
     * Alice owns the island, and the op Admin visits it, so Admin stands inside its bounds.
     */
    private Island aliceIslandWithAdminOnIt() {
        islandOwner("Alice");
        run("join Admin op", "Admin /island visit Alice");
        told("Admin");
        // Returns Alice's island, so tests can read the levels that Admin's clicks change.
        return plugin.getIslandManager().getIslandOf(player("Alice").getUniqueId());
    }

    /**
     * Checking for the text first makes the test fail if the default file changes, instead of
     * quietly saving an unedited copy.
     */
    private void edit(String path, String from, String to) throws Exception {
        File file = new File(dataFolder(), path);
        String text = Files.readString(file.toPath());
        assertTrue(text.contains(from), path + " lacks " + from);
        Files.writeString(file.toPath(), text.replace(from, to));
    }

    /**
     * Before the reload Bob's setwarp is refused; the edit adds SET_HOME to the permission list of
     * the role just above moderator in roles.yml, and setwarp works afterwards, so that must be
     * the role Bob got by accepting.
     */
    @Test
    void reloadTakesEditedTextsAndRolesIntoUse() throws Exception {
        islandOwner("Alice");
        run("join Bob", "Alice /island invite Bob", "Bob /island accept Alice", "Bob /island setwarp");
        assertTold("Bob", "You do not have permission");
        edit("lang/en.yml", "&bIsland commands:", "&bCommands of the isles:");
        edit("roles.yml", "DAMAGE_ANIMALS, INTERACT_ENTITIES]\n  moderator", "DAMAGE_ANIMALS, INTERACT_ENTITIES, SET_HOME]\n  moderator");

        run("join Admin op", "Admin /island admin reload");
        assertTold("Admin", "Configuration and texts reloaded.");
        run("Bob /island help", "Bob /island", "Bob /island setwarp");
        List<String> told = told("Bob");
        assertTrue(told.stream().anyMatch(line -> line.contains("Commands of the isles:")), told.toString());
        assertTrue(told.stream().anyMatch(line -> line.contains("Island warp set")), told.toString());
    }

    /**
     * A player without the permission is refused; a missing word and an unknown word both get the
     * usage line; inspect fails when the admin is not on an island.
     */
    @Test
    void adminCommandsNeedThePermissionAndAKnownWord() {
        run("join Alice", "Alice /island admin reload");
        assertTold("Alice", "You do not have permission");
        run("join Admin op", "Admin /island admin");
        assertTold("Admin", "Usage: /island admin");
        run("Admin /island admin nonsense");
        assertTold("Admin", "Usage: /island admin");
        run("Admin /island admin inspect");
        assertTold("Admin", "You are not standing on an island.");
    }

    /**
     * The panel shows a SPYGLASS in slot 13, and clicking it opens the inspection, where slot 20
     * holds a HOPPER.
     */
    @Test
    void panelOpensTheInspectionOfTheIslandStoodOn() {
        aliceIslandWithAdminOnIt();
        run("Admin /island admin panel");
        assertEquals(Material.SPYGLASS, player("Admin").getOpenInventory().getTopInventory().getItem(13).getType());
        run("click Admin 13");
        assertEquals(Material.HOPPER, player("Admin").getOpenInventory().getTopInventory().getItem(20).getType());

        // From the spawn the same click reports that no island is underfoot.
        run("Admin /island spawn", "Admin /island admin panel", "click Admin 13");
        assertTold("Admin", "You are not standing on an island.");
    }

    @Test
    void inspectSetsUpgradeLevelsByClickAndByConfirmedChatPrompt() throws Exception {
        Island island = aliceIslandWithAdminOnIt();
        int radius = island.getRadius();
        // A left click on slot 9 raises the radius upgrade by one level, which adds 10 to the
        // radius; a shift click takes it back.
        run("Admin /island admin inspect", "click Admin 9");
        assertEquals(1, island.getUpgradeLevel("radius"));
        assertEquals(radius + 10, island.getRadius());
        run("click Admin 9 shift");
        assertEquals(0, island.getUpgradeLevel("radius"));
        assertEquals(radius, island.getRadius());

        // A right click asks for a value in chat, and the answer is only applied after the
        // clickable confirm command.
        run("click Admin 9 right", "chat Admin 3");
        assertTold("Admin", "New value: 3");
        assertEquals(List.of("/shadowskyblock:island admin confirm", "/shadowskyblock:island admin cancel"),
                player("Admin").clickCommands);
        run("Admin /shadowskyblock:island admin confirm");
        assertEquals(3, island.getUpgradeLevel("radius"));
        // At level 3 the radius is 35 above the base.
        assertEquals(radius + 35, island.getRadius());
        // Cancelling after the confirm has gone through changes nothing.
        run("Admin /island admin cancel");
        assertEquals(3, island.getUpgradeLevel("radius"));

        // A cancelled prompt leaves level 3 in place, and a confirm sent after the cancel finds
        // nothing to apply.
        run("click Admin 9 right", "chat Admin 1", "Admin /island admin cancel");
        assertTold("Admin", "Cancelled.");
        run("Admin /island admin confirm");
        assertEquals(3, island.getUpgradeLevel("radius"));
        run("click Admin 9 right", "chat Admin lots");
        assertTold("Admin", "lots is not a number.");

        // After the restart Alice's island keeps the larger radius, so the admin change was saved.
        restart();
        run("join Alice");
        assertEquals(radius + 35, plugin.getIslandManager().getIslandOf(player("Alice").getUniqueId()).getRadius());
    }

    @Test
    void generatorLevelSetByInspectShowsClampedInTheDiagnosis() {
        Island island = aliceIslandWithAdminOnIt();
        // Slot 20 right click with answer 1 and a confirm sets the generator level to 1.
        run("Admin /island admin inspect", "click Admin 20 right", "chat Admin 1", "Admin /island admin confirm");
        assertEquals(1, island.getGeneratorLevel());

        run("Admin /island admin generator");
        List<String> lines = told("Admin");
        // The diagnosis reports prestige 0 while the saved level is 1, because the edition limits
        // it, and lists the drop chances used at that clamped level.
        assertTrue(lines.contains("Prestige: 0 Stone (saved level 1, limited by the edition)"), lines.toString());
        assertTrue(lines.stream().anyMatch(line -> line.matches("- COBBLESTONE +90\\.0%")), lines.toString());
        assertTrue(lines.stream().anyMatch(line -> line.matches("- IRON_ORE +2\\.0%")), lines.toString());

        // From the spawn the diagnosis refuses, like inspect.
        run("Admin /island spawn", "Admin /island admin generator");
        assertTold("Admin", "You are not standing on an island.");
    }
}
