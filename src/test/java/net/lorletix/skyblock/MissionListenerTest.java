/*
 * Drives mission progress through game events on a running server. Before each test, a
 * MissionListener is registered on the plug-in's MissionService and Alice's island is created.
 * Each test then acts through driver lines or directly fired events and reads the stored progress
 * by mission key on the main thread. The broad objective test first rewrites missions.yml and
 * reloads it through an admin command, so later lookups resolve the keys it generated.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;

import net.lorletix.skyblock.missions.MissionListener;
import net.lorletix.skyblock.missions.MissionProgress;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.projectiles.ProjectileSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;
import standin.VaultPlugin;

/**
 * The Free edition does not register MissionListener, so these tests begin behind the licence check:
 * they register one on the started plug-in's MissionService, as onEnable does when Missions is granted.
 */
class MissionListenerTest extends PluginTest {

    /**
     * Set before each test; at() reads her position and the Arrow class returns her as its
     * shooter.
     */
    private Player alice;

    @BeforeEach
    void registerMissionListener() {
        // Registered before Alice's island exists, so her create and every later action already
        // pass through the listener.
        server.runOnMain(() -> Bukkit.getPluginManager().registerEvents(new MissionListener(plugin.getMissionService()), plugin));
        alice = islandOwner("Alice");
    }

    private MissionProgress progress(Player player, String mission) {
        // The mission is looked up by its key in the loaded configuration, so the objective test's
        // keys are the type names it writes into missions.yml.
        return onMain(() -> plugin.getMissionService().getProgress(player, plugin.getConfigManager().getMissions().get(mission)));
    }

    /**
     * Builds an "x y z" string offset from Alice's block position, for driver lines and block().
     * For example, Alice at block 10 64 -3 with at(2, 0, 2) gives "12 64 -1".
     */
    private String at(int dx, int dy, int dz) {
        Location l = alice.getLocation();
        return (l.getBlockX() + dx) + " " + (l.getBlockY() + dy) + " " + (l.getBlockZ() + dz);
    }

    @Test
    void placedAndBrokenBlocksCountForTheirMaterialAndOnlyWhenTheyHappen() {
        // Two places and two breaks: block-placer counts both materials and cobble-miner only the
        // cobblestone break, hence 2 and 1.
        run("place Alice " + at(2, 0, 2) + " COBBLESTONE", "place Alice " + at(3, 0, 2) + " DIRT",
                "break Alice " + at(2, 0, 2), "break Alice " + at(3, 0, 2));
        assertEquals(2, progress(alice, "block-placer").progress());
        assertEquals(1, progress(alice, "cobble-miner").progress());
        // A break the island's protection cancels is not counted.
        run("place Alice " + at(2, 0, 2) + " COBBLESTONE", "join Bob", "tp Bob skyblock_world " + at(0, 0, 0),
                "break Bob " + at(2, 0, 2));
        assertEquals(0, progress(player("Bob"), "cobble-miner").progress());
    }

    @Test
    void killedMobsCountForTheirKillerAndTheNextLevelPaysItsReward() {
        // The balance is read before the kills so the reward can be checked as a difference of 50.
        VaultPlugin vault = (VaultPlugin) Bukkit.getPluginManager().getPlugin("Vault");
        double before = vault.getBalance(alice);
        // Four kills credited to Alice, then one with no killer, which must add nothing to her
        // count.
        for (int i = 0; i < 4; i++) kill(alice);
        kill(null);
        MissionProgress hunter = progress(alice, "mob-hunter");
        assertEquals(1, hunter.level());
        assertEquals(1, hunter.progress());
        assertEquals(before + 50, vault.getBalance(alice), 0.001);
        assertTold("Alice", "Mission Mob hunter reached level 1/2.");
    }

    private void kill(Player killer) {
        server.runOnMain(() -> {
            // Spawning and the death event both run on the main thread; the drops list is empty.
            LivingEntity zombie = (LivingEntity) world().spawnEntity(alice.getLocation(), EntityType.ZOMBIE);
            zombie.setKiller(killer);
            Bukkit.getPluginManager().callEvent(new EntityDeathEvent(zombie, new ArrayList<>()));
        });
        // Runs what the handler scheduled before progress is read.
        server.tickUntilIdle();
    }

