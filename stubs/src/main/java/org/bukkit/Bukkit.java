// Stand-in for the Paper/Bukkit API (stubs/): static access to the one running server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Sets the running server (a new one replaces the last, for tests that start several). */
    public static void setServer(Server newServer) {
        // Unlike Bukkit, which throws UnsupportedOperationException once a server is set, this
        // stub replaces the server without any check.
        server = newServer;
    }

    public static Logger getLogger() {
        return server.getLogger();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static ScoreboardManager getScoreboardManager() {
        return server.getScoreboardManager();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }

    public static RegionScheduler getRegionScheduler() {
        return server.getRegionScheduler();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server.getAsyncScheduler();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static String getName() {
        return server.getName();
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static boolean getOnlineMode() {
        return server.getOnlineMode();
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static World createWorld(WorldCreator creator) {
        return server.createWorld(creator);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return server.createInventory(holder, size, title);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static boolean isGlobalTickThread() {
        return server.isGlobalTickThread();
    }

    public static boolean isOwnedByCurrentRegion(Location location) {
        return server.isOwnedByCurrentRegion(location);
    }

    public static boolean isOwnedByCurrentRegion(Entity entity) {
        return server.isOwnedByCurrentRegion(entity);
    }
}
