package net.lorletix.skyblock.listeners;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.island.HubRegionService;
import net.lorletix.skyblock.util.Permissions;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Guards the hub region around the spawn: players who fall below its floor go back to the spawn,
 * and only staff break or place blocks there.
 */
public class HubGuardListener implements Listener {

    private final ShadowSkyBlockPlugin plugin;
    // last denial per player, so the message is sent at most every 2 s
    private final Map<UUID, Long> lastWarning = new ConcurrentHashMap<>();

    public HubGuardListener(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        HubRegionService hub = plugin.getHubRegionService();
        Location to = event.getTo();
        // The config flag is the cheapest check, as this runs on every move.
        if (!hub.isEnabled() || to.getY() >= hub.minY() || !hub.contains(to)) return;
        Location spawn = plugin.getSpawnLocation();
        if (spawn != null) event.getPlayer().teleportAsync(spawn);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        guard(event, event.getPlayer(), event.getBlock());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        guard(event, event.getPlayer(), event.getBlockPlaced());
    }

    private void guard(Cancellable event, Player player, Block block) {
        if (Permissions.isStaff(player) || !plugin.getHubRegionService().contains(block.getLocation())) return;
        event.setCancelled(true);
        long now = System.currentTimeMillis();
        Long last = lastWarning.get(player.getUniqueId());
        if (last != null && now - last < 2000L) return;
        lastWarning.put(player.getUniqueId(), now);
        plugin.getMessages().send(player, "general.no-permission");
    }
}
