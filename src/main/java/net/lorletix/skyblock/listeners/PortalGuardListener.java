/*
 * Steers nether, end and end-gateway portal use so that the island worlds lead only to each other.
 * onPortal filters by teleport cause and config switches, then picks a route from the world being
 * left. From the SkyBlock world, redirectToPrivateDimension sends the player into their private
 * dimension; from the matching private dimension, redirectHome sends them back. A platform that is
 * already prepared becomes the event's target, while one still being prepared cancels the portal
 * and teleports the player later on the player's scheduler.
 */
package net.lorletix.skyblock.listeners;

import java.util.concurrent.CompletableFuture;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.ItemCleaner;
import net.lorletix.skyblock.island.PrivateDimensionService;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class PortalGuardListener implements Listener {
    private final ShadowSkyBlockPlugin plugin;

    public PortalGuardListener(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at HIGH and skips events that earlier handlers have already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event) {
        // A location without a world has no name to match, so the event is left alone.
        if (event.getFrom().getWorld() == null) return;
        String fromWorldName = event.getFrom().getWorld().getName();
        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        boolean nether = cause == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL;
        boolean end = cause == PlayerTeleportEvent.TeleportCause.END_PORTAL || cause == PlayerTeleportEvent.TeleportCause.END_GATEWAY;
        // Any cause other than the three portal kinds passes through untouched.
        if (!nether && !end) return;
        PrivateDimensionService service = plugin.getPrivateDimensionService();
        // Unless vanilla portals are allowed by config, a portal in the SkyBlock world leads
        // into the player's own private dimension, and a portal inside a private dimension
        // leads back to the island home. Other worlds are left alone.
        String skyblockWorldName = plugin.getConfig().getString("island.world-name", "skyblock_world");
        // With allow-nether or allow-end set, the matching portal keeps its vanilla destination
        // and none of the rerouting below applies; both settings default to false.
        if (nether && plugin.getConfig().getBoolean("island.portals.allow-nether", false)) return;
        if (end && plugin.getConfig().getBoolean("island.portals.allow-end", false)) return;
        // End gateways are never rerouted: when end portals are not allowed, a gateway is
        // cancelled and the player gets the portal.use-end-command line instead.
        if (end && cause == PlayerTeleportEvent.TeleportCause.END_GATEWAY) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.getMessages().line("portal.use-end-command"));
            return;
        }

        Player player = event.getPlayer();
        if (fromWorldName.equals(skyblockWorldName)) {
            redirectToPrivateDimension(event, player, end);
            return;
        }
        // A portal leads home only from its own kind of dimension; a nether portal in the private
        // End, or an end portal in the private Nether, falls through unchanged.
        if (!end && fromWorldName.equals(service.netherWorldName())) {
            redirectHome(event, player);
            return;
        }
        if (end && fromWorldName.equals(service.endWorldName())) {
            redirectHome(event, player);
        }
    }

    private void redirectToPrivateDimension(PlayerPortalEvent event, Player player, boolean end) {
        // Without the private-dimensions limit the portal is cancelled, and the license check does
        // the reporting to the player.
        if (!plugin.limits().privateDimensions()) {
            event.setCancelled(true);
            // The license notice is the message; no extra one is sent.
            plugin.getLicense().require(player, "license.feature.private-dimensions");
            return;
        }
        Island island = plugin.getIslandManager().getIslandOf(player.getUniqueId());
        if (island == null) {
            event.setCancelled(true);
            player.sendMessage(plugin.getMessages().line("portal.need-island"));
            return;
        }
        // The ensure call hands back a future of the arrival spot; a null result means the
        // platform could not be provided.
        CompletableFuture<Location> future = end ? plugin.getPrivateDimensionService().ensureEndPlatform(island)
                : plugin.getPrivateDimensionService().ensureNetherPlatform(island);
        // A future that is already complete lets the event itself move the player, so join does
        // not block and no second teleport is needed.
        if (future.isDone()) {
            Location destination = future.join();
            if (destination == null) {
                event.setCancelled(true);
                player.sendMessage(plugin.getMessages().line("portal.unavailable"));
                return;
            }
            destination.setYaw(event.getFrom().getYaw());
            event.setTo(destination);
            return;
        }

        // The platform isn't ready yet; cancel the portal and teleport once it is.
        event.setCancelled(true);
        // The yaw is read now, while the event is at hand, so the later teleport faces the way the
        // player entered.
        float yaw = event.getFrom().getYaw();
        player.sendMessage(plugin.getMessages().line("portal.preparing"));
        // thenAccept may run on whichever thread completes the future, so the player work is
        // handed to runFor before it touches the player.
        future.thenAccept(destination -> plugin.scheduler().runFor(player, () -> {
            if (destination == null) {
                player.sendMessage(plugin.getMessages().line("portal.unavailable"));
                return;
            }
            destination.setYaw(yaw);
            player.teleportAsync(destination);
        }));
    }

    private void redirectHome(PlayerPortalEvent event, Player player) {
        Island island = plugin.getIslandManager().getIslandOf(player.getUniqueId());
        // Without an island the event is left as it is.
        if (island == null) return;
        Location home = island.getHome();
        // A custom home keeps its own facing, while the default home takes the player's entry yaw.
        if (!island.hasCustomHome()) home.setYaw(event.getFrom().getYaw());
        event.setTo(home);
        if (plugin.getConfig().getBoolean("island.clear-drops-on-home-teleport", true)) {
            ItemCleaner.clearDroppedItems(plugin, island);
        }
    }
}
