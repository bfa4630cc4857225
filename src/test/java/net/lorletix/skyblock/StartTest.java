/*
 * Checks the plug-in's start and stop, and the two ways other plug-ins reach it. One is the
 * IslandProvider service from the Bukkit services manager; the other is placeholders through
 * PlaceholderAPI. The provider tests build islands and members through commands, then call each
 * query on the main thread through ask. These cover owners, members, visitors, ranking, unknown
 * ids and returned copies. The placeholder tests compare whole expanded strings, so separators and
 * blank results are checked too.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import me.clip.placeholderapi.PlaceholderAPI;
import net.lorletix.skyblock.api.IslandProvider;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {

    @Test
    void enablesOnAnEmptyFolderAndDisablesCleanly() {
        assertTrue(plugin.isEnabled());
        assertTrue(server.errors.isEmpty(), server.errors.toString());
        server.stop();
        // After stop, the plug-in must be disabled with no errors logged during disabling.
        assertTrue(!plugin.isEnabled() && server.errors.isEmpty(), server.errors.toString());
        server = null;
    }

    @Test
    void anotherPluginGetsTheIslandProviderAndItAnswers() {
        Player alice = islandOwner("Alice");
        IslandProvider provider = Bukkit.getServicesManager().getRegistration(IslandProvider.class).getProvider();
        UUID id = alice.getUniqueId();
        assertTrue(onMain(() -> provider.hasIsland(id)));
        String island = onMain(() -> provider.islandAt(alice.getLocation()));
        // islandAt for a spot on her island and islandOf for her give the same id, and ownerOf
        // maps that id back to her.
        assertEquals(island, onMain(() -> provider.islandOf(id)));
        assertEquals(id, onMain(() -> provider.ownerOf(island)));
        assertTrue(onMain(() -> provider.canBuild(id, alice.getLocation())));
    }

    @Test
    void placeholderResolvesThroughPlaceholderApi() {
        Player alice = islandOwner("Alice");
        assertEquals("Yes", onMain(() -> PlaceholderAPI.setPlaceholders(alice, "%shadowskyblock_has_island%")));
        // Both the shadowskyblock and the bsb prefixes resolve.
        assertEquals(alice.getName(), onMain(() -> PlaceholderAPI.setPlaceholders(alice, "%bsb_island_owner%")));
    }

    @Test
    void placeholdersGiveAMembersRoleAndCountAndBlankWithoutAnIsland() {
        Player alice = islandOwner("Alice");
        run("join Bob", "join Zed", "Alice /island invite Bob", "Bob /island accept Alice");
        Player bob = player("Bob"), zed = player("Zed");
        assertEquals("Member 2 Owner", onMain(() -> PlaceholderAPI.setPlaceholders(bob,
                "%shadowskyblock_island_role% %shadowskyblock_island_members%") + " "
                + PlaceholderAPI.setPlaceholders(alice, "%shadowskyblock_island_role%")));
        // Zed has no island, so has_island gives No and role is empty, which leaves two spaces; an
        // unknown key is left as typed.
        assertEquals("No  %shadowskyblock_nothing%", onMain(() -> PlaceholderAPI.setPlaceholders(zed,
                "%shadowskyblock_has_island% %shadowskyblock_island_role%")
                + PlaceholderAPI.setPlaceholders(alice, " %shadowskyblock_nothing%")));
    }

    private <T> T ask(Function<IslandProvider, T> query) {
        IslandProvider provider = Bukkit.getServicesManager().getRegistration(IslandProvider.class).getProvider();
        // Runs the query on the main thread against the registered provider.
        return onMain(() -> query.apply(provider));
    }

    @Test
    void providerAnswersForOwnerMemberAndVisitorAndBlankForUnknownIds() throws Exception {
        Player alice = islandOwner("Alice"), carol = islandOwner("Carol");
        run("join Bob", "join Zed", "Alice /island invite Bob", "Bob /island accept Alice");
        UUID a = alice.getUniqueId(), b = player("Bob").getUniqueId(), c = carol.getUniqueId(), z = player("Zed").getUniqueId();
        String island = ask(p -> p.islandOf(b)), other = ask(p -> p.islandOf(c));
        // on is a block just off the centre, inside Alice's island.
        Location center = islandOf("Alice").getCenter(), on = center.clone().add(1, 1, 1);
        List<UUID> members = ask(p -> p.membersOf(island));
        assertEquals(List.of(a, b), members);
        // Moving the returned location must not move the island, so centerOf hands out a location
        // the caller may change.
        ask(p -> p.centerOf(island)).add(100, 0, 0);
        assertEquals(center, ask(p -> p.centerOf(island)));
        assertEquals(20, (int) ask(p -> p.radiusOf(island)));
        // On Alice's island the owner and the member may build, while another island's owner and a
        // visitor may not. Zed may build at his own location, and the owner may not build 5000
        // blocks away.
        assertEquals(List.of(true, true, false, false, true, false), ask(p -> List.of(p.canBuild(a, on), p.canBuild(b, on),
                p.canBuild(c, on), p.canBuild(z, on), p.canBuild(z, player("Zed").getLocation()), p.canBuild(a, center.clone().add(5000, 0, 0)))));
        assertEquals(List.of(true, true, false, true, false, false), ask(p -> List.of(p.isMember(a, on), p.isMember(b, on),
                p.isMember(z, on), p.isOwner(a, on), p.isOwner(b, on), p.isOwner(c, on))));
        // Roles are blank for a player who is not in that island.
        assertEquals(List.of("Owner", "Member", "", ""), ask(p -> List.of(p.roleOf(a, island), p.roleOf(b, island), p.roleOf(c, island), p.roleOf(a, other))));
        assertEquals(4, (int) ask(p -> p.maxMembersOf(island)));

        // Three diamond blocks are placed 5 above the centre, then /island level recounts; the
        // test expects at least 150 points.
        for (int x = 0; x < 3; x++) run("place Alice " + (center.getBlockX() + x) + " " + (center.getBlockY() + 5) + " " + center.getBlockZ() + " DIAMOND_BLOCK");
        run("Alice /island level");
        long points = islandOf("Alice").getPoints();
        assertTrue(points >= 150, "points " + points);
        // The level is points divided by 100 with the remainder dropped; for example, 250 points
        // give level 2.
        assertEquals(List.of(points, points / 100), ask(p -> List.of(p.pointsOf(island), p.levelOf(island))));
        server.runOnMain(() -> islandOf("Carol").setBankBalance(250));
        assertEquals(250D, ask(p -> p.bankOf(other)));
        assertEquals(2, (int) ask(IslandProvider::islandCount));
        // With no kind given, the ranking puts Alice's island first. BANK ranks Carol's 250 first
        // and members ranks Alice's two-member island first. Kind names match in any case, and a
        // count of 0 or -1 gives an empty list.
        assertEquals(List.of(island, other), ask(p -> p.top(null, 5)));
        assertEquals(List.of(List.of(other), List.of(island), List.of(), List.of()),
                ask(p -> List.of(p.top("BANK", 1), p.top("members", 1), p.top("points", 0), p.top("bank", -1))));

        // Null, empty, malformed and unknown ids all get the same defaults: no owner, no centre,
        // radius 0, level, points and bank 0, max members -1 and a blank role.
        for (String unknown : new String[] {null, "", "garbage", UUID.randomUUID().toString()}) {
            assertEquals(List.of(false, false, 0, 0L, 0L, 0D, -1, ""), ask(p -> List.of(p.ownerOf(unknown) != null, p.centerOf(unknown) != null,
                    p.radiusOf(unknown), p.levelOf(unknown), p.pointsOf(unknown), p.bankOf(unknown), p.maxMembersOf(unknown), p.roleOf(a, unknown))));
            assertTrue(ask(p -> p.membersOf(unknown)).isEmpty());
        }
        assertNull(ask(p -> p.islandOf(z)));
        assertEquals(false, ask(p -> p.hasIsland(z) || p.hasIsland((org.bukkit.OfflinePlayer) null)));

        run("Alice /island kick Bob");
        // The list fetched before the kick still holds both members, so membersOf must return a
        // list separate from the island.
        assertEquals(List.of(a, b), members);
        assertEquals(List.of(a), ask(p -> p.membersOf(island)));
        run("Alice /island invite Bob", "Bob /island accept Alice");
        File roles = new File(dataFolder(), "roles.yml");
        // Removing the first PLACE_BLOCKS entry from roles.yml and reloading must take building
        // away from Bob.
        Files.writeString(roles.toPath(), Files.readString(roles.toPath()).replaceFirst("PLACE_BLOCKS, ", ""));
        run("join Admin op", "Admin /island admin reload");
        assertEquals(false, ask(p -> p.canBuild(b, on)));
    }

    @Test
    void placeholdersGiveMoneyLevelLimitsBankAndGenerator() {
        Player alice = islandOwner("Alice");
        run("money Alice 1234.5");
        server.runOnMain(() -> {
            islandOf("Alice").setPoints(250);
            islandOf("Alice").setBankBalance(75);
            islandOf("Alice").setGeneratorLevel(1);
        });
        // 1234.5 money is formatted as $1,234.50, 250 points give level 2, and the generator name
        // keeps its colour code.
        assertEquals("$1,234.50 2 250 4 20 $75.00 1 §7Stone", onMain(() -> PlaceholderAPI.setPlaceholders(alice,
                "%shadowskyblock_player_money% %shadowskyblock_island_level% %shadowskyblock_island_points% "
                + "%shadowskyblock_island_max_members% %shadowskyblock_island_radius% %shadowskyblock_island_bank% "
                + "%shadowskyblock_island_generator_level% %shadowskyblock_island_generator_name%")));
    }
}
