/*
 * Exercises the /island command end to end against a running plugin. Each test scripts players
 * through run, checks the replies they got with assertTold, and then reads island state through
 * islandOf and the world's blocks. Several tests call restart partway and repeat their checks, so
 * whatever is asserted after it must come back from the plugin's stored data. World reads go
 * through onMain, and the type and assertAt helpers keep block lookups and position checks to one
 * call each.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.lorletix.skyblock.island.Island;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class IslandCommandTest extends PluginTest {

    /**
     * Reads the block type at world() coordinates inside onMain and hands it back to the test, so
     * each layout check is a single expression.
     */
    private Material type(int x, int y, int z) {
        return onMain(() -> world().getBlockAt(x, y, z).getType());
    }

    /**
     * Worlds must match exactly, but positions only within 0.01 blocks, so a teleport to a
     * half-block spot such as 5.5, 101, 5.5 still passes. The failure message carries the player's
     * actual location.
     */
    private static void assertAt(Location expected, Player player) {
        assertEquals(expected.getWorld(), player.getWorld());
        assertTrue(expected.distance(player.getLocation()) < 0.01, player.getName() + " is at " + player.getLocation());
    }

    @Test
    void createBuildsTheConfiguredIslandAndTakesThePlayerHome() throws Exception {
        Player alice = islandOwner("Alice");
        assertTold("Alice", "Your island is ready");
        Island island = islandOf("Alice");
        // Block coordinates of the island centre. Every layout check below is an offset from them,
        // so moving the centre does not break the test but changing the schematic does.
        int x = island.getCenter().getBlockX(), y = island.getCenter().getBlockY(), z = island.getCenter().getBlockZ();
        // At offset x - 2, z - 1 the expected column is grass at y, sand one block down and stone
        // two down, while bedrock sits three blocks straight below the centre itself.
        assertEquals(List.of(Material.GRASS_BLOCK, Material.SAND, Material.STONE, Material.BEDROCK),
                List.of(type(x - 2, y, z - 1), type(x - 2, y - 1, z - 1), type(x - 2, y - 2, z - 1), type(x, y - 3, z)));
        assertEquals(Material.WATER, type(x + 1, y, z + 1));
        assertEquals(Material.OAK_LOG, type(x + 1, y + 1, z + 3));
        // The block at x - 2, y + 1, z is cast to Container, so the test fails with a
        // ClassCastException if no container was placed there.
        Inventory chest = onMain(() -> ((Container) world().getBlockAt(x - 2, y + 1, z).getState()).getInventory());
        // Needs a lava bucket, at least 2 ice and at least 8 bone meal. If any is missing, the
        // message prints the whole contents array.
        assertTrue(chest.contains(Material.LAVA_BUCKET) && chest.containsAtLeast(new ItemStack(Material.ICE), 2)
                && chest.containsAtLeast(new ItemStack(Material.BONE_MEAL), 8), Arrays.toString(chest.getContents()));
        assertAt(island.getHome(), alice);

        // A second create is refused. The home read before the restart must equal the reloaded
        // one, so neither the refusal nor the reload moved the island.
        run("Alice /island create");
        assertTold("Alice", "You already have an island");
        restart();
        assertEquals(island.getHome().toString(), islandOf("Alice").getHome().toString());
    }

    @Test
    void homeGoAndBareIslandReturnFromTheSpawnAndClearDrops() {
        Player alice = islandOwner("Alice");
        Island island = islandOf("Alice");
        Location home = island.getHome();
        // All three forms are tried in turn, each starting from the spawn, so a pass cannot come
        // from already standing at home.
        for (String command : List.of("/island home", "/island go", "/island")) {
            run("Alice /island spawn");
            assertAt(plugin.getSpawnLocation(), alice);
            // A dirt item is dropped at the home before the teleport back. The check after it
            // expects no Item entity within 5 blocks, so returning home must also remove nearby
            // drops.
            server.runOnMain(() -> world().dropItemNaturally(home, new ItemStack(Material.DIRT)));
            run("Alice " + command);
            assertAt(home, alice);
            assertTrue(onMain(() -> home.getNearbyEntities(5, 5, 5).stream().noneMatch(entity -> entity instanceof Item)));
        }
    }

    @Test
    void setHomeOnlyInsideTheIslandAndByThoseAllowed() {
        Player alice = islandOwner("Alice");
        Island island = islandOf("Alice");
        Location home = island.getHome();
        // At x 30.5 Alice is 30 blocks from the centre, past the 20-block reach named in the
        // reply, so sethome is refused.
        run("tp Alice skyblock_world 30.5 101 0.5", "Alice /island sethome");
        assertTold("Alice", "You are 30 blocks from the centre, but your island reaches 20 blocks");
        // The wrong world is refused too, and the home is still the original Location after both
        // refusals.
        run("tp Alice world 0 100 0", "Alice /island sethome");
        assertTold("Alice", "You must be in skyblock_world");
        assertEquals(home, island.getHome());
        // Bob is a member, yet his sethome is refused, so membership alone does not grant it.
        joinIsland("Alice", "Bob");
        run("tp Bob skyblock_world 5 101 5", "Bob /island sethome");
        assertTold("Bob", "You do not have permission");
        assertEquals(home, island.getHome());

        // Inside the reach sethome succeeds. The reply shows block coordinates 5, 101, 5, but the
        // stored home keeps the half-block position that assertAt checks after a round trip
        // through the spawn.
        run("tp Alice skyblock_world 5.5 101 5.5", "Alice /island sethome");
        assertTold("Alice", "Island home set at 5, 101, 5");
        run("Alice /island spawn", "Alice /island home");
        assertAt(new Location(world(), 5.5, 101, 5.5), alice);
    }

    @Test
    void inviteAndAcceptUpToTheMemberCap() throws Exception {
        islandOwner("Alice");
        islandOwner("Zoe");
        // Bob joins the server first so the later invite has a target. Zoe already owns an island,
        // so inviting her is refused.
        run("join Bob", "Alice /island invite Zoe");
        assertTold("Alice", "Zoe already belongs to an island");
        run("Alice /island invite Bob");
        assertTold("Alice", "Invite sent to Bob");
        assertTold("Bob", "Alice invited you");
        // Accepting from a player who sent no invite fails. The real accept then makes islandOf
        // return the same Island for Bob as for Alice.
        run("Bob /island accept Zoe");
        assertTold("Bob", "You have no invite from that player");
        run("Bob /island accept Alice");
        assertTold("Bob", "You joined the island of Alice");
        assertEquals(islandOf("Alice"), islandOf("Bob"));

        // With Bob, Carol and Dave added, the reply calls the island full at 4, so Eve gets no
        // island. After the restart getMembers holds 3, which means Alice fills one of the four
        // places without appearing in getMembers.
        joinIsland("Alice", "Carol", "Dave");
        run("join Eve", "Alice /island invite Eve");
        assertTold("Alice", "The island is full (4 members)");
        assertNull(islandOf("Eve"));
        restart();
        assertEquals(3, islandOf("Alice").getMembers().size());
        assertEquals(islandOf("Alice"), islandOf("Dave"));
    }

    @Test
    void kickRemovesAMemberButNeverTheOwner() throws Exception {
        islandOwner("Alice");
        joinIsland("Alice", "Bob");
        // As a plain member Bob is refused the kick. Alice kicking herself is answered as not a
        // member, so the owner can never be kicked.
        run("Bob /island kick Alice");
        assertTold("Bob", "You do not have permission");
        run("Alice /island kick Alice");
        assertTold("Alice", "That player is not a member");
        run("Alice /island kick Bob");
        assertTold("Alice", "Bob was removed from the island");
        assertNull(islandOf("Bob"));
        // After the restart Bob still has no island and the member list is empty, so the kick was
        // stored.
        restart();
        assertNull(islandOf("Bob"));
        assertTrue(islandOf("Alice").getMembers().isEmpty());
    }

    @Test
    void deleteAsksThenClearsTheIslandOnConfirm() throws Exception {
        Player alice = islandOwner("Alice");
        Island island = islandOf("Alice");
        int x = island.getCenter().getBlockX(), y = island.getCenter().getBlockY(), z = island.getCenter().getBlockZ();
        run("Alice /island delete");
        assertTold("Alice", "Delete your island?");
        // Delete only asks for confirmation. The two clickable chat commands are recorded on the
        // player as clickCommands, confirm first and cancel second, and the test runs them as a
        // click would.
        assertEquals(List.of("/shadowskyblock:island delete confirm", "/shadowskyblock:island delete cancel"), alice.clickCommands);
        run("Alice " + alice.clickCommands.get(1));
        assertTold("Alice", "Island deletion cancelled");
        assertNotNull(islandOf("Alice"));

        run("Alice " + alice.clickCommands.get(0));
        assertTold("Alice", "Your island has been deleted");
        assertNull(islandOf("Alice"));
        assertAt(plugin.getSpawnLocation(), alice);
        // Right after confirming, the centre block is not yet air, so clearing is spread over
        // ticks. After 400 ticks the centre, the bedrock three below it and the chest block are
        // all air.
        assertTrue(type(x, y, z) != Material.AIR, "one layer a tick, not at once");
        server.waitTicks(400);
        assertEquals(List.of(Material.AIR, Material.AIR, Material.AIR), List.of(type(x, y, z), type(x, y - 3, z), type(x - 2, y + 1, z)));
        restart();
        assertNull(islandOf("Alice"));
    }

    @Test
    void aSecondDeleteWaitsOutTheCooldownEvenAfterARestart() throws Exception {
        islandOwner("Alice");
        // The wait 400 lets the first deletion finish before the restart. A new island made by the
        // same player is then refused deletion with a 9m wait, so the cooldown outlived the
        // restart.
        run("Alice /island delete confirm", "wait 400");
        restart();
        islandOwner("Alice");
        run("Alice /island delete confirm");
        assertTold("Alice", "You must wait 9m ");
        assertNotNull(islandOf("Alice"));
        // Turning the config flag off on the main thread lifts the cooldown for the very next
        // command, with no reload.
        server.runOnMain(() -> plugin.getConfig().set("island.delete-cooldown.enabled", false));
        run("Alice /island delete confirm");
        assertNull(islandOf("Alice"));
    }

    @Test
    void anInviteFromAnIslandDeletedSinceIsRefused() {
        islandOwner("Alice");
        // Bob accepts only after Alice's island is gone. The invite must be refused instead of
        // joining him to a deleted island.
        run("join Bob", "Alice /island invite Bob", "Alice /island delete confirm", "Bob /island accept Alice");
        assertTold("Bob", "You have no invite from that player");
        assertNull(islandOf("Bob"));
    }

    @Test
    void mistakesAreAnsweredAndChangeNothing() {
        islandOwner("Alice");
        run("join Zed");
        // Each pair is a command and a fragment of the expected reply. The first word of the
        // command names the player whose messages assertTold checks.
        for (String[] mistake : new String[][] {
                {"Zed /island home", "You do not have an island"},
                {"Zed /island sethome", "You do not have an island"},
                {"Zed /island invite Alice", "Only the island owner"},
                {"Zed /island kick Alice", "Only the island owner"},
                {"Zed /island delete", "Only the island owner"},
                {"Zed /island accept", "Missing or unknown argument"},
                {"Zed /island accept Alice", "You have no invite"},
                {"Alice /island invite", "Missing or unknown argument"},
                {"Alice /island invite Nobody", "That player was not found"},
                {"Alice /island kick", "Missing or unknown argument"}}) {
            run(mistake[0]);
            assertTold(mistake[0].split(" ")[0], mistake[1]);
        }
        // After every mistake Zed still has no island and Alice's member list is empty, so none of
        // the refused commands changed state.
        assertNull(islandOf("Zed"));
        assertTrue(islandOf("Alice").getMembers().isEmpty());
    }
}
