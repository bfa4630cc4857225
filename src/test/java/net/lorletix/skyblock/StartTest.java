package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;
import net.lorletix.skyblock.api.IslandProvider;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {

    @Test
    void enablesOnAnEmptyFolderAndDisablesCleanly() {
        assertTrue(plugin.isEnabled());
        assertTrue(server.errors.isEmpty(), server.errors.toString());
        server.stop();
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
        assertEquals(island, onMain(() -> provider.islandOf(id)));
        assertEquals(id, onMain(() -> provider.ownerOf(island)));
        assertTrue(onMain(() -> provider.canBuild(id, alice.getLocation())));
    }

    @Test
    void placeholderResolvesThroughPlaceholderApi() {
        Player alice = islandOwner("Alice");
        assertEquals("Yes", onMain(() -> PlaceholderAPI.setPlaceholders(alice, "%shadowskyblock_has_island%")));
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
        assertEquals("No  %shadowskyblock_nothing%", onMain(() -> PlaceholderAPI.setPlaceholders(zed,
                "%shadowskyblock_has_island% %shadowskyblock_island_role%")
                + PlaceholderAPI.setPlaceholders(alice, " %shadowskyblock_nothing%")));
    }
}
