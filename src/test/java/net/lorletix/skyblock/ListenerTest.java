/*
 * Tests the protection and world listeners by firing Bukkit events, or by driving fake players
 * with commands, and checking whether the plugin cancelled or changed the outcome. Island roles
 * decide what visitors and members may do, and a region from an enabled region plugin can override
 * building inside it. Island flags gate natural events only in the skyblock world, and the hub has
 * its own floor and build rules. Many events are built on the main thread and passed to the shared
 * fire helper, and the event's cancelled state is the verdict.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandFlag;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockIgniteEvent.IgniteCause;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ListenerTest extends PluginTest {

    /**
     * Start of the denial message; checks match it with contains, so the rest of the line may
     * vary.
     */
    private static final String NO_PERMISSION = "You do not have permission";

    /** Fires the event on the main thread as the server would, runs what it scheduled and gives it back. */

    private Block block(Player player, int dx, int dy, int dz) {
        // Offsets are taken from the player's block position, so callers address blocks relative
        // to where the owner stands after creating the island.
        Location l = player.getLocation();
        return l.getWorld().getBlockAt(l.getBlockX() + dx, l.getBlockY() + dy, l.getBlockZ() + dz);
    }

    private String at(Block block) {
        // Coordinates in the form the driver commands take them: x, y and z separated by spaces.
        return block.getX() + " " + block.getY() + " " + block.getZ();
    }

    @Test
    void aVisitorCannotBreakOnAnotherIslandWhileAMemberWithTheRoleCan() {
        Player alice = islandOwner("Alice");
        // The block under the owner's feet belongs to the island and is not air.
        Block ground = block(alice, 0, -1, 0);
        Material type = ground.getType();
        assertFalse(type.isAir());
        // The visitor is teleported beside the owner; told() drains earlier messages, so the later
        // assert sees only the answer to the break.
        run("join Bob", "tp Bob skyblock_world " + at(block(alice, 0, 0, 0)));
        told("Bob");
        run("break Bob " + at(ground));
        assertEquals(type, ground.getType());
        assertTold("Bob", NO_PERMISSION);
        // Where no island is, in the skyblock world and away from the hub, nobody builds.
        Block inTheVoid = block(alice, 0, 0, 125);
        // 125 blocks along z lies outside the island but still in the skyblock world.
        run("place Bob " + at(inTheVoid) + " DIRT");
        assertEquals(Material.AIR, inTheVoid.getType());
        // The owner builds on the island's four edge blocks, and not just outside them.
        Location centre = islandOf("Alice").getCenter();
        int x = centre.getBlockX(), y = ground.getY() + 5, z = centre.getBlockZ(), r = islandOf("Alice").getRadius();
        // Offsets of the radius r from the centre on each axis must all accept a block while x - r
        // - 1 must not, so the island's area includes its radius.
        for (int[] edge : new int[][] {{-r, 0}, {r, 0}, {0, -r}, {0, r}}) {
            run("place Alice " + (x + edge[0]) + " " + y + " " + (z + edge[1]) + " DIRT");
            assertEquals(Material.DIRT, world().getBlockAt(x + edge[0], y, z + edge[1]).getType(), edge[0] + " " + edge[1]);
        }
        run("place Alice " + (x - r - 1) + " " + y + " " + z + " DIRT");
        assertEquals(Material.AIR, world().getBlockAt(x - r - 1, y, z).getType());

        // Once the visitor accepts the invite they are a member, and the same break succeeds.
        run("Alice /island invite Bob", "Bob /island accept Alice", "break Bob " + at(ground));
        assertEquals(Material.AIR, ground.getType());
    }

    /** Makes the event on the main thread, fires it and tells whether a handler cancelled it. */
    private boolean blocked(Supplier<? extends Cancellable> happening) {
        // The supplier runs on the main thread, so the block changes and mob spawns inside it
        // happen there; its result must be both an Event and Cancellable for the casts.
        return ((Cancellable) fire((Event) onMain(happening))).isCancelled();
    }

    /** The block set to the type, clicked by the player. */
    private static PlayerInteractEvent click(Player player, Action action, Block block, Material type) {
        // Setting the type before the event is built makes the handler see that material on the
        // clicked block.
        block.setType(type);
        return new PlayerInteractEvent(player, action, block);
    }

    private static LivingEntity mob(EntityType type, Block block) {
        // Spawned at the block's location and cast, since every type passed in here is a living
        // mob.
        return (LivingEntity) type.spawn(block.getLocation());
    }

    @Test
    void aVisitorIsDeniedEachRolePermissionThatTheOwnerHasAndIsToldOnceWithinTwoSeconds() {
        Player alice = islandOwner("Alice");
        run("join Bob", "tp Bob skyblock_world " + at(block(alice, 1, 0, 0)));
        Player bob = player("Bob");
        told("Bob");
        Block spot = block(alice, 2, 0, 0);
        // One cow serves both the damage check and the interact check.
        Entity cow = onMain(() -> mob(EntityType.COW, spot));
        List<Function<Player, Cancellable>> guarded = List.of(
                p -> new PlayerBucketEmptyEvent(p, spot, Material.WATER_BUCKET, new ItemStack(Material.BUCKET)),
                p -> new PlayerBucketFillEvent(p, spot, Material.BUCKET, new ItemStack(Material.WATER_BUCKET)),
                p -> click(p, Action.RIGHT_CLICK_BLOCK, spot, Material.BARREL),
                p -> click(p, Action.RIGHT_CLICK_BLOCK, spot, Material.OAK_DOOR),
                p -> click(p, Action.RIGHT_CLICK_BLOCK, spot, Material.SPRUCE_FENCE_GATE),
                p -> click(p, Action.RIGHT_CLICK_BLOCK, spot, Material.LEVER),
                p -> click(p, Action.RIGHT_CLICK_BLOCK, spot, Material.STONE_BUTTON),
                p -> click(p, Action.PHYSICAL, spot, Material.STONE_PRESSURE_PLATE),
                p -> new EntityDamageByEntityEvent(p, cow, 1),
                p -> new PlayerInteractEntityEvent(p, cow));
        // Each of the ten actions is cancelled for the visitor and allowed for the owner.
        for (Function<Player, Cancellable> happening : guarded) {
            assertTrue(blocked(() -> happening.apply(bob)));
            assertFalse(blocked(() -> happening.apply(alice)));
        }
        // What needs no permission: the ender chest is each player's own, a plain block, a monster.
        List<Supplier<Cancellable>> free = List.of(() -> click(bob, Action.RIGHT_CLICK_BLOCK, spot, Material.ENDER_CHEST),
                () -> click(bob, Action.RIGHT_CLICK_BLOCK, spot, Material.DIRT),
                () -> click(bob, Action.PHYSICAL, spot, Material.DIRT),
                () -> new EntityDamageByEntityEvent(bob, mob(EntityType.ZOMBIE, spot), 1));
        // None of these four actions is cancelled for the visitor.
        for (Supplier<Cancellable> happening : free) assertFalse(blocked(happening));
        // Ten denials in quick succession produce one warning line, so the message is not sent
        // once per denial.
        assertEquals(1, told("Bob").stream().filter(line -> line.contains(NO_PERMISSION)).count());

        // A chest used through the driver: it opens for the owner and not for the visitor.
        server.runOnMain(() -> spot.setType(Material.CHEST));
        // Only the owner ends up with an open inventory.
        run("use Bob " + at(spot), "use Alice " + at(spot));
        assertNull(bob.getOpenInventory());
        assertNotNull(alice.getOpenInventory());
    }

    @Test
    void aRegionThatClaimsASpotDecidesWhoBuildsThereAndWithoutItOrShadowRegionsTheIslandRolesDo() {
        Player alice = islandOwner("Alice");
        Block spot = block(alice, 2, 0, 0);
        // The region covers the single spot and names Bob; the same command text is reused later
        // to recreate it.
        String region = "region plot skyblock_world " + at(spot) + " " + at(spot) + " Bob";
        run("join Bob", "tp Bob skyblock_world " + at(block(alice, 1, 0, 0)), "enable ShadowRegions", region);
        // Inside the region the visitor places and the island owner cannot break, so the region's
        // rule outranks the island roles.
        run("place Bob " + at(spot) + " DIRT", "break Alice " + at(spot));
        assertEquals(Material.DIRT, spot.getType());
        assertTold("Alice", NO_PERMISSION);
        // A fight stays with the island's roles, in the region too.
        assertTrue(blocked(() -> new EntityDamageByEntityEvent(player("Bob"), mob(EntityType.COW, spot), 1)));

        // Without the region the visitor falls back to the island roles and cannot break the dirt.
        run("unregion plot", "break Bob " + at(spot));
        assertEquals(Material.DIRT, spot.getType());
        // With the region back but its plugin disabled, the island roles decide again: the visitor
        // cannot place and the owner can.
        run("break Alice " + at(spot), region, "disable ShadowRegions", "place Bob " + at(spot) + " DIRT");
        assertEquals(Material.AIR, spot.getType());
        run("place Alice " + at(spot) + " DIRT");
        assertEquals(Material.DIRT, spot.getType());
    }

    @Test
    void islandRulesHoldAtTheirDefaultsAndAfterAToggleInTheSkyblockWorldAndNowhereElse() {
        Player alice = islandOwner("Alice");
        Island island = islandOf("Alice");
        Block onIsland = block(alice, 2, 0, 2);
        // A block in the default world, where no island rule should apply.
        Block elsewhere = Bukkit.getWorld("world").getBlockAt(0, 64, 0);
        // Each flag paired with an event it governs; FIRE_SPREAD appears twice, once for ignition
        // by spread and once for burning.
        List<Map.Entry<IslandFlag, Function<Block, Cancellable>>> happenings = List.of(
                Map.entry(IslandFlag.MOB_GRIEFING, b -> new EntityChangeBlockEvent(mob(EntityType.ENDERMAN, b), b)),
                Map.entry(IslandFlag.HOSTILE_SPAWNING, b -> new CreatureSpawnEvent(mob(EntityType.ZOMBIE, b), SpawnReason.NATURAL)),
                Map.entry(IslandFlag.ANIMAL_SPAWNING, b -> new CreatureSpawnEvent(mob(EntityType.COW, b), SpawnReason.NATURAL)),
                Map.entry(IslandFlag.FIRE_SPREAD, b -> new BlockIgniteEvent(b, IgniteCause.SPREAD)),
                Map.entry(IslandFlag.FIRE_SPREAD, b -> new BlockBurnEvent(b)),
                Map.entry(IslandFlag.LEAF_DECAY, b -> new LeavesDecayEvent(b)));
        for (Map.Entry<IslandFlag, Function<Block, Cancellable>> happening : happenings) {
            IslandFlag flag = happening.getKey();
            // At its default value, a flag blocks its event exactly when that default is off.
            assertEquals(!flag.defaultValue(), blocked(() -> happening.getValue().apply(onIsland)), flag + " by default");
            assertFalse(blocked(() -> happening.getValue().apply(elsewhere)), flag + " outside the skyblock world");
            // One toggle flips the verdict; the second toggle restores the default, so the next
            // entry, possibly the same flag, starts from it.
            server.runOnMain(() -> plugin.getIslandRulesService().toggle(island, flag));
            assertEquals(flag.defaultValue(), blocked(() -> happening.getValue().apply(onIsland)), flag + " toggled");
            server.runOnMain(() -> plugin.getIslandRulesService().toggle(island, flag));
        }
        // With natural hostile spawns, fire spread and griefing off, a spawner, a lit fire and a player still pass.
        server.runOnMain(() -> plugin.getIslandRulesService().toggle(island, IslandFlag.HOSTILE_SPAWNING));
        assertFalse(blocked(() -> new CreatureSpawnEvent(mob(EntityType.ZOMBIE, onIsland), SpawnReason.SPAWNER)));
        assertFalse(blocked(() -> new BlockIgniteEvent(onIsland, IgniteCause.FLINT_AND_STEEL)));
        assertFalse(blocked(() -> new EntityChangeBlockEvent(alice, onIsland)));

        // An explosion keeps the island's blocks while TNT_DAMAGE is off, and breaks them in another world.
        Block ground = block(alice, 0, -1, 0);
        Material type = ground.getType();
        server.runOnMain(() -> elsewhere.setType(Material.STONE));
        // Both explosions run through the driver; the island ground stays while the stone placed
        // in the default world is destroyed.
        run("explode skyblock_world " + at(ground), "explode world " + at(elsewhere));
        assertEquals(type, ground.getType());
        assertEquals(Material.AIR, elsewhere.getType());
    }

    @Test
    void pvpIsOffOnAnIslandUntilTheRulesMenuTurnsItOn() {
        Player alice = islandOwner("Alice");
        run("join Bob", "tp Bob skyblock_world " + at(block(alice, 1, 0, 0)));
        Player bob = player("Bob");
        // PVP starts off, so the owner's hit on the visitor is cancelled; slot 13 of the rules
        // menu toggles it.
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
        // 200 forms make it unlikely that a rolled result other than cobblestone never shows; the
        // results must include cobblestone and at least one other type, and stay within the three
        // listed types.
        for (int i = 0; i < 200; i++) formed.add(form(onIsland));
        assertTrue(formed.contains(Material.COBBLESTONE) && formed.size() > 1, formed.toString());
        assertTrue(Set.of(Material.COBBLESTONE, Material.COAL_ORE, Material.IRON_ORE).containsAll(formed), formed.toString());
        Block inTheVoid = block(alice, 2, 0, 125);
        // Off any island the event keeps its plain result, cobblestone every time.
        for (int i = 0; i < 50; i++) assertEquals(Material.COBBLESTONE, form(inTheVoid));
    }

    /** Lava meets water at the block: cobblestone forms unless the event changes it. */
    private Material form(Block block) {
        // The driver's form command fires the event at the block, and then the block is read back.
        run("form skyblock_world " + at(block));
        return block.getType();
    }

    @Test
    void keepInventoryFromTheRulesMenuAndRespawnAtHomeOrTheSpawn() {
        Player alice = islandOwner("Alice");
        Location home = plugin.getIslandManager().getIslandOf(alice.getUniqueId()).getHome();
        // With the default rules, death drops the diamonds.
        run("give Alice DIAMOND 3", "die Alice");
        assertFalse(alice.getInventory().contains(Material.DIAMOND));

        // Slot 20 of the rules menu turns keep inventory on; the experience level set next is kept
        // as well.
        run("Alice /island rules", "click Alice 20", "give Alice DIAMOND 3");
        alice.setLevel(7);
        run("die Alice");
        assertTrue(alice.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 3));
        assertEquals(7, alice.getLevel());

        // The owner respawns at the island home; Bob, who has no island, respawns at the server
        // spawn.
        run("respawn Alice", "join Bob", "respawn Bob");
        assertEquals(home, alice.getLocation());
        assertEquals(plugin.getSpawnLocation(), player("Bob").getLocation());
    }

    @Test
    void aFallBelowTheHubFloorReturnsToTheSpawnAndOnlyStaffBuildInTheHub() {
        Location spawn = plugin.getSpawnLocation();
        assertNotNull(spawn);
        // A teleport to y 90 in the hub keeps the player there.
        run("join Bob", "tp Bob skyblock_world 5 90 -245");
        Player bob = player("Bob");
        assertEquals(90, bob.getLocation().getY());
        // One block below the hub's minimum y sends the player straight back to the spawn
        // location.
        run("tp Bob skyblock_world 5 " + (plugin.getHubRegionService().minY() - 1) + " -245");
        assertEquals(spawn, bob.getLocation());

        // The block under the spawn point is hub floor.
        Block floor = world().getBlockAt(spawn.getBlockX(), spawn.getBlockY() - 1, spawn.getBlockZ());
        String platform = at(floor);
        Material type = floor.getType();
        told("Bob");
        run("break Bob " + platform);
        assertEquals(type, floor.getType());
        assertTold("Bob", NO_PERMISSION);
        // An operator may break it.
        run("join Admin op", "tp Admin skyblock_world 5 101 -245", "break Admin " + platform);
        assertEquals(Material.AIR, floor.getType());
    }
}
