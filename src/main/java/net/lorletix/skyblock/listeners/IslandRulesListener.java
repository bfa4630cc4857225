package net.lorletix.skyblock.listeners;

import java.util.List;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.island.IslandFlag;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * Applies the island flags in the skyblock world: mob griefing, natural spawns, PvP, fire spread,
 * explosion damage and leaf decay. Keep-inventory is DeathRespawnListener's. Other worlds are left
 * alone.
 */
public class IslandRulesListener implements Listener {

    private final ShadowSkyBlockPlugin plugin;

    public IslandRulesListener(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    /** Whether the flag lets it happen at the location; outside the skyblock world it always does. */
    private boolean allows(Location location, IslandFlag flag) {
        if (location.getWorld() == null || !location.getWorld().getName().equals(plugin.getSkyblockWorldName())) return true;
        return plugin.getIslandRulesService().isEnabledAt(location, flag);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMobChangeBlock(EntityChangeBlockEvent event) {
        // Players and falling sand or gravel are not mobs.
        Entity entity = event.getEntity();
        if (!(entity instanceof LivingEntity) || entity instanceof Player) return;
        if (!allows(event.getBlock().getLocation(), IslandFlag.MOB_GRIEFING)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        // Spawners, breeding and eggs are not natural spawns and always go through.
        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL) return;
        Entity entity = event.getEntity();
        IslandFlag flag = entity instanceof Monster ? IslandFlag.HOSTILE_SPAWNING
                : entity instanceof Animals ? IslandFlag.ANIMAL_SPAWNING : null;
        if (flag != null && !allows(entity.getLocation(), flag)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPvp(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player) || IslandProtectionListener.attacker(event.getDamager()) == null) return;
        if (!allows(event.getEntity().getLocation(), IslandFlag.PVP)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        // Only fire that spreads by itself; a player lighting a fire is not spread.
        if (event.getCause() != BlockIgniteEvent.IgniteCause.SPREAD) return;
        if (!allows(event.getBlock().getLocation(), IslandFlag.FIRE_SPREAD)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        if (!allows(event.getBlock().getLocation(), IslandFlag.FIRE_SPREAD)) event.setCancelled(true);
    }

    /** Runs below MONITOR, so UpgradeEffectsListener releases only the blocks that really go. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        keepProtected(event.blockList());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        keepProtected(event.blockList());
    }

    /** The blocks where TNT_DAMAGE is off leave the explosion; the explosion itself still happens. */
    private void keepProtected(List<Block> blocks) {
        blocks.removeIf(block -> !allows(block.getLocation(), IslandFlag.TNT_DAMAGE));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLeafDecay(LeavesDecayEvent event) {
        if (!allows(event.getBlock().getLocation(), IslandFlag.LEAF_DECAY)) event.setCancelled(true);
    }
}
