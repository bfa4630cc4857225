package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ListenerTest extends PluginTest {

    private static final String NO_PERMISSION = "You do not have permission";

    /** Fires the event on the main thread as the server would, runs what it scheduled and gives it back. */

    private Block block(Player player, int dx, int dy, int dz) {
        Location l = player.getLocation();
        return l.getWorld().getBlockAt(l.getBlockX() + dx, l.getBlockY() + dy, l.getBlockZ() + dz);
    }

    private String at(Block block) {
        return block.getX() + " " + block.getY() + " " + block.getZ();
    }

    @Test
    void aVisitorCannotBreakOnAnotherIslandWhileAMemberWithTheRoleCan() {
        Player alice = islandOwner("Alice");
        Block ground = block(alice, 0, -1, 0);
        Material type = ground.getType();
        assertFalse(type.isAir());
        run("join Bob", "tp Bob skyblock_world " + at(block(alice, 0, 0, 0)));
        told("Bob");
        run("break Bob " + at(ground));
        assertEquals(type, ground.getType());
        assertTold("Bob", NO_PERMISSION);
        // Where no island is, in the skyblock world and away from the hub, nobody builds.
        Block inTheVoid = block(alice, 0, 0, 125);
        run("place Bob " + at(inTheVoid) + " DIRT");
        assertEquals(Material.AIR, inTheVoid.getType());

        run("Alice /island invite Bob", "Bob /island accept Alice", "break Bob " + at(ground));
        assertEquals(Material.AIR, ground.getType());
    }

    @Test
    void pvpIsOffOnAnIslandUntilTheRulesMenuTurnsItOn() {
        Player alice = islandOwner("Alice");
        run("join Bob", "tp Bob skyblock_world " + at(block(alice, 1, 0, 0)));
        Player bob = player("Bob");
        assertTrue(fire(new EntityDamageByEntityEvent(alice, bob, 4)).isCancelled());
        run("Alice /island rules", "click Alice 13");
        assertFalse(fire(new EntityDamageByEntityEvent(alice, bob, 4)).isCancelled());
        // The flag is the island's: a visitor still needs a role with PVP to hit on it.
        assertTrue(fire(new EntityDamageByEntityEvent(bob, alice, 4)).isCancelled());
    }

    @Test
    void lavaMeetingWaterOnAnIslandFormsARolledBlockAndElsewhereCobblestone() {
        Player alice = islandOwner("Alice");
        Set<Material> formed = EnumSet.noneOf(Material.class);
        Block onIsland = block(alice, 2, 0, 2);
        for (int i = 0; i < 200; i++) formed.add(form(onIsland));
        assertTrue(formed.contains(Material.COBBLESTONE) && formed.size() > 1, formed.toString());
        assertTrue(Set.of(Material.COBBLESTONE, Material.COAL_ORE, Material.IRON_ORE).containsAll(formed), formed.toString());
        Block inTheVoid = block(alice, 2, 0, 125);
        for (int i = 0; i < 50; i++) assertEquals(Material.COBBLESTONE, form(inTheVoid));
    }

    /** Lava meets water at the block: cobblestone forms unless the event changes it. */
    private Material form(Block block) {
        run("form skyblock_world " + at(block));
        return block.getType();
    }

    @Test
    void keepInventoryFromTheRulesMenuAndRespawnAtHomeOrTheSpawn() {
        Player alice = islandOwner("Alice");
        Location home = plugin.getIslandManager().getIslandOf(alice.getUniqueId()).getHome();
        run("give Alice DIAMOND 3", "die Alice");
        assertFalse(alice.getInventory().contains(Material.DIAMOND));

        run("Alice /island rules", "click Alice 20", "give Alice DIAMOND 3");
        alice.setLevel(7);
        run("die Alice");
        assertTrue(alice.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 3));
        assertEquals(7, alice.getLevel());

        run("respawn Alice", "join Bob", "respawn Bob");
        assertEquals(home, alice.getLocation());
        assertEquals(plugin.getSpawnLocation(), player("Bob").getLocation());
    }

    @Test
    void aFallBelowTheHubFloorReturnsToTheSpawnAndOnlyStaffBuildInTheHub() {
        Location spawn = plugin.getSpawnLocation();
        assertNotNull(spawn);
        run("join Bob", "tp Bob skyblock_world 5 90 -245");
        Player bob = player("Bob");
        assertEquals(90, bob.getLocation().getY());
        run("tp Bob skyblock_world 5 " + (plugin.getHubRegionService().minY() - 1) + " -245");
        assertEquals(spawn, bob.getLocation());

        Block floor = world().getBlockAt(spawn.getBlockX(), spawn.getBlockY() - 1, spawn.getBlockZ());
        String platform = at(floor);
        Material type = floor.getType();
        told("Bob");
        run("break Bob " + platform);
        assertEquals(type, floor.getType());
        assertTold("Bob", NO_PERMISSION);
        run("join Admin op", "tp Admin skyblock_world 5 101 -245", "break Admin " + platform);
        assertEquals(Material.AIR, floor.getType());
    }
}
