/*
 * Applies island upgrade effects to gameplay events on the island where they happen: per-material
 * block limits, faster crop growth, shorter spawner delays, more XP and more mob drops. Each
 * handler looks up the island at the event's location and asks the upgrade service for a limit or
 * percent. A negative limit, or a percent of zero or less, turns the effect off. Block counts live
 * on the Island object and are persisted on every change; they are checked at HIGH and updated at
 * MONITOR. Delayed block edits go through the plugin's region scheduler, and extraFrom turns a
 * percent into a whole number of extra steps.
 */
package net.lorletix.skyblock.listeners;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.db.SqlIslandRepository;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.UpgradeEffectType;
import net.lorletix.skyblock.upgrades.UpgradeService;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class UpgradeEffectsListener implements Listener {

    private final ShadowSkyBlockPlugin plugin;
    /**
     * Shared by extraFrom for the chance part of the crop and mob-drop boosts.
     */
    private final Random random = new Random();
    // last block-limit warning per player, so the message is sent at most every 2 s
    private final Map<UUID, Long> lastWarning = new ConcurrentHashMap<>();
    // spawners whose delay is already queued to be shortened: each mob of one cycle fires its own event
    private final Set<Block> pendingSpawners = ConcurrentHashMap.newKeySet();

    public UpgradeEffectsListener(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    private Island islandAt(Location location) {
        return plugin.getIslandManager().getIslandAt(location);
    }

    private UpgradeService upgrades() {
        return plugin.getUpgradeService();
    }

    /** Only the owner/members of an island benefit from its upgrades. */
    private static boolean belongs(Island island, Player player) {
        // Only the XP and mob-drop boosts check this; block limits, crops and spawners apply to
        // anyone acting on the island.
        return island.isOwner(player.getUniqueId()) || island.isMember(player.getUniqueId());
    }

    // --- Block limits (per material) -------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Material type = event.getBlockPlaced().getType();
        Island island = islandAt(event.getBlock().getLocation());
        if (island == null) return;
        int limit = upgrades().blockLimit(island, type);
        // A negative limit means this material is not limited on the island, so nothing is checked
        // or counted.
        if (limit < 0) return;

        // Tracked per-material counter on the island.
        int current = island.getBlockCount(type);
        // The check comes before the place: with limit 5 and count 5 the sixth block is cancelled,
        // and a limit of 0 blocks every placement of that material.
        if (current >= limit) {
            event.setCancelled(true);
            warn(event.getPlayer(), type, limit);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlaced(BlockPlaceEvent event) {
        // Counted at MONITOR, once no later handler has cancelled the place; release lowers it.
        Material type = event.getBlockPlaced().getType();
        Island island = islandAt(event.getBlock().getLocation());
        // Only limited materials are counted, using the same filter as onBlockPlace and release.
        if (island != null && upgrades().blockLimit(island, type) >= 0) {
            store(island, type, island.getBlockCount(type) + 1);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        release(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Every block in the explosion's list counts as removed; the list is read at MONITOR,
        // after other handlers have had their turn to change it.
        for (Block block : event.blockList()) release(block);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        for (Block block : event.blockList()) release(block);
    }

    private void release(Block block) {
        // The type is read from the block while it still stands, because break and explode events
        // fire before the block is removed.
        Material type = block.getType();
        Island island = islandAt(block.getLocation());
        if (island == null || upgrades().blockLimit(island, type) < 0) return;
        int current = island.getBlockCount(type);
        // The count is floored at zero, so removing a block while the count is 0 leaves it at 0.
        if (current > 0) store(island, type, current - 1);
    }

    /** Updates the in-memory counter and persists it under the @blocks:<ITEM> setting. */
    private void store(Island island, Material type, int value) {
        island.setBlockCount(type, value);
        plugin.getIslandManager().saveSetting(island, SqlIslandRepository.KEY_BLOCKS + type.name(), String.valueOf(value));
    }

    private void warn(Player player, Material type, int limit) {
        long now = System.currentTimeMillis();
        Long last = lastWarning.get(player.getUniqueId());
        // Sends at most one warning per player in any 2000 ms: a second blocked place 1500 ms
        // after the first is silent, and one at 2500 ms warns again.
        if (last != null && now - last < 2000L) return;
        lastWarning.put(player.getUniqueId(), now);
        // The material is shown lowercased with underscores turned into spaces, so OAK_LOG becomes
        // oak log.
        player.sendMessage(plugin.getMessages().get("upgrades.block-limit-reached")
                .replace("%block%", type.name().toLowerCase(Locale.ROOT).replace('_', ' '))
                .replace("%limit%", String.valueOf(limit)));
    }

    // --- Crop boost: grow ageable crops +extra ages faster ---------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGrow(BlockGrowEvent event) {
        // Only blocks whose new state has an age are boosted.
        if (!(event.getNewState().getBlockData() instanceof Ageable grown)) return;
        Island island = islandAt(event.getBlock().getLocation());
        if (island == null) return;
        int percent = upgrades().percent(island, UpgradeEffectType.CROP_BOOST);
        if (percent <= 0) return;
        // The extra is drawn once per growth event; a crop that this event already brings to its
        // maximum age gets nothing more.
        int extraAges = extraFrom(percent);
        if (extraAges <= 0 || grown.getAge() >= grown.getMaximumAge()) return;

        // Add the extra ages on the block's region scheduler, after the event's own growth.
        Block sourceBlock = event.getBlock();
        // The task runs after the event, so it reads the block's current data instead of the
        // event's new state and checks the age again in case the block changed in between.
        plugin.scheduler().region(sourceBlock.getLocation(), () -> {
            BlockData current = sourceBlock.getBlockData();
            if (current instanceof Ageable crop && crop.getAge() < crop.getMaximumAge()) {
                // Age 3 of max 7 with 2 extra becomes 5; age 6 with 2 extra is capped at 7.
                crop.setAge(Math.min(crop.getMaximumAge(), crop.getAge() + extraAges));
                sourceBlock.setBlockData(crop, true);
            }
        });
    }

    // --- Spawner boost: cut the spawner's delay --------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawnerSpawn(SpawnerSpawnEvent event) {
        CreatureSpawner spawner = event.getSpawner();
        if (spawner == null) return;
        Island island = islandAt(spawner.getLocation());
        if (island == null) return;
        int percent = upgrades().percent(island, UpgradeEffectType.SPAWNER_BOOST);
        if (percent <= 0) return;

        // Shorten the next delay by the boost factor, on the spawner's region scheduler.
        Block spawnerBlock = spawner.getBlock();
        // add returns false when a task is already queued for this block, so a cycle that spawns
        // several mobs shortens the delay only once.
        if (!pendingSpawners.add(spawnerBlock)) return;
        plugin.scheduler().region(spawnerBlock.getLocation(), () -> {
            // The block is removed first so the next spawn cycle can queue a new task.
            pendingSpawners.remove(spawnerBlock);
            BlockState state = spawnerBlock.getState();
            if (state instanceof CreatureSpawner fresh) {
                int currentDelay = fresh.getDelay();
                // A delay of 1 or less has nothing left to shorten.
                if (currentDelay <= 1) return;
                // The delay is divided by 1 + percent/100: delay 200 at 100 percent becomes 100,
                // and at 50 percent becomes round(133.3) = 133, never below 1.
                int newDelay = Math.max(1, (int) Math.round(currentDelay * 100.0 / (100.0 + percent)));
                fresh.setDelay(newDelay);
                // update(true, false) forces the state onto the block without applying physics.
                fresh.update(true, false);
            }
        });
    }

    /** Converts a +percent multiplier into an integer extra, randomizing the remainder. */
    private int extraFrom(int percent) {
        // Whole hundreds give guaranteed extras and the remainder is the chance of one more: 150
        // gives 1, plus one more with a 50 percent chance, while 40 gives 0 or 1.
        int per100 = percent / 100;
        int rest = percent % 100;
        return per100 + (random.nextInt(100) < rest ? 1 : 0);
    }

    // --- XP boost --------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onExp(PlayerExpChangeEvent event) {
        // Only gains are boosted; zero or negative changes pass through.
        if (event.getAmount() <= 0) return;
        Island island = islandAt(event.getPlayer().getLocation());
        if (island == null || !belongs(island, event.getPlayer())) return;
        int percent = upgrades().percent(island, UpgradeEffectType.XP_BOOST);
        if (percent <= 0) return;
        // The bonus is rounded half up: 10 XP at 25 percent adds round(2.5) = 3, for 13.
        event.setAmount(event.getAmount() + (int) Math.round(event.getAmount() * percent / 100.0));
    }

    // --- Mob drop boost --------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) {
        if (event.getEntity() instanceof Player) return; // only mob drops
        Player killer = event.getEntity().getKiller();
        // The death counts only if a player made the kill and there is at least one drop, and that
        // killer must belong to the island where the mob died.
        if (killer == null || event.getDrops().isEmpty()) return;
        Island island = islandAt(event.getEntity().getLocation());
        if (island == null || !belongs(island, killer)) return;
        int percent = upgrades().percent(island, UpgradeEffectType.MOB_DROP_BOOST);
        if (percent <= 0) return;
        // One draw per death, so every eligible drop gets the same number of copies.
        int extra = extraFrom(percent);
        if (extra <= 0) return;

        // Drops that the mob was wearing or carrying are not multiplied; each carried
        // stack excludes one matching drop.
        List<ItemStack> carried = carriedBy(event.getEntity());

        // Copies are gathered apart and added after the loop, because adding to the drop list
        // while iterating over it would break the iteration.
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack drop : event.getDrops()) {
            if (drop == null || drop.getType().isAir()) continue;
            // A zombie holding an iron sword that drops it along with rotten flesh: the sword
            // matches a carried stack and is not copied, but the flesh is.
            if (takeCarried(carried, drop)) continue;
            for (int i = 0; i < extra; i++) {
                copies.add(drop.clone());
            }
        }
        event.getDrops().addAll(copies);
    }

    /** Everything the mob is wearing, holding or keeping in its inventory. */
    private static List<ItemStack> carriedBy(LivingEntity entity) {
        List<ItemStack> carried = new ArrayList<>();
        EntityEquipment equipment = entity.getEquipment();
        if (equipment != null) {
            // Every slot is tried; a slot the mob type lacks throws IllegalArgumentException and
            // is skipped.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                try {
                    ItemStack item = equipment.getItem(slot);
                    if (item != null && !item.getType().isAir()) carried.add(item);
                } catch (IllegalArgumentException ignored) {
                    // some slots don't apply to every mob type
                }
            }
        }
        // Mobs with an inventory can carry items outside the equipment slots.
        if (entity instanceof InventoryHolder holder) {
            for (ItemStack item : holder.getInventory().getContents()) {
                if (item != null && !item.getType().isAir()) carried.add(item);
            }
        }
        return carried;
    }

    /**
     * Removes one carried stack similar to this drop, if any, and reports whether one was
     * found, so each carried stack excludes only a single drop.
     */
    private static boolean takeCarried(List<ItemStack> carried, ItemStack drop) {
        Iterator<ItemStack> it = carried.iterator();
        while (it.hasNext()) {
            // isSimilar compares items without stack size, so a carried stack of 3 still matches a
            // dropped stack of 1.
            if (it.next().isSimilar(drop)) {
                // Removing the match means two identical dropped stacks need two carried stacks
                // before both are excluded.
                it.remove();
                return true;
            }
        }
        return false;
    }
}