    @Test
    void walkedDistanceIsSummedAndTrackedInWholeBlocks() {
        Location start = alice.getLocation();
        // Each step moves 0.4 further, so the totals are 0.4, 0.8 and 1.2: only the third crosses
        // a whole block, and progress reads 0, 0, then 1.
        for (int i = 1; i <= 3; i++) {
            run("tp Alice skyblock_world " + (start.getX() + 0.4 * i) + " " + start.getY() + " " + start.getZ());
            assertEquals(i < 3 ? 0 : 1, progress(alice, "wanderer").progress());
        }
        // From 1.2 to 4.1 is 2.9 more, so whole blocks tracked go from 1 to 4.
        run("tp Alice skyblock_world " + (start.getX() + 4.1) + " " + start.getY() + " " + start.getZ());
        // The 0.2 left over joins the next 2.9.
        assertEquals(4, progress(alice, "wanderer").progress());
        // Flying is not walking.
        alice.setFlying(true);
        run("tp Alice skyblock_world " + (start.getX() + 10) + " " + start.getY() + " " + start.getZ());
        assertEquals(4, progress(alice, "wanderer").progress());
    }

    /** Every other objective type, from its event as play fires it: its own amount, material or item name, and no more. */
    @Test
    void eachObjectiveCountsItsOwnEventForTheMaterialOrItemNameItNames() throws Exception {
        // Alice's expected progress, then the objective's type, material and item name.
        String[] objectives = {"2 PLANT_SEED WHEAT", "1 HARVEST_CROP WHEAT", "2 FISH_CATCH COD", "1 CRAFT_ITEM BREAD",
                "5 SMELT_ITEM IRON_INGOT", "1 ENCHANT_ITEM DIAMOND_SWORD", "1 TAME_ANIMAL", "1 BREED_ANIMAL", "1 SHEAR_SHEEP",
                "1 FILL_BUCKET WATER_BUCKET", "1 EMPTY_BUCKET WATER_BUCKET", "1 EAT_FOOD", "0 KILL_MOB", "1 KILL_PLAYER",
                "0 DIE", "1 DEAL_DAMAGE", "3 TAKE_DAMAGE", "1 JUMP", "7 GAIN_EXPERIENCE", "3 LEVEL_UP", "1 SHOOT_ARROW BOW",
                "1 HIT_ARROW_TARGET TARGET", "1 OPEN_CONTAINER", "1 RIDE_ENTITY", "1 SLEEP_IN_BED RED_BED",
                "2 CUSTOM_ITEM_OBTAIN DIAMOND &bGem", "2 SWIM_DISTANCE"};
        // One mission per objective, keyed by its type, each with amount 1000, well above every
        // count expected below. A material or custom-name is added only when the entry lists one.
        StringBuilder yaml = new StringBuilder("missions:\n");
        for (String objective : objectives) {
            String[] w = objective.split(" ");
            // For example, "2 FISH_CATCH COD" gives FISH_CATCH: {objective: {type: FISH_CATCH,
            // amount: 1000, material: COD}}. The custom name is single-quoted because a bare &
            // starts a YAML anchor.
            yaml.append("  ").append(w[1]).append(": {objective: {type: ").append(w[1]).append(", amount: 1000")
                    .append(w.length > 2 ? ", material: " + w[2] : "").append(w.length > 3 ? ", custom-name: '" + w[3] + "'" : "").append("}}\n");
        }
        Files.writeString(dataFolder().toPath().resolve("missions.yml"), yaml);
        // An opped admin reloads the configuration so the rewritten missions.yml takes effect; Bob
        // joins to be killed and to die later.
        run("join Admin op", "Admin /island admin reload", "join Bob");
        Player bob = player("Bob");
        Location here = alice.getLocation();
        String crop = at(2, 0, 2);
        // An unripe crop broken is no harvest; a ripe one is.
        run("place Alice " + crop + " WHEAT", "break Alice " + crop, "place Alice " + crop + " WHEAT");
        // Seven grow steps take the replanted wheat to its ripe age of 7 before the break that
        // counts.
        for (int age = 0; age < 7; age++) run("grow skyblock_world " + crop);
        run("break Alice " + crop);
        // Only the CAUGHT_FISH state counts, by the stack amount: the stack of 2 gives 2, and the
        // FISHING event below adds nothing.
        fire(new PlayerFishEvent(alice, new Item(here, new ItemStack(Material.COD, 2)), PlayerFishEvent.State.CAUGHT_FISH));
        fire(new PlayerFishEvent(alice, new Item(here, new ItemStack(Material.COD)), PlayerFishEvent.State.FISHING));
        fire(new CraftItemEvent(alice, new ItemStack(Material.BREAD)));
        // The furnace extraction counts its amount of 5.
        fire(new FurnaceExtractEvent(alice, here.getBlock(), Material.IRON_INGOT, 5));
        fire(new EnchantItemEvent(alice, new ItemStack(Material.DIAMOND_SWORD)));
        LivingEntity cow = (LivingEntity) spawn(EntityType.COW);
        fire(new EntityTameEvent((LivingEntity) spawn(EntityType.WOLF), alice));
        fire(new EntityBreedEvent(cow, cow, cow, alice));
        // Shearing the sheep counts; shearing the cow does not, so SHEAR_SHEEP stays at 1.
        fire(new PlayerShearEntityEvent(alice, spawn(EntityType.SHEEP)));
        fire(new PlayerShearEntityEvent(alice, cow));
        Block block = block(at(-2, 0, 2), Material.AIR);
        fire(new PlayerBucketFillEvent(alice, block, Material.BUCKET, new ItemStack(Material.WATER_BUCKET)));
        // The cancelled fill adds nothing, keeping FILL_BUCKET at 1.
        PlayerBucketFillEvent cancelled = new PlayerBucketFillEvent(alice, block, Material.BUCKET, new ItemStack(Material.WATER_BUCKET));
        cancelled.setCancelled(true);
        fire(cancelled);
        fire(new PlayerBucketEmptyEvent(alice, block, Material.WATER_BUCKET, new ItemStack(Material.BUCKET)));
        // Milk is drunk, not eaten.
        fire(new PlayerItemConsumeEvent(alice, new ItemStack(Material.COOKED_BEEF)));
        fire(new PlayerItemConsumeEvent(alice, new ItemStack(Material.MILK_BUCKET)));
        // A player's death counts for them and their killer, not as a mob kill.
        bob.setKiller(alice);
        // Bob's death counts DIE for Bob and KILL_PLAYER for Alice, but leaves her KILL_MOB and
        // DIE at 0. The zombie attack is her one DEAL_DAMAGE.
        run("die Bob", "attack Alice zombie");
        // One damage event of 2.6 is expected to count as a whole 3.
        fire(new EntityDamageEvent(alice, 2.6));
        fire(new PlayerJumpEvent(alice));
        // Seven experience points count 7. The level change from 2 to 5 counts its 3 levels
        // gained, and the drop from 5 to 0 counts none.
        run("xp Alice 7");
        fire(new PlayerLevelChangeEvent(alice, 2, 5));
        fire(new PlayerLevelChangeEvent(alice, 5, 0));
        // The same arrow goes into the shoot and the hit events, so the hit on the TARGET block is
        // tied to Alice through getShooter().
        Entity arrow = onMain(() -> new Arrow(here));
        fire(new EntityShootBowEvent(alice, new ItemStack(Material.BOW), arrow));
        fire(new ProjectileHitEvent(arrow, block(at(-2, 0, 3), Material.TARGET)));
        // A chest counts as a container opened; the plug-in's own menu does not.
        run("place Alice " + at(0, 0, 3) + " CHEST", "use Alice " + at(0, 0, 3), "Alice /island panel");
        fire(new EntityMountEvent(alice));
        fire(new PlayerBedEnterEvent(alice, block(at(-3, 0, 3), Material.RED_BED)));
        // Only this stack carries the display name matching the mission's '&bGem', so it counts
        // its amount of 2. The plain stack of 5 diamonds adds nothing.
        ItemStack gem = new ItemStack(Material.DIAMOND, 2);
        ItemMeta meta = gem.getItemMeta();
        meta.setDisplayName("\u00a7bGem");
        gem.setItemMeta(meta);
        fire(new EntityPickupItemEvent(alice, new Item(here, gem)));
        fire(new EntityPickupItemEvent(alice, new Item(here, new ItemStack(Material.DIAMOND, 5))));
        // Moving from water is swimming.
        block(at(0, 0, 0), Material.WATER);
        // Alice moves 2 blocks starting from a water block, which counts 2 swum.
        run("tp Alice skyblock_world " + (here.getX() + 2) + " " + here.getY() + " " + here.getZ());
        // Each objective's progress is checked against the leading number of its entry, with the
        // type as the failure message.
        for (String objective : objectives) {
            String[] w = objective.split(" ");
            assertEquals(Integer.parseInt(w[0]), progress(alice, w[1]).progress(), w[1]);
        }
        assertEquals(1, progress(bob, "DIE").progress());
        // No handler failed on the way, e.g. on the menu, which has no location.
        assertTrue(server.errors.isEmpty(), server.errors.toString());
    }

    private Entity spawn(EntityType type) {
        return onMain(() -> world().spawnEntity(alice.getLocation(), type));
    }

    /**
     * Parses an at() string, then sets the block's type on the main thread and returns the block
     * for events that need one.
     */
    private Block block(String at, Material type) {
        String[] xyz = at.split(" ");
        return onMain(() -> {
            Block block = world().getBlockAt(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
            block.setType(type);
            return block;
        });
    }

    /** An arrow Alice shot; the stand-in server spawns none. */
    private class Arrow extends Entity implements AbstractArrow {
        Arrow(Location at) {
            super(EntityType.ARROW, at);
        }

        @Override
        public ProjectileSource getShooter() {
            // Credits any hit from this arrow to the test's Alice.
            return alice;
        }
    }
}
