// Stand-in for the Paper/Bukkit API (stubs/): the server's state in memory: worlds, players, plugins,
// services, commands, permissions and schedulers. standin.StandInServer runs it.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

import standin.OfflinePlayerImpl;

public abstract class Server {

    private final Logger logger = Logger.getLogger("Server");
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final GlobalRegionScheduler globalRegionScheduler = new GlobalRegionScheduler();
    private final RegionScheduler regionScheduler = new RegionScheduler();
    private final AsyncScheduler asyncScheduler = new AsyncScheduler();
    private final BukkitScheduler scheduler = (plugin, task) -> globalRegionScheduler.run(plugin, scheduled -> task.run());
    private final Map<String, World> worlds = new LinkedHashMap<>();
    /** Every player that ever joined, by id, in joining order; the online ones are also in online. Guarded by this. */
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();

    /** Whether the calling thread is the main (tick) thread. */
    public abstract boolean isPrimaryThread();

    /** Cancels every task the plugin scheduled. */
    public abstract void cancelTasks(Plugin plugin);

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalRegionScheduler;
    }

    public RegionScheduler getRegionScheduler() {
        return regionScheduler;
    }

    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** The stand-in's own name and version. */
    public String getName() {
        return "StandInServer";
    }

    public String getVersion() {
        return "1.0.0 (MC: 1.20)";
    }

    /** False: players get the ids of an offline-mode server (offlineId). */
    public boolean getOnlineMode() {
        return false;
    }

    public synchronized World getWorld(String name) {
        return worlds.get(name);
    }

    public synchronized List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /** The world of that name, made with the creator's environment and generator if it is not loaded. */
    public synchronized World createWorld(WorldCreator creator) {
        return worlds.computeIfAbsent(creator.name(),
                name -> new World(name, creator.environment(), creator.generator()));
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    public synchronized Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    /** Marks the player online (remembering it from now on) or offline. */
    protected synchronized void setOnline(Player player, boolean isOnline) {
        players.put(player.getUniqueId(), player);
        player.setOnline(isOnline);
        if (isOnline) {
            online.put(player.getUniqueId(), player);
        } else {
            online.remove(player.getUniqueId());
        }
    }

    public synchronized Player getPlayer(UUID id) {
        return online.get(id);
    }

    /** The online player of that name, ignoring case, or null. */
    public synchronized Player getPlayerExact(String name) {
        for (Player player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** A player that has joined (online or not), or an offline player who never played. */
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        Player known = players.get(id);
        return known != null ? known : new OfflinePlayerImpl(null, id);
    }

    /** A player of that name that has joined, or an offline player with the name's offline-mode id. */
    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        Player known = knownPlayer(name);
        return known != null ? known : new OfflinePlayerImpl(name, offlineId(name));
    }

    /** The id an offline-mode server gives the name. */
    protected static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Known players, online or not, by name ignoring case. */
    protected synchronized Player knownPlayer(String name) {
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Whether a player without an explicit value has the permission: what the permissions of the loaded
     * plugin.yml files give by default ("true", "false", "op", "not op", also through children), else op.
     */
    public boolean defaultPermission(String perm, boolean op) {
        Boolean declared = null;
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (!(plugin instanceof JavaPlugin javaPlugin)) {
                continue;
            }
            for (Map.Entry<String, Map<?, ?>> entry : javaPlugin.getDescription().getPermissions().entrySet()) {
                boolean granted = grantedByDefault(entry.getValue(), op);
                if (entry.getKey().equalsIgnoreCase(perm)) {
                    declared = granted;
                } else if (granted && entry.getValue().get("children") instanceof Map<?, ?> children
                        && Boolean.TRUE.equals(children.get(perm))) {
                    return true;
                }
            }
        }
        return declared != null ? declared : op;
    }

    private static boolean grantedByDefault(Map<?, ?> permission, boolean op) {
        Object value = permission.get("default");
        return switch (value == null ? "op" : value.toString().toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    /** Adds the commands of a plugin's plugin.yml, by name, alias and "plugin:name". */
    protected void registerCommands(JavaPlugin plugin) {
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        plugin.getDescription().getCommands().forEach((name, keys) -> {
            List<String> aliases = new ArrayList<>();
            if (keys.get("aliases") instanceof List<?> list) {
                list.forEach(alias -> aliases.add(alias.toString()));
            } else if (keys.get("aliases") != null) {
                aliases.add(keys.get("aliases").toString());
            }
            PluginCommand command = new PluginCommand(
                    keys.get("usage") == null ? "" : keys.get("usage").toString(),
                    keys.get("permission") == null ? null : keys.get("permission").toString(), plugin);
            List<String> labels = new ArrayList<>(aliases);
            labels.add(0, name);
            for (String label : labels) {
                commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
                commands.put(prefix + label.toLowerCase(Locale.ROOT), command);
            }
        });
    }

    /** The command with that name or alias, or null. */
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line (with or without its slash); a failing command is logged and the sender told. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin "
                    + command.getPlugin().getName(), e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** The completions of the last word of a command line being typed. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null || parts.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public boolean isGlobalTickThread() {
        return isPrimaryThread();
    }

    public boolean isOwnedByCurrentRegion(Location location) {
        return isPrimaryThread();
    }

    public boolean isOwnedByCurrentRegion(Entity entity) {
        return isPrimaryThread();
    }
}
