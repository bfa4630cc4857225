/*
 * Checks the player-facing extras of /island through scripted players. The assertions read the
 * scoreboard's sidebar objective, the lines a player was told, distances to expected locations and
 * Bukkit's tab completion. Messages are read with told, and clearing them first keeps later
 * emptiness checks about one action only. Sidebar checks each follow a 40-tick wait, and restarts
 * confirm that the scoreboard choice, warps and recounted points come from stored state.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.skyblock.island.Island;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.junit.jupiter.api.Test;

/** The sidebar, island chat, visits, level, warps, help and tab completion, and the suite status. */
class IslandSocialTest extends PluginTest {

    /**
     * Counts the sidebar as shown when the player's scoreboard has any objective in the SIDEBAR
     * slot.
     */
    private boolean sidebarShown(String name) {
        return player(name).getScoreboard().getObjective(DisplaySlot.SIDEBAR) != null;
    }

    private double distance(String name, Location to) {
        return player(name).getLocation().distance(to);
    }

    @Test
    void scoreboardToggleHidesAndShowsTheSidebarAndIsRemembered() throws Exception {
        islandOwner("Alice");
        // Each sidebar check follows a 40-tick wait after the change that should affect it.
        run("wait 40");
        assertTrue(sidebarShown("Alice"));
        run("Alice /island scoreboard", "wait 40");
        assertTold("Alice", "Scoreboard hidden.");
        assertFalse(sidebarShown("Alice"));

        // After the restart the hidden choice holds even once Alice runs /island, so it is stored
        // per player.
        restart();
        run("join Alice", "Alice /island", "wait 40");
        assertFalse(sidebarShown("Alice"));
        run("Alice /island scoreboard", "wait 40");
        assertTold("Alice", "Scoreboard shown.");
        assertTrue(sidebarShown("Alice"));
    }

    @Test
    void islandChatReachesMembersOnlyOnceOrInChatMode() {
        islandOwner("Alice");
        run("join Bob", "join Carol", "Alice /island invite Bob", "Bob /island accept Alice");
        // The join messages are read and dropped here, so the later checks on Bob and Carol only
        // see what the chat commands sent.
        told("Bob");
        told("Carol");
        // The ampersand code reaches Bob as *c, so player text cannot set colours in island chat.
        // Carol is not a member and gets nothing.
        run("Alice /island chat hello &cteam");
        assertTold("Bob", "[Island] Alice: hello *cteam");
        assertTrue(told("Carol").isEmpty());
        run("Carol /island chat hi");
        assertTold("Carol", "You do not have an island.");

        // A bare /island chat toggles chat mode. While it is on, plain chat goes to members only.
        // Once it is off, Carol sees Alice's message in the normal chat format.
        run("Alice /island chat");
        assertTold("Alice", "Island chat on");
        run("chat Alice secret plan");
        assertTold("Bob", "[Island] Alice: secret plan");
        assertTrue(told("Carol").isEmpty());

        run("Alice /island chat", "chat Alice hi all");
        assertTold("Carol", "<Alice> hi all");
    }

    @Test
    void visitGoesToTheWarpOrHomeAndStopsAtAClosedIsland() {
        islandOwner("Alice");
        Location home = islandOf("Alice").getHome();
        run("join Bob", "Bob /island visit Alice");
        assertTold("Bob", "Visiting the island of Alice");
        assertTrue(distance("Bob", home) < 1);

        // The warp lies 3 blocks along x and 2 along z from the home. Once set, visits land there
        // instead of at the home.
        Location warp = home.clone().add(3, 0, 2);
        run("tp Alice skyblock_world " + warp.getX() + " " + warp.getY() + " " + warp.getZ(), "Alice /island setwarp");
        assertTold("Alice", "Island warp set");
        run("Bob /island spawn", "Bob /island visit Alice");
        assertTrue(distance("Bob", warp) < 1);

        // The first delwarp removes the warp and the second finds none, after which visits fall
        // back to the home.
        run("Alice /island delwarp");
        assertTold("Alice", "The island warp was removed.");
        run("Alice /island delwarp");
        assertTold("Alice", "Your island has no warp.");
        run("Bob /island spawn", "Bob /island visit Alice");
        assertTrue(distance("Bob", home) < 1);

        // Slot 21 in the settings menu closes the island. Bob is refused and stays at the spawn,
        // more than 100 blocks from the home, while an op visits anyway.
        run("Alice /island settings", "click Alice 21", "Bob /island spawn", "Bob /island visit Alice");
        assertTold("Bob", "This island is closed to visitors.");
        assertTrue(distance("Bob", home) > 100);
        run("join Admin op", "Admin /island visit Alice");
        assertTrue(distance("Admin", home) < 1);
    }

