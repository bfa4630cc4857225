package net.lorletix.skyblock.island;

import net.lorletix.skyblock.config.ConfigManager;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.Plugin;

/**
 * Updates the level points of the islands from block changes: +points when
 * a valued block is placed, -points when it is broken.
 *
 * The running balance is replaced by the block count at the next full
 * recalculation.
 */
public class IslandLevelListener implements Listener {

    private final Plugin plugin;
    private final IslandManager islandManager;
    private final ConfigManager configManager;

    public IslandLevelListener(Plugin plugin, IslandManager islandManager, ConfigManager configManager) {
        this.plugin = plugin;
        this.islandManager = islandManager;
        this.configManager = configManager;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // MONITOR with ignoreCancelled means only placements that went through are counted.
        addPoints(event.getBlock().getLocation(), event.getBlock().getType(), +1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // The block still holds the broken type during the event, so its value can be read here.
        addPoints(event.getBlock().getLocation(), event.getBlock().getType(), -1);
    }

    private void addPoints(Location location, Material material, int sign) {
        // Blocks worth 0 points and blocks outside any island are ignored.
        int points = configManager.getIslandLevelConfig().pointsFor(material);
        if (points == 0) {
            return;
        }
        Island island = islandManager.getIslandAt(location);
        if (island == null) {
            return;
        }
        // The product is computed as a long. Every valued block change triggers an async save.
        island.addPoints(sign * (long) points);
        islandManager.save(island);
    }
}
