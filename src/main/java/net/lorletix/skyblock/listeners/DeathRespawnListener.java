package net.lorletix.skyblock.listeners;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandFlag;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Keeps the items and levels of players who die where the island keeps inventories, and brings
 * players back to their island's home, or to the spawn when they have none.
 */
public class DeathRespawnListener implements Listener {

    private final ShadowSkyBlockPlugin plugin;

    public DeathRespawnListener(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        Location at = event.getEntity().getLocation();
        // Keep-inventory is an island rule, so deaths in other worlds are left alone.
        if (at.getWorld() == null || !at.getWorld().getName().equals(plugin.getSkyblockWorldName())) return;
        if (!plugin.getIslandRulesService().isEnabledAt(at, IslandFlag.KEEP_INVENTORY)) return;
        event.setKeepInventory(true);
        event.setKeepLevel(true);
        // What is kept must not drop as well.
        event.getDrops().clear();
        event.setDroppedExp(0);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent event) {
        Island island = plugin.getIslandManager().getIslandOf(event.getPlayer().getUniqueId());
        Location destination = island != null ? island.getHome() : plugin.getSpawnLocation();
        // Without a home or a spawn, the server's own respawn point stays.
        if (destination != null) event.setRespawnLocation(destination);
    }
}
