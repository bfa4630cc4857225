/*
 * Drives the plugin's event handlers with scripted player actions and directly fired events, then
 * checks islands, the database and players. spot builds an "x y z" string five blocks above an
 * island's centre, which block parses back into a Block in the main world. useUpgrades replaces
 * upgrades.yml and restarts, so every test using it starts from fresh configuration. It then puts
 * each defined upgrade at level 1 on the first island, if one exists. Block changes and event
 * calls that must run on the server thread go through runOnMain or onMain.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.lorletix.skyblock.db.SqlPlayerPerkRepository;
import net.lorletix.skyblock.economy.EconomySource;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandFlag;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.DisplaySlot;
import org.junit.jupiter.api.Test;

/** The jobs that the host's events drive: join and quit, block points and limits, boosts, portals, void falls, economy detection. */
class EventJobsTest extends PluginTest {

    /**
     * Looks up the island through the offline player's UUID, so it still works after the player
     * quits.
     */
    private Island island(String name) {
        return plugin.getIslandManager().getIslandOf(Bukkit.getOfflinePlayer(name).getUniqueId());
    }

    /** A spot in the air of the player's island, dx blocks east of its centre. */
    private String spot(String name, int dx) {
        // The spot is 5 blocks above the centre's block Y, in the air, so places there do not
        // clash with the island's own blocks.
        Location center = island(name).getCenter();
        return (center.getBlockX() + dx) + " " + (center.getBlockY() + 5) + " " + center.getBlockZ();
    }

    @Test
    void joinRecordsThePlayerShowsTheSidebarAndReappliesActivePerks() throws Exception {
        // Twenty ticks give the sidebar time to be set up after the join.
        Player alice = islandOwner("Alice");
        server.waitTicks(20);
        assertNotNull(alice.getScoreboard().getObjective(DisplaySlot.SIDEBAR));
        // Exactly one row in the players table for Alice's UUID shows the join was recorded, and
        // only once.
        try (Connection connection = plugin.getDatabase().getConnection();
             PreparedStatement query = connection.prepareStatement(
                     "SELECT COUNT(*) FROM " + plugin.getDatabase().playersTable + " WHERE uuid = ?")) {
            query.setString(1, alice.getUniqueId().toString());
            ResultSet rows = query.executeQuery();
            rows.next();
            assertEquals(1, rows.getInt(1));
        }
        // A perk bought on the Premium path is a row with its expiry; the next join applies it again.
        new SqlPlayerPerkRepository(plugin.getDatabase(), plugin).grant(alice.getUniqueId(), "speed", Instant.now().getEpochSecond() + 600);
        run("quit Alice", "join Alice");
        assertNotNull(alice.getPotionEffect(PotionEffectType.SPEED));
    }

    @Test
    void quitDropsTheChatToggleAndAnIslandPlayerJoiningOutsideTheIslandWorldsIsTakenHome() {
        islandOwner("Alice");
        // Carol is not on Alice's island, so seeing "<Alice> hello all" in her chat proves the
        // island chat toggle was dropped when Alice quit.
        run("Alice /island chat", "tp Alice world 0 64 0", "quit Alice", "join Alice", "join Carol", "chat Alice hello all");
        assertTold("Carol", "<Alice> hello all");
        // Alice rejoined in the plain world at 0 64 0, outside the island worlds, and still ends
        // up on her island.
        assertOnIsland("Alice");
    }

    @Test
    void levelPointsFollowPlacedAndBrokenBlocksOfValue() {
        islandOwner("Alice");
        long before = island("Alice").getPoints();
        // The two placements add 10 together; breaking only the iron block brings the points back
        // to where they started, so the dirt is worth nothing.
        run("place Alice " + spot("Alice", 3) + " IRON_BLOCK", "place Alice " + spot("Alice", 4) + " DIRT");
        assertEquals(before + 10, island("Alice").getPoints());
        run("break Alice " + spot("Alice", 3));
        assertEquals(before, island("Alice").getPoints());
    }

