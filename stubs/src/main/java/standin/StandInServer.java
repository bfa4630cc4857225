// Stand-in for a Paper server (stubs/): the server core. One main thread runs every tick and every action;
// ticks advance only when a test or the driver steps them. Plugins load from a jar or, in tests, from the
// class path; perform(line) acts out one line of the driver's grammar (see usage()).
package standin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer extends Server {

    /** How many ticks tickUntilIdle runs at most, so that a task that keeps rescheduling cannot hang it. */
    private static final int IDLE_CAP = 200;

    /** Prints every log line as "[LEVEL] [Logger] message" and keeps the SEVERE ones in errors. */
    private static final Handler LOG = new Handler() {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            String line = "[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + formatter.formatMessage(record);
            System.out.println(line);
            if (record.getThrown() != null) {
                record.getThrown().printStackTrace(System.out);
            }
            if (record.getLevel().intValue() >= Level.SEVERE.intValue() && Bukkit.getServer() instanceof StandInServer server) {
                server.errors.add(line);
            }
        }

        @Override
        public void flush() {
            System.out.flush();
        }

        @Override
        public void close() {
        }
    };

    private final File folder;
    private final ExecutorService main;
    private final ExecutorService async;
    private final AtomicInteger asyncRunning = new AtomicInteger();
    /** The tasks waiting for their tick; guarded by itself, as is tick. */
    private final List<ScheduledTask> tasks = new ArrayList<>();
    private long tick;
    private volatile Thread mainThread;

    /** Each SEVERE line logged while this server runs. */
    public final List<String> errors = Collections.synchronizedList(new ArrayList<>());

    /** Starts a server in the folder (plugins' data go to folder/plugins/NAME) with the world "world". */
    public StandInServer(File folder) {
        this.folder = folder;
        this.main = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Server thread");
            thread.setDaemon(true);
            mainThread = thread;
            return thread;
        });
        this.async = Executors.newFixedThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "Async worker");
            thread.setDaemon(true);
            return thread;
        });
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(LOG);
        Bukkit.setServer(this);
        runOnMain(() -> createWorld(new WorldCreator("world")));
    }

    /** The running stand-in server. */
    public static StandInServer get() {
        return (StandInServer) Bukkit.getServer();
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs the action on the main thread and waits for it; its exception is thrown here. */
    public void runOnMain(Runnable action) {
        if (isPrimaryThread()) {
            action.run();
            return;
        }
        try {
            main.submit(action).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    // --- tasks ------------------------------------------------------------------------------

    /** Queues a main-thread task for the tick {@code delayTicks} (at least 1) from now. */
    public ScheduledTask schedule(ScheduledTask task, long delayTicks) {
        synchronized (tasks) {
            task.nextTick = tick + Math.max(1, delayTicks);
            tasks.add(task);
        }
        return task;
    }

    /** Runs the task now on an async worker. */
    public ScheduledTask runAsync(ScheduledTask task) {
        asyncRunning.incrementAndGet();
        async.execute(() -> {
            try {
                runTask(task);
            } finally {
                asyncRunning.decrementAndGet();
            }
        });
        return task;
    }

    private void runTask(ScheduledTask task) {
        try {
            task.run();
        } catch (Throwable e) {
            getLogger().log(Level.SEVERE, "Task of " + task.getOwningPlugin().getName() + " generated an exception", e);
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            for (ScheduledTask task : tasks) {
                if (task.getOwningPlugin() == plugin) {
                    task.cancel();
                }
            }
        }
    }

    /** Runs one tick: every task that is due, in the order they were queued. */
    public void tick() {
        runOnMain(() -> {
            List<ScheduledTask> due = new ArrayList<>();
            synchronized (tasks) {
                tick++;
                for (ScheduledTask task : tasks) {
                    if (task.nextTick <= tick) {
                        due.add(task);
                    }
                }
            }
            for (ScheduledTask task : due) {
                runTask(task);
                synchronized (tasks) {
                    if (task.isRepeatingTask() && task.getExecutionState() == ScheduledTask.ExecutionState.IDLE) {
                        task.nextTick = tick + task.period();
                    } else {
                        tasks.remove(task);
                    }
                }
            }
        });
    }

    /**
     * Runs ticks until the async tasks have ended and no one-off task is due by the next tick; timers and
     * longer delays wait for waitTicks.
     */
    public void tickUntilIdle() {
        for (int i = 0; i < IDLE_CAP; i++) {
            awaitAsync();
            if (!dueSoon()) {
                return;
            }
            tick();
        }
        getLogger().warning("Tasks still due after " + IDLE_CAP + " ticks; going on");
    }

    /** Runs that many ticks, then what they left due. */
    public void waitTicks(long ticks) {
        for (long i = 0; i < ticks; i++) {
            awaitAsync();
            tick();
        }
        tickUntilIdle();
    }

    private boolean dueSoon() {
        synchronized (tasks) {
            for (ScheduledTask task : tasks) {
                if (!task.isRepeatingTask() && task.getExecutionState() == ScheduledTask.ExecutionState.IDLE
                        && task.nextTick <= tick + 1) {
                    return true;
                }
            }
        }
        return false;
    }

    private void awaitAsync() {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (asyncRunning.get() > 0 && System.nanoTime() < end) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // --- plugins ----------------------------------------------------------------------------

    /** Loads the plugin of a jar as its plugin.yml says (not yet enabled). */
    public JavaPlugin loadPlugin(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException(jar + " holds no plugin.yml");
        }
        return load(yml, loader, jar);
    }

    /** Loads the plugin whose plugin.yml is on the class path (tests); its file is the folder of that plugin.yml. */
    public JavaPlugin loadPluginFromClassPath() throws Exception {
        ClassLoader loader = StandInServer.class.getClassLoader();
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException("No plugin.yml on the class path");
        }
        return load(yml, loader, Paths.get(yml.toURI()).getParent().toFile());
    }

    private JavaPlugin load(URL yml, ClassLoader loader, File file) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        add(plugin, description, loader, file);
        registerCommands(plugin);
        return plugin;
    }

    private void add(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader, File file) {
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), file, loader);
        getPluginManager().addPlugin(plugin);
    }

    /** Adds one of the stand-in plugins (Vault, PlaceholderAPI, WorldEdit) under that name, and enables it. */
    public void addStandInPlugin(JavaPlugin plugin, String name, String version) {
        add(plugin, new PluginDescriptionFile(name, version, plugin.getClass().getName()), plugin.getClass().getClassLoader(), null);
        enablePlugin(plugin);
    }

    /**
     * Adds the stand-in of a suite plug-in that the plug-in hooks into when it is installed, under the name the
     * plug-in looks up, and enables it.
     */
    public void addSuitePlugin(String name) {
        JavaPlugin plugin = switch (name) {
            case "ShadowEssentials" -> new EssentialsPlugin();
            case "ShadowEconomy" -> new EconomyPlugin();
            case "ShadowRegions" -> new RegionsPlugin();
            default -> throw new IllegalArgumentException("no stand-in for " + name);
        };
        addStandInPlugin(plugin, name, "1.0.0");
    }

    /** Enables the plugin on the main thread (firing PluginEnableEvent), then runs what it scheduled. */
    public void enablePlugin(Plugin plugin) {
        runOnMain(() -> getPluginManager().enablePlugin(plugin));
        tickUntilIdle();
    }

    public void disablePlugin(Plugin plugin) {
        runOnMain(() -> getPluginManager().disablePlugin(plugin));
    }

    /** Disables every plugin, the last loaded first, and ends the threads. */
    public void stop() {
        Plugin[] plugins = getPluginManager().getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            disablePlugin(plugins[i]);
        }
        awaitAsync();
        main.shutdown();
        async.shutdown();
    }

    // --- players and the driver -------------------------------------------------------------

    /**
     * A player joins: a new one at the default world's spawn, a known one where they left. Fires
     * PlayerJoinEvent and runs what it scheduled.
     */
    public Player join(String name, boolean op) {
        Player[] joined = new Player[1];
        runOnMain(() -> {
            Player player = knownPlayer(name);
            if (player == null) {
                player = new Player(name, offlineId(name));
                player.setLocation(getWorlds().get(0).getSpawnLocation());
            } else {
                player.getWorld().addEntity(player);
            }
            player.setOp(op || player.isOp());
            setOnline(player, true);
            call(new PlayerJoinEvent(player));
            joined[0] = player;
        });
        tickUntilIdle();
        return joined[0];
    }

    /** The player leaves: PlayerQuitEvent, then the player stays known as an offline player. */
    public void quit(Player player) {
        runOnMain(() -> {
            call(new PlayerQuitEvent(player));
            player.closeInventory();
            setOnline(player, false);
            player.setPlayedBefore(true);
            player.getWorld().removeEntity(player);
        });
        tickUntilIdle();
    }

    private void call(Event event) {
        getPluginManager().callEvent(event);
    }

    /** Acts out one driver line on the main thread, then runs what it scheduled (see usage()). */
    public void perform(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> {
                }
                case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
                case "quit" -> quit(online(w[1]));
                case "wait" -> waitTicks(Long.parseLong(w[1]));
                case "enable" -> {
                    Plugin plugin = getPluginManager().getPlugin(w[1]);
                    if (plugin == null) {
                        addSuitePlugin(w[1]);
                    } else {
                        enablePlugin(plugin);
                    }
                }
                case "disable" -> disablePlugin(plugin(w[1]));
                case "stop" -> stop();
                case "chat" -> chat(online(w[1]), rest(line, 2));
                case "tab" -> {
                    CommandSender sender = sender(w[1]);
                    runOnMain(() -> System.out.println("[tab] " + String.join(", ", tabComplete(sender, rest(line, 2)))));
                }
                default -> runOnMain(() -> act(w, line));
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            System.out.println("Could not read '" + line.trim() + "': " + e.getMessage());
            System.out.println(usage());
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Could not perform '" + line.trim() + "'", e);
        }
        if (!w[0].equals("stop")) {
            tickUntilIdle();
        }
    }

    /** The driver's lines. */
    public static String usage() {
        return "Lines: join NAME [op] | quit NAME | NAME /command ... | console /command ... | tab NAME /command ... | "
                + "view NAME | click NAME SLOT [left|right|shift|shift-right] | close NAME | chat NAME text | "
                + "break NAME x y z | place NAME x y z MATERIAL | tp NAME world x y z | portal NAME nether|end | "
                + "die NAME | respawn NAME | give NAME MATERIAL [n] | money NAME amount [currency] | balance NAME [currency] | "
                + "block world x y z | papi NAME text | wait TICKS | stop | form world x y z | explode world x y z [r] | "
                + "grow world x y z | spawner world x y z | xp NAME n | kill NAME TYPE | attack NAME TARGET | use NAME x y z | "
                + "enable PLUGIN | disable PLUGIN | vip NAME PERK VALUE | rank NAME PREFIX SUFFIX GROUP | "
                + "hubteleport NAME refuse|accept | region NAME world x1 y1 z1 x2 y2 z2 [member ...] | unregion NAME";
    }

    private void act(String[] w, String line) {
        switch (w[0]) {
            case "view" -> view(online(w[1]));
            case "click" -> click(online(w[1]), Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left");
            case "close" -> online(w[1]).closeInventory();
            case "break" -> breakBlock(online(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
            case "place" -> place(online(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), material(w[5]));
            case "tp" -> move(online(w[1]), new Location(world(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                    Double.parseDouble(w[5])));
            case "portal" -> portal(online(w[1]), switch (w[2]) {
                case "nether" -> TeleportCause.NETHER_PORTAL;
                case "end" -> TeleportCause.END_PORTAL;
                default -> throw new IllegalArgumentException("nether or end");
            });
            case "die" -> die(online(w[1]));
            case "respawn" -> respawn(online(w[1]));
            case "give" -> online(w[1]).getInventory().addItem(new ItemStack(material(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1));
            case "money" -> {
                EconomyPlugin shadow = shadowEconomy();
                if (shadow == null) {
                    vault().setBalance(getOfflinePlayer(w[1]), Double.parseDouble(w[2]));
                } else {
                    shadow.setBalance(getOfflinePlayer(w[1]).getUniqueId(), Double.parseDouble(w[2]), currency(shadow, w, 3));
                }
            }
            case "balance" -> {
                EconomyPlugin shadow = shadowEconomy();
                System.out.println("[balance] " + w[1] + ": " + (shadow == null ? vault().getBalance(getOfflinePlayer(w[1]))
                        : shadow.balance(getOfflinePlayer(w[1]).getUniqueId(), currency(shadow, w, 2))));
            }
            case "vip" -> ((EssentialsPlugin) plugin("ShadowEssentials"))
                    .setPerk(getOfflinePlayer(w[1]).getUniqueId(), w[2], Double.parseDouble(w[3]));
            case "rank" -> ((EssentialsPlugin) plugin("ShadowEssentials"))
                    .setRank(getOfflinePlayer(w[1]).getUniqueId(), w[2], w[3], w[4]);
            case "hubteleport" -> ((EssentialsPlugin) plugin("ShadowEssentials"))
                    .refuseTeleports(getOfflinePlayer(w[1]).getUniqueId(), switch (w[2]) {
                case "refuse" -> true;
                case "accept" -> false;
                default -> throw new IllegalArgumentException("refuse or accept");
            });
            case "block" -> System.out.println("[block] " + w[1] + " " + w[2] + " " + w[3] + " " + w[4] + ": "
                    + world(w[1]).getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])).getType());
            case "papi" -> System.out.println("[papi] " + PlaceholderAPI.setPlaceholders(getOfflinePlayer(w[1]), rest(line, 2)));
            case "form" -> form(block(w));
            case "explode" -> explode(block(w), w.length > 5 ? Integer.parseInt(w[5]) : 3);
            case "grow" -> grow(block(w));
            case "spawner" -> spawner(block(w));
            case "xp" -> xp(online(w[1]), Integer.parseInt(w[2]));
            case "kill" -> kill(online(w[1]), EntityType.valueOf(w[2].toUpperCase()));
            case "attack" -> attack(online(w[1]), w[2]);
            case "use" -> use(online(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
            case "region" -> ((RegionsPlugin) plugin("ShadowRegions")).setRegion(w[1], world(w[2]), numbers(w, 3), numbers(w, 6),
                    List.of(w).subList(9, w.length).stream().map(name -> getOfflinePlayer(name).getUniqueId()).toList());
            case "unregion" -> ((RegionsPlugin) plugin("ShadowRegions")).removeRegion(w[1]);
            default -> {
                if (w.length < 2 || !w[1].startsWith("/")) {
                    throw new IllegalArgumentException("unknown line");
                }
                dispatchCommand(sender(w[0]), rest(line, 1));
            }
        }
    }

    /** The line after its first {@code words} words, trailing spaces kept (they matter to tab completion). */
    private static String rest(String line, int words) {
        String[] parts = line.stripLeading().split(" +", words + 1);
        if (parts.length <= words) {
            throw new IllegalArgumentException("too few words");
        }
        return parts[words];
    }

    private Player online(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return player;
    }

    private Plugin plugin(String name) {
        Plugin plugin = getPluginManager().getPlugin(name);
        if (plugin == null) {
            throw new IllegalArgumentException("no plugin " + name);
        }
        return plugin;
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? getConsoleSender() : online(name);
    }

    private World world(String name) {
        World world = getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    /** The block named by the words "world x y z" after the line's first. */
    private Block block(String[] w) {
        return world(w[1]).getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
    }

    /** The three whole numbers from the word at {@code from} on. */
    private static int[] numbers(String[] w, int from) {
        return new int[] {Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2])};
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("no material " + name);
        }
        return material;
    }

    private VaultPlugin vault() {
        return (VaultPlugin) getPluginManager().getPlugin("Vault");
    }

    /** The ShadowEconomy stand-in when it is enabled: the plug-in then pays from it rather than from Vault. */
    private EconomyPlugin shadowEconomy() {
        return getPluginManager().getPlugin("ShadowEconomy") instanceof EconomyPlugin shadow && shadow.isEnabled() ? shadow : null;
    }

    /** The currency the line names at word {@code at}, else ShadowEconomy's default. */
    private static String currency(EconomyPlugin shadow, String[] w, int at) {
        return w.length > at ? w[at] : shadow.defaultCurrency();
    }

    /** Prints the open menu: its title, then each filled slot with material, name and lore. */
    private void view(Player player) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            System.out.println("[view] " + player.getName() + " has no menu open");
            return;
        }
        System.out.println("[view] " + ChatColor.stripColor(view.getTitle()));
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            StringBuilder text = new StringBuilder(slot + ": " + item.getType());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                text.append(' ').append(meta.getDisplayName());
            }
            if (meta != null && meta.getLore() != null) {
                meta.getLore().forEach(lore -> text.append(" | ").append(lore));
            }
            System.out.println(ChatColor.stripColor(text.toString()).stripTrailing());
        }
    }

    /** Fires InventoryClickEvent; unless cancelled, the clicked item moves to the view's other inventory. */
    private void click(Player player, int rawSlot, String mode) {
        ClickType type = switch (mode) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            default -> throw new IllegalArgumentException("left, right, shift or shift-right");
        };
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            throw new IllegalArgumentException(player.getName() + " has no menu open");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        call(event);
        ItemStack item = event.getCurrentItem();
        if (!event.isCancelled() && item != null && !item.getType().isAir()) {
            Inventory clicked = event.getClickedInventory();
            Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            Map<Integer, ItemStack> left = other.addItem(item.clone());
            clicked.setItem(event.getSlot(), left.isEmpty() ? null : left.values().iterator().next());
        }
    }

    /** Fires AsyncPlayerChatEvent off the main thread; unless cancelled, "<NAME> text" goes to its recipients. */
    private void chat(Player player, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text, new LinkedHashSet<>(getOnlinePlayers()));
        CompletableFuture.runAsync(() -> {
            call(event);
            if (!event.isCancelled()) {
                for (Player recipient : event.getRecipients()) {
                    recipient.sendMessage("<" + player.getName() + "> " + event.getMessage());
                }
            }
        }, async).join();
    }

    private void breakBlock(Player player, int x, int y, int z) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        call(event);
        if (event.isCancelled()) {
            System.out.println("[break] cancelled");
        } else {
            block.setType(Material.AIR);
        }
    }

    /** Places the block, then fires BlockPlaceEvent; a cancelled place puts the old block back. */
    private void place(Player player, int x, int y, int z, Material material) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        BlockData old = block.getBlockData();
        block.setType(material);
        BlockPlaceEvent event = new BlockPlaceEvent(block, player);
        call(event);
        if (event.isCancelled()) {
            block.setBlockData(old);
            System.out.println("[place] cancelled");
        }
    }

    /** Fires PlayerMoveEvent; unless cancelled, or a handler teleported the player, the player ends at its getTo(). */
    private void move(Player player, Location to) {
        Location from = player.getLocation();
        to.setYaw(from.getYaw());
        to.setPitch(from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        int teleports = player.teleports;
        call(event);
        if (event.isCancelled()) {
            System.out.println("[tp] cancelled");
        } else if (player.teleports == teleports) {
            player.setLocation(event.getTo());
        }
    }

    /** Fires PlayerPortalEvent where the player stands, with no destination of its own. */
    private void portal(Player player, TeleportCause cause) {
        PlayerPortalEvent event = new PlayerPortalEvent(player, player.getLocation(), null, cause);
        call(event);
        if (event.isCancelled() || event.getTo() == null) {
            System.out.println("[portal] " + player.getName() + " stays");
        } else {
            player.setLocation(event.getTo());
        }
    }

    /**
     * Fires PlayerDeathEvent with the inventory as drops. The drops fall where the player died; the
     * inventory is emptied and the level reset unless the event keeps them.
     */
    private void die(Player player) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && !item.getType().isAir()) {
                drops.add(item);
            }
        }
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops);
        call(event);
        if (!event.getKeepInventory()) {
            player.getInventory().clear();
        }
        if (!event.getKeepLevel()) {
            player.setLevel(0);
        }
        for (ItemStack drop : event.getDrops()) {
            player.getWorld().dropItemNaturally(player.getLocation(), drop);
        }
        System.out.println("[die] " + player.getName() + " died");
    }

    /** Fires PlayerRespawnEvent at the default world's spawn; the player ends where the event says. */
    private void respawn(Player player) {
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, getWorlds().get(0).getSpawnLocation());
        call(event);
        player.setLocation(event.getRespawnLocation());
    }

    /** Lava meets water: fires BlockFormEvent with a cobblestone state; unless cancelled that state is placed. */
    private void form(Block block) {
        BlockState state = block.getState();
        state.setType(Material.COBBLESTONE);
        placeUnlessCancelled(new BlockFormEvent(block, state), "form");
    }

    /** Fires the event; unless cancelled its new state is placed. */
    private void placeUnlessCancelled(BlockGrowEvent event, String line) {
        call(event);
        if (event.isCancelled()) {
            System.out.println("[" + line + "] cancelled");
        } else {
            event.getNewState().update(true, true);
        }
    }

    /** Fires EntityExplodeEvent of a primed TNT with the non-air blocks within r; unless cancelled, those left go. */
    private void explode(Block center, int r) {
        List<Block> blocks = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    Block block = center.getWorld().getBlockAt(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (dx * dx + dy * dy + dz * dz <= r * r && !block.getType().isAir()) {
                        blocks.add(block);
                    }
                }
            }
        }
        Entity tnt = new Entity(EntityType.PRIMED_TNT, center.getLocation().add(0.5, 0, 0.5));
        EntityExplodeEvent event = new EntityExplodeEvent(tnt, blocks);
        call(event);
        tnt.remove();
        if (event.isCancelled()) {
            System.out.println("[explode] cancelled");
        } else {
            event.blockList().forEach(block -> block.setType(Material.AIR));
        }
    }

    /** Fires BlockGrowEvent with the crop one age older; unless cancelled that state is placed. */
    private void grow(Block block) {
        BlockState state = block.getState();
        if (!(state.getBlockData() instanceof Ageable crop) || crop.getAge() >= crop.getMaximumAge()) {
            throw new IllegalArgumentException("no crop that can grow there");
        }
        crop.setAge(crop.getAge() + 1);
        state.setBlockData(crop);
        placeUnlessCancelled(new BlockGrowEvent(block, state), "grow");
    }

    /** The spawner there spawns a pig above it: SpawnerSpawnEvent; a cancelled spawn removes the pig. */
    private void spawner(Block block) {
        if (!(block.getState() instanceof CreatureSpawner spawner)) {
            throw new IllegalArgumentException("no spawner there");
        }
        Entity pig = EntityType.PIG.spawn(block.getLocation().add(0.5, 1, 0.5));
        SpawnerSpawnEvent event = new SpawnerSpawnEvent(pig, spawner);
        call(event);
        if (event.isCancelled()) {
            pig.remove();
            System.out.println("[spawner] cancelled");
        }
    }

    /** Fires PlayerExpChangeEvent and prints the amount the player gets after the handlers. */
    private void xp(Player player, int amount) {
        PlayerExpChangeEvent event = new PlayerExpChangeEvent(player, amount);
        call(event);
        System.out.println("[xp] " + player.getName() + " gets " + event.getAmount());
    }

    /** A mob of the type beside the player, killed by them: EntityDeathEvent with its drop; the drops fall there. */
    private void kill(Player player, EntityType type) {
        LivingEntity mob = (LivingEntity) type.spawn(player.getLocation().add(1, 0, 0));
        mob.setKiller(player);
        Material drop = switch (type) {
            case ZOMBIE -> Material.ROTTEN_FLESH;
            case SKELETON -> Material.BONE;
            case CREEPER -> Material.GUNPOWDER;
            case SPIDER -> Material.STRING;
            case COW -> Material.BEEF;
            case PIG -> Material.PORKCHOP;
            case SHEEP -> Material.WHITE_WOOL;
            case CHICKEN -> Material.FEATHER;
            default -> null;
        };
        List<ItemStack> drops = new ArrayList<>();
        if (drop != null) {
            drops.add(new ItemStack(drop));
        }
        EntityDeathEvent event = new EntityDeathEvent(mob, drops);
        call(event);
        mob.remove();
        for (ItemStack item : event.getDrops()) {
            mob.getWorld().dropItemNaturally(mob.getLocation(), item);
        }
        System.out.println("[kill] " + player.getName() + " killed " + type + ", drops " + event.getDrops());
    }

    /** Fires EntityDamageByEntityEvent (a fist's 1 damage) on the player named, or on a mob of the type spawned beside. */
    private void attack(Player player, String target) {
        Entity victim = getPlayerExact(target);
        if (victim == null) {
            victim = EntityType.valueOf(target.toUpperCase()).spawn(player.getLocation().add(1, 0, 0));
        }
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, victim, 1);
        call(event);
        System.out.println("[attack] " + (event.isCancelled() ? "cancelled" : player.getName() + " hits " + target));
    }

    /** Fires PlayerInteractEvent RIGHT_CLICK_BLOCK; unless cancelled a container opens its inventory. */
    private void use(Player player, int x, int y, int z) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block);
        call(event);
        if (event.isCancelled()) {
            System.out.println("[use] cancelled");
        } else if (block.getState() instanceof Container container) {
            player.openInventory(container.getInventory());
        }
    }
}