    @Test
    void visitAndWarpRefuseMistakes() {
        islandOwner("Alice");
        run("join Bob", "Bob /island visit");
        assertTold("Bob", "Usage: /island visit");
        run("Bob /island visit Nobody");
        assertTold("Bob", "That player was not found.");
        run("Bob /island setwarp");
        assertTold("Bob", "You do not have an island.");
        // 500 blocks along x from the centre is off the island, so setwarp is refused and getWarp
        // stays null.
        Location far = islandOf("Alice").getCenter().clone().add(500, 0, 0);
        run("tp Alice skyblock_world " + far.getX() + " " + far.getY() + " " + far.getZ(), "Alice /island setwarp");
        assertTold("Alice", "You must stand on your island");
        assertNull(islandOf("Alice").getWarp());
    }

    @Test
    void levelRecountsTheBlocksThenWaitsForTheCooldown() {
        Player alice = islandOwner("Alice");
        Location at = alice.getLocation();
        // Two diamond blocks are placed, then one is set to air straight in the world, outside the
        // place path. Until level recounts, the live points still include it.
        run("place Alice " + at.getBlockX() + " " + (at.getBlockY() + 2) + " " + at.getBlockZ() + " DIAMOND_BLOCK",
                "place Alice " + (at.getBlockX() + 1) + " " + (at.getBlockY() + 2) + " " + at.getBlockZ() + " DIAMOND_BLOCK");
        server.runOnMain(() -> world().getBlockAt(at.getBlockX(), at.getBlockY() + 2, at.getBlockZ()).setType(Material.AIR));
        long live = islandOf("Alice").getPoints();
        told("Alice");
        run("Alice /island level");
        List<String> report = told("Alice");
        // The recount drops 50, one diamond block's worth, and the report lists the remaining
        // block at 50.
        assertEquals(live - 50, islandOf("Alice").getPoints());
        assertTrue(report.contains("Points: " + (live - 50) + " (before: " + live + ")"), report.toString());
        assertTrue(report.contains("- Diamond Block: 50"), report.toString());

        // An immediate second recount hits the cooldown, and a named player without an island is
        // answered as having none.
        run("Alice /island level");
        assertTold("Alice", "Please wait");
        run("Alice /island level Nobody");
        assertTold("Alice", "That player has no island.");
    }

    @Test
    void helpAndTabCompletion() {
        run("join Alice", "Alice /island nonsense");
        List<String> help = told("Alice");
        assertTrue(help.stream().anyMatch(line -> line.contains("Island commands:")), help.toString());
        assertTrue(help.stream().anyMatch(line -> line.contains("/island create")), help.toString());

        run("join Bob");
        // Completions are filtered by the typed prefix and listed in alphabetical order. set
        // offers sethome, settings and setwarp, and visit B offers only the online Bob.
        assertEquals(List.of("sethome", "settings", "setwarp"), onMain(() -> Bukkit.getServer().tabComplete(player("Alice"), "/island set")));
        assertEquals(List.of("Bob"), onMain(() -> Bukkit.getServer().tabComplete(player("Alice"), "/island visit B")));
        assertEquals(List.of("reload"), onMain(() -> Bukkit.getServer().tabComplete(player("Alice"), "/island admin re")));
    }

    @Test
    void suiteStatusIsForStaffOnly() {
        run("join Alice", "Alice /island suite");
        assertTold("Alice", "You do not have permission");
        // Alice, without op, is refused. The op admin gets a status listing that includes a line
        // naming Vault.
        run("join Admin op", "Admin /island suite");
        List<String> status = told("Admin");
        assertTrue(status.contains("Suite status"), status.toString());
        assertTrue(status.stream().anyMatch(line -> line.contains("Vault")), status.toString());
    }
}