    @Test
    void blockLimitsStopPlacementsAndAreReleasedByBreaksAndExplosions() throws Exception {
        // The limit is 2 hoppers; useUpgrades runs before the island exists, so no upgrade level
        // is applied.
        useUpgrades("hoppers: {type: BLOCK_LIMIT, materials: [HOPPER], base-limit: 2, levels: {1: {amount: 2}}}");
        islandOwner("Alice");
        run("place Alice " + spot("Alice", 3) + " HOPPER", "place Alice " + spot("Alice", 4) + " HOPPER");
        told("Alice");
        run("place Alice " + spot("Alice", 5) + " HOPPER");
        // The third hopper is refused, and the spot is left as AIR.
        assertTold("Alice", "cannot hold more hopper (limit 2)");
        assertEquals(Material.AIR, block(spot("Alice", 5)).getType());
        // Breaking a hopper frees a slot, so the same third placement now succeeds.
        run("break Alice " + spot("Alice", 3), "place Alice " + spot("Alice", 5) + " HOPPER");
        assertEquals(Material.HOPPER, block(spot("Alice", 5)).getType());
        // An explosion where the island's TNT_DAMAGE rule is off leaves the block, and the count stays.
        fire(new EntityExplodeEvent(null, new ArrayList<>(List.of(block(spot("Alice", 4))))));
        assertEquals(2, island("Alice").getBlockCount(Material.HOPPER));
        // Turning TNT_DAMAGE on lets the same explosion remove the hopper, which lowers the count
        // to 1.
        server.runOnMain(() -> plugin.getIslandRulesService().toggle(island("Alice"), IslandFlag.TNT_DAMAGE));
        fire(new EntityExplodeEvent(null, new ArrayList<>(List.of(block(spot("Alice", 4))))));
        assertEquals(1, island("Alice").getBlockCount(Material.HOPPER));
        // A place that a later handler cancels is not counted.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.HIGHEST)
            void refuse(BlockPlaceEvent event) {
                event.setCancelled(true);
            }
        }, plugin);
        // The refusing listener runs at HIGHEST, so the count is only changed for placements that
        // survive every earlier handler.
        run("place Alice " + spot("Alice", 6) + " HOPPER");
        assertEquals(1, island("Alice").getBlockCount(Material.HOPPER));
        restart();
        assertEquals(1, island("Alice").getBlockCount(Material.HOPPER), "the count is kept in the island's settings");
    }

    @Test
    void upgradeBoostsMultiplyDropsGrowCropsShortenSpawnersAndRaiseTheXpOfMembers() throws Exception {
        islandOwner("Alice");
        useUpgrades("drops: {type: MOB_DROP_BOOST, levels: {1: {amount: 100}}}");
        run("join Alice");
        // The zombie is spawned on the main thread at a spot on Alice's island, so the drop boost
        // applies to it.
        LivingEntity zombie = onMain(() -> (LivingEntity) world().spawnEntity(block(spot("Alice", 4)).getLocation(), EntityType.ZOMBIE));
        zombie.setKiller(player("Alice"));
        zombie.getEquipment().setItem(EquipmentSlot.HAND, new ItemStack(Material.IRON_SWORD));
        List<ItemStack> drops = new ArrayList<>(List.of(new ItemStack(Material.ROTTEN_FLESH, 2), new ItemStack(Material.IRON_SWORD)));
        fire(new EntityDeathEvent(zombie, drops));
        // The 2 rotten flesh are added a second time at the end, but the sword the zombie carries
        // is not.
        assertEquals(List.of(Material.ROTTEN_FLESH, Material.IRON_SWORD, Material.ROTTEN_FLESH),
                drops.stream().map(ItemStack::getType).toList(), "the carried sword is not doubled");

        // The second useUpgrades restart drops the drop boost and sets crop, spawner and
        // experience boosts at level 1 on Alice's island.
        useUpgrades("crops: {type: CROP_BOOST, levels: {1: {amount: 200}}}", "spawners: {type: SPAWNER_BOOST, levels: {1: {amount: 100}}}",
                "xp: {type: XP_BOOST, levels: {1: {amount: 50}}}");
        // Bob joins and stands on Alice's island as a visitor, not a member.
        run("join Alice", "join Bob", "tp Bob skyblock_world " + spot("Alice", 0));
        Block crop = block(spot("Alice", 3));
        Block spawner = block(spot("Alice", 4));
        server.runOnMain(() -> {
            crop.setType(Material.WHEAT);
            spawner.setType(Material.SPAWNER);
        });
        fire(new BlockGrowEvent(crop, crop.getState()));
        // A single grow event moves the wheat from age 0 to age 2.
        assertEquals(2, ((Ageable) crop.getBlockData()).getAge(), "200% adds two ages");
        // A cycle that spawns two mobs fires two events, and the delay is shortened once.
        server.runOnMain(() -> {
            // Both spawn events come from the same spawner in one cycle.
            Bukkit.getPluginManager().callEvent(new SpawnerSpawnEvent(zombie, (CreatureSpawner) spawner.getState()));
            Bukkit.getPluginManager().callEvent(new SpawnerSpawnEvent(zombie, (CreatureSpawner) spawner.getState()));
        });
        server.tickUntilIdle();
        assertEquals(10, ((CreatureSpawner) spawner.getState()).getDelay(), "100% halves the delay of 20");
        // The member gets 10 plus 50%, which is 15.
        assertEquals(15, fire(new PlayerExpChangeEvent(player("Alice"), 10)).getAmount());
        assertEquals(10, fire(new PlayerExpChangeEvent(player("Bob"), 10)).getAmount(), "a visitor gets no boost");
    }

    @Test
    void skyblockPortalsArePremiumAndPrivateWorldPortalsLeadHome() {
        islandOwner("Alice");
        Location home = player("Alice").getLocation();
        // In the Free edition the Nether portal is refused, and Alice stays where she was.
        run("portal Alice nether");
        assertTold("Alice", "The Premium edition is needed for a private Nether and End.");
        assertEquals(home, player("Alice").getLocation());
        // The private Nether is left from an earlier Premium time: its portals lead back home.
        server.runOnMain(() -> Bukkit.createWorld(new WorldCreator("skyblock_world_nether")));
        // Portals in the existing private Nether send Alice to her island rather than being
        // refused.
        run("tp Alice skyblock_world_nether 0 64 0", "portal Alice nether");
        assertOnIsland("Alice");
    }

    @Test
    void aFallBelowTheCatchHeightIsBroughtHomeOrToTheSpawn() {
        islandOwner("Alice");
        run("join Bob");
        Location center = island("Alice").getCenter();
        // Alice first stands on her island, then goes to Y 39, 30 blocks east of the centre; the
        // catch returns her home above Y 40.
        run("tp Alice skyblock_world " + spot("Alice", 5), "tp Alice skyblock_world " + (center.getBlockX() + 30) + " 39 0");
        assertOnIsland("Alice");
        assertTrue(player("Alice").getLocation().getY() > 40);
        // Bob has no island, so his fall below the catch height takes him to the plugin's spawn.
        run("tp Bob skyblock_world 600 30 0");
        assertEquals(plugin.getSpawnLocation(), player("Bob").getLocation());
    }

    @Test
    void theEconomyIsFoundAgainWhenVaultComesAndGoes() {
        Plugin vault = Bukkit.getPluginManager().getPlugin("Vault");
        // With Vault disabled no economy source is found; enabling it again is picked up without a
        // restart.
        server.disablePlugin(vault);
        assertEquals(EconomySource.NONE, plugin.getEconomyService().source());
        server.enablePlugin(vault);
        assertEquals(EconomySource.VAULT, plugin.getEconomyService().source());
        // The balance of 250 is then visible through the plugin's economy service.
        run("join Alice", "money Alice 250");
        assertTrue(plugin.getEconomyService().has(player("Alice"), 250));
    }

    private void assertOnIsland(String name) {
        // The world check comes first, because isInside only looks at the location.
        assertEquals(world(), player(name).getWorld());
        assertTrue(island(name).isInside(player(name).getLocation()), player(name).getLocation().toString());
    }

    private Block block(String spot) {
        // Expects exactly the "x y z" integers that spot produces.
        String[] xyz = spot.split(" ");
        return world().getBlockAt(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
    }

    /** The test's own upgrades (the Free edition keeps the first three), at level 1 on the island once it is there. */
    private void useUpgrades(String... lines) throws Exception {
        // Each argument becomes one entry under upgrades:, indented by two spaces.
        Files.writeString(dataFolder().toPath().resolve("upgrades.yml"), "upgrades:\n  " + String.join("\n  ", lines) + "\n");
        restart();
        // Without the default radius upgrade, the new file is shown to have replaced the defaults
        // rather than being merged with them.
        assertNull(plugin.getConfigManager().getUpgrade("radius"));
        Island island = plugin.getIslandManager().getAllIslands().stream().findFirst().orElse(null);
        // The island is null when no island exists yet, and then no levels are set.
        if (island != null) {
            // toList forces the lazy stream to run, so setLevelDirectly is really called for each
            // upgrade on the main thread.
            onMain(() -> plugin.getConfigManager().getUpgrades().values().stream()
                    .map(def -> plugin.getUpgradeService().setLevelDirectly(island, def, 1)).toList());
        }
    }
}
