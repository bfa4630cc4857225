/*
 * Turns server gameplay events into progress calls on MissionService.track, each naming an
 * objective type and an amount, and where it matters a material and an item's display name. Most
 * handlers are independent and make a single call per event. trackItem is the shared path for item
 * objectives, so named items can be matched. The exception is onMove: it adds fractional
 * horizontal distance to the per-player sums in distances and forwards only whole blocks. onQuit
 * throws away whatever remainder a player still has.
 */
package net.lorletix.skyblock.missions;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import net.lorletix.skyblock.island.MissionObjectiveType;
import net.lorletix.skyblock.listeners.IslandProtectionListener;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Turns play into mission progress. Every tracking handler runs at MONITOR and skips cancelled
 * events, so only what really happened counts. Bank deposits, upgrade purchases and invites are
 * tracked where they happen.
 */
public class MissionListener implements Listener {

    /** The distance objectives, in the order of the per-player sums. */
    private static final MissionObjectiveType[] DISTANCES = {MissionObjectiveType.WALK_DISTANCE,
            MissionObjectiveType.SWIM_DISTANCE, MissionObjectiveType.ELYTRA_DISTANCE};

    /**
     * Receives every progress call this listener makes; it is passed in, never created here.
     */
    private final MissionService missions;
    // distance moved per player and not tracked yet, in blocks: walking, swimming, gliding
    private final Map<UUID, double[]> distances = new ConcurrentHashMap<>();

    public MissionListener(MissionService missions) {
        this.missions = missions;
    }

    /** Tracks an item by its type and display name, as named mission items are matched. */
    private void trackItem(Player player, MissionObjectiveType type, ItemStack item, int amount) {
        // Without item meta, or with meta but no display name, name stays null, so plain items are
        // tracked by material alone.
        ItemMeta meta = item.getItemMeta();
        String name = meta != null && meta.hasDisplayName() ? meta.getDisplayName() : null;
        missions.track(player, type, item.getType(), name, amount);
    }

