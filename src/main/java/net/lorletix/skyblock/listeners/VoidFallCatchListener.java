package net.lorletix.skyblock.listeners;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.ItemCleaner;
import net.lorletix.skyblock.island.PrivateDimensionService;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/** Sends players who fall below a configured Y in the island worlds back to their island's stored home. */
public class VoidFallCatchListener implements Listener {
    private final ShadowSkyBlockPlugin plugin;

    public VoidFallCatchListener(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        World world = to.getWorld();
        if (world == null) return;
        // This cheap height check comes first because the handler fires on every move. The world
        // and config lookups only happen below the line.
        if (to.getY() >= minY()) return;

        // Void-catch applies only inside the island worlds (main world or private Nether/End).
        String worldName = world.getName();
        PrivateDimensionService service = plugin.getPrivateDimensionService();
        String skyblockWorldName = plugin.getConfig().getString("island.world-name", "skyblock_world");
        boolean inMainWorld = worldName.equals(skyblockWorldName);
        boolean inIslandDimension = inMainWorld
                || worldName.equals(service.netherWorldName())
                || worldName.equals(service.endWorldName());
        if (!inIslandDimension) return;
        // Falls inside the hub region of the main world are never caught.
        if (inMainWorld && plugin.getHubRegionService().contains(to)) return; // the hub area is left alone

        Player player = event.getPlayer();
        Island myIsland = plugin.getIslandManager().getIslandOf(player.getUniqueId());
        Location destination;
        if (myIsland != null) {
            destination = myIsland.getHome();
            if (!myIsland.hasCustomHome()) {
                // Without a personal home, keep the player's current facing on their island.
                destination.setYaw(player.getLocation().getYaw());
                destination.setPitch(player.getLocation().getPitch());
            }
            // Dropped items are cleared only for players who have an island. Spawn returns skip
            // it.
            clearDropsIfEnabled(myIsland);
        } else {
            // No island: return to the server spawn.
            destination = plugin.getSpawnLocation();
        }
        // When no home or spawn location is available, the player is not moved.
        if (destination != null) player.teleportAsync(destination);
    }

    private double minY() {
        // The default is 40.0. A move to Y 39.9 is caught; a move to 40.0 is not.
        return plugin.getConfig().getDouble("island.void-catch-min-y", 40.0);
    }

    private void clearDropsIfEnabled(Island island) {
        if (plugin.getConfig().getBoolean("island.clear-drops-on-home-teleport", true)) {
            ItemCleaner.clearDroppedItems(plugin, island);
        }
    }
}