    // --- Blocks ----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // BREAK_BLOCK is tracked for every break, crops included, so a fully grown crop counts
        // once towards BREAK_BLOCK and once towards HARVEST_CROP.
        Block block = event.getBlock();
        missions.track(event.getPlayer(), MissionObjectiveType.BREAK_BLOCK, block.getType(), 1);
        // A crop counts as harvested only when fully grown.
        if (block.getBlockData() instanceof Ageable crop && crop.getAge() >= crop.getMaximumAge()) {
            missions.track(event.getPlayer(), MissionObjectiveType.HARVEST_CROP, block.getType(), 1);
        }
    }

    /**
     * Every placement counts towards PLACE_BLOCK, even one that also counts as a planted seed.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block placed = event.getBlockPlaced();
        missions.track(event.getPlayer(), MissionObjectiveType.PLACE_BLOCK, placed.getType(), 1);
        // A placed block that grows is a planted seed, named by the crop as harvests are.
        if (placed.getBlockData() instanceof Ageable) {
            // The material tracked is the placed block's, such as WHEAT, and not that of the seed
            // item held, so that plant and harvest objectives can name the same material.
            missions.track(event.getPlayer(), MissionObjectiveType.PLANT_SEED, placed.getType(), 1);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        // getItemStack is the bucket held after filling, so filling from water tracks
        // WATER_BUCKET.
        missions.track(event.getPlayer(), MissionObjectiveType.FILL_BUCKET, event.getItemStack().getType(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Both bucket objectives name the full bucket, e.g. WATER_BUCKET.
        missions.track(event.getPlayer(), MissionObjectiveType.EMPTY_BUCKET, event.getBucket(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        // Only block inventories: the plugin's menus are inventories too, with no location.
        Location at = event.getInventory().getLocation();
        // Viewers that are not players are skipped as well, because track needs a Player.
        if (at == null || !(event.getPlayer() instanceof Player player)) return;
        // The container is named by the material of the block at the inventory's location, such as
        // CHEST.
        missions.track(player, MissionObjectiveType.OPEN_CONTAINER, at.getBlock().getType(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSleep(PlayerBedEnterEvent event) {
        // The bed's own block material is tracked, so a mission can ask for a particular colour of
        // bed.
        missions.track(event.getPlayer(), MissionObjectiveType.SLEEP_IN_BED, event.getBed().getType(), 1);
    }

    // --- Items -----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        // Casting, biting, reeling in and failing all fail the state check, and catches that are
        // not item entities are ignored too.
        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH || !(event.getCaught() instanceof Item caught)) return;
        // The amount is the size of the caught stack, not 1.
        trackItem(event.getPlayer(), MissionObjectiveType.FISH_CATCH, caught.getItemStack(), caught.getItemStack().getAmount());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        // getCurrentItem is the stack in the clicked slot, which is the crafting result here; when
        // it is null nothing is tracked.
        ItemStack result = event.getCurrentItem();
        if (!(event.getWhoClicked() instanceof Player player) || result == null) return;
        // Counts the result stack's size, e.g. 4 for a recipe that yields four items.
        trackItem(player, MissionObjectiveType.CRAFT_ITEM, result, result.getAmount());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSmelt(FurnaceExtractEvent event) {
        // The furnace event supplies the material and count directly, so no display name is passed
        // on.
        missions.track(event.getPlayer(), MissionObjectiveType.SMELT_ITEM, event.getItemType(), event.getItemAmount());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEnchant(EnchantItemEvent event) {
        // One count per enchantment, whatever the number of levels spent.
        trackItem(event.getEnchanter(), MissionObjectiveType.ENCHANT_ITEM, event.getItem(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        // Potions and milk are drunk, not eaten.
        if (!event.getItem().getType().isEdible()) return;
        trackItem(event.getPlayer(), MissionObjectiveType.EAT_FOOD, event.getItem(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        // Mobs and other entities that pick items up are ignored.
        if (!(event.getEntity() instanceof Player player)) return;
        ItemStack item = event.getItem().getItemStack();
        // CUSTOM_ITEM_OBTAIN goes through trackItem, so a named item matches by display name; the
        // whole stack size is counted.
        trackItem(player, MissionObjectiveType.CUSTOM_ITEM_OBTAIN, item, item.getAmount());
    }

    // --- Animals and mobs ------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTame(EntityTameEvent event) {
        // The owner is whoever tamed the animal and need not be a player; only players progress.
        if (event.getOwner() instanceof Player player) missions.track(player, MissionObjectiveType.TAME_ANIMAL, 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreed(EntityBreedEvent event) {
        // A breeding without a player breeder, for example one started by an entity, counts for no
        // one.
        if (event.getBreeder() instanceof Player player) missions.track(player, MissionObjectiveType.BREED_ANIMAL, 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShear(PlayerShearEntityEvent event) {
        // Shearing any other shearable entity does not count.
        if (event.getEntity() instanceof Sheep) missions.track(event.getPlayer(), MissionObjectiveType.SHEAR_SHEEP, 1);
    }

    /**
     * EntityMountEvent's entity is the rider, so only players mounting something progress.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRide(EntityMountEvent event) {
        if (event.getEntity() instanceof Player player) missions.track(player, MissionObjectiveType.RIDE_ENTITY, 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        // Player deaths are onPlayerDeath's.
        if (event.getEntity() instanceof Player) return;
        // getKiller is null unless a player made the kill, so environmental and mob kills count
        // for no one.
        Player killer = event.getEntity().getKiller();
        if (killer != null) missions.track(killer, MissionObjectiveType.KILL_MOB, 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Every player death counts towards DIE, whatever the cause.
        Player dead = event.getEntity();
        missions.track(dead, MissionObjectiveType.DIE, 1);
        // The dead player's killer, if there is one, also gets KILL_PLAYER for the same event.
        Player killer = dead.getKiller();
        if (killer != null) missions.track(killer, MissionObjectiveType.KILL_PLAYER, 1);
    }

    // --- Combat ----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDealDamage(EntityDamageByEntityEvent event) {
        // IslandProtectionListener.attacker maps the damager to a Player, or to null when no
        // player is behind the hit.
        Player attacker = IslandProtectionListener.attacker(event.getDamager());
        // Final damage is rounded to whole points: 0.4 becomes 0 and is dropped, while 2.5 becomes
        // 3.
        int amount = (int) Math.round(event.getFinalDamage());
        if (attacker != null && amount > 0) missions.track(attacker, MissionObjectiveType.DEAL_DAMAGE, amount);
    }

    /** Every damage a player takes, hits included: Bukkit hands EntityDamageByEntityEvent to this handler too. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTakeDamage(EntityDamageEvent event) {
        // A player hitting another player therefore counts DEAL_DAMAGE for the attacker and
        // TAKE_DAMAGE for the victim, each with the same rounded amount.
        int amount = (int) Math.round(event.getFinalDamage());
        if (event.getEntity() instanceof Player player && amount > 0) {
            missions.track(player, MissionObjectiveType.TAKE_DAMAGE, amount);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent event) {
        // Projectiles that are not arrows are ignored, as are shooters that are not players.
        if (!(event.getEntity() instanceof Player player) || !(event.getProjectile() instanceof AbstractArrow)) return;
        // The launcher's material is tracked, so a mission can tell BOW from CROSSBOW.
        missions.track(player, MissionObjectiveType.SHOOT_ARROW, event.getBow().getType(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onArrowHit(ProjectileHitEvent event) {
        // Only arrows shot by players count, whatever they hit.
        if (!(event.getEntity() instanceof AbstractArrow arrow) || !(arrow.getShooter() instanceof Player player)) return;
        // The block hit names the target, e.g. TARGET; an entity hit has no material.
        Block hit = event.getHitBlock();
        // A null material reaches track when the arrow hit an entity.
        missions.track(player, MissionObjectiveType.HIT_ARROW_TARGET, hit != null ? hit.getType() : null, 1);
    }

    // --- Movement and experience -----------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJump(PlayerJumpEvent event) {
        // One count per jump.
        missions.track(event.getPlayer(), MissionObjectiveType.JUMP, 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Flying and riding are left out, so the three sums hold only the player's own travel.
        if (player.isFlying() || player.isInsideVehicle()) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        // Only X and Z count, so falling straight down or turning the head gives 0 and returns at
        // the next check.
        double moved = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        if (moved <= 0) return;
        // Indexes DISTANCES: gliding wins over water, and anything else counts as walking.
        int kind = player.isGliding() ? 2 : player.isInWater() ? 1 : 0;
        // Summed per player and tracked in whole blocks, not on every move.
        double[] sums = distances.computeIfAbsent(player.getUniqueId(), id -> new double[DISTANCES.length]);
        // Example: four walking moves of 0.3 raise the sum to 1.2, which casts to 1 block; 1 is
        // tracked and 0.2 is kept for later moves.
        sums[kind] += moved;
        int blocks = (int) sums[kind];
        if (blocks < 1) return;
        sums[kind] -= blocks;
        missions.track(player, DISTANCES[kind], blocks);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExp(PlayerExpChangeEvent event) {
        // Lost or zero experience never counts.
        if (event.getAmount() > 0) missions.track(event.getPlayer(), MissionObjectiveType.GAIN_EXPERIENCE, event.getAmount());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLevel(PlayerLevelChangeEvent event) {
        // Going from level 5 to 8 tracks 3; losing levels, for example on death, gives a negative
        // difference and is ignored.
        int gained = event.getNewLevel() - event.getOldLevel();
        if (gained > 0) missions.track(event.getPlayer(), MissionObjectiveType.LEVEL_UP, gained);
    }

    /**
     * Not MONITOR and not ignoring cancelled events, because quitting is not progress; dropping
     * the entry frees the map, and any distance under one block is lost.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A player who returns starts from fresh zero sums, created by computeIfAbsent in onMove.
        distances.remove(event.getPlayer().getUniqueId());
    }
}
