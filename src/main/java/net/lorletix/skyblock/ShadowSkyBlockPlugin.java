package net.lorletix.skyblock;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.util.Locale;
import java.util.logging.Level;

import net.lorletix.skyblock.bank.BankService;
import net.lorletix.skyblock.chat.IslandChatListener;
import net.lorletix.skyblock.chat.IslandChatService;
import net.lorletix.skyblock.commands.IslandCommand;
import net.lorletix.skyblock.config.AdminConfigWriter;
import net.lorletix.skyblock.config.ConfigManager;
import net.lorletix.skyblock.config.ConfigMigrator;
import net.lorletix.skyblock.db.BankRepository;
import net.lorletix.skyblock.db.Database;
import net.lorletix.skyblock.db.DatabaseWriter;
import net.lorletix.skyblock.db.IslandRepository;
import net.lorletix.skyblock.db.LikeRepository;
import net.lorletix.skyblock.db.MissionRepository;
import net.lorletix.skyblock.db.PlayerPerkRepository;
import net.lorletix.skyblock.db.PlayerRepository;
import net.lorletix.skyblock.db.SqlBankRepository;
import net.lorletix.skyblock.db.SqlIslandRepository;
import net.lorletix.skyblock.db.SqlLikeRepository;
import net.lorletix.skyblock.db.SqlMissionRepository;
import net.lorletix.skyblock.db.SqlPlayerPerkRepository;
import net.lorletix.skyblock.db.SqlPlayerRepository;
import net.lorletix.skyblock.db.SqlUpgradeRepository;
import net.lorletix.skyblock.db.UpgradeRepository;
import net.lorletix.skyblock.economy.EconomyService;
import net.lorletix.skyblock.generators.GeneratorService;
import net.lorletix.skyblock.gui.MenuManager;
import net.lorletix.skyblock.island.DeleteCooldownService;
import net.lorletix.skyblock.island.HubRegionService;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandEnvironmentService;
import net.lorletix.skyblock.island.IslandLevelCalculator;
import net.lorletix.skyblock.island.IslandLevelListener;
import net.lorletix.skyblock.island.IslandManager;
import net.lorletix.skyblock.island.IslandRulesService;
import net.lorletix.skyblock.island.PendingInvites;
import net.lorletix.skyblock.island.PrivateDimensionService;
import net.lorletix.skyblock.island.VoidGenerator;
import net.lorletix.skyblock.leaderboard.LeaderboardService;
import net.lorletix.skyblock.leaderboard.LikeService;
import net.lorletix.skyblock.license.LicenseService;
import net.lorletix.skyblock.license.Limits;
import net.lorletix.skyblock.listeners.DeathRespawnListener;
import net.lorletix.skyblock.listeners.GeneratorListener;
import net.lorletix.skyblock.listeners.HubGuardListener;
import net.lorletix.skyblock.listeners.IslandProtectionListener;
import net.lorletix.skyblock.listeners.IslandRulesListener;
import net.lorletix.skyblock.listeners.PlayerJoinListener;
import net.lorletix.skyblock.listeners.PortalGuardListener;
import net.lorletix.skyblock.listeners.UpgradeEffectsListener;
import net.lorletix.skyblock.listeners.VoidFallCatchListener;
import net.lorletix.skyblock.metrics.Metrics;
import net.lorletix.skyblock.missions.MissionListener;
import net.lorletix.skyblock.missions.MissionService;
import net.lorletix.skyblock.perks.PlayerPerkService;
import net.lorletix.skyblock.placeholder.ShadowSkyBlockExpansion;
import net.lorletix.skyblock.schematics.SchematicService;
import net.lorletix.skyblock.scoreboard.ScoreboardService;
import net.lorletix.skyblock.suite.SuiteBridge;
import net.lorletix.skyblock.task.Scheduler;
import net.lorletix.skyblock.upgrades.UpgradeService;
import net.lorletix.skyblock.util.AdminConfirmPrompt;
import net.lorletix.skyblock.util.ChatInputPrompt;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Biome;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point. It builds every service in a fixed dependency order in onEnable, exposes
 * them through getters, and tears them down in a matching order in onDisable. Getters return null
 * for anything that onEnable had not reached yet.
 */
public class ShadowSkyBlockPlugin extends JavaPlugin {

    private Database database;
    private DatabaseWriter databaseWriter;
    private IslandManager islandManager;
    private Messages messages;
    private PendingInvites pendingInvites;
    private ConfigManager configManager;
    private MenuManager menuManager;
    private EconomyService economyService;
    private UpgradeService upgradeService;
    private MissionService missionService;
    private SchematicService schematicService;
    private PlayerRepository playerRepository;
    private ScoreboardService scoreboardService;
    private IslandChatService islandChatService;
    private LikeService likeService;
    private LeaderboardService leaderboardService;
    private PlayerPerkService playerPerkService;
    private ChatInputPrompt chatInputPrompt;
    private BankService bankService;
    private GeneratorService generatorService;
    private DeleteCooldownService deleteCooldownService;
    private IslandRulesService islandRulesService;
    private AdminConfigWriter adminConfigWriter;
    /** Confirmation prompt for admin commands. */
    private final AdminConfirmPrompt adminConfirmPrompt = new AdminConfirmPrompt(this, "island");
    private IslandEnvironmentService islandEnvironmentService;
    private LicenseService licenseService;
    private SuiteBridge suiteBridge;
    /** Manages the optional private Nether/End. */
    private PrivateDimensionService privateDimensionService;
    /** Manages the position-based hub region. */
    private HubRegionService hubRegionService;
    private String skyblockWorldName;
    private ScheduledTask autosaveTask;
    /**
     * Unified scheduling layer: routes tasks to global/region/async scopes.
     * Built in onEnable before any service that schedules anything.
     */
    private Scheduler scheduler;

    /**
     * bStats handle (analytics with opt-out). Built in onEnable and stopped in
     * onDisable; the charts read the current state at each shipment interval.
     */
    private Metrics metrics;

    /** Calculates and aggregates level contributions. */
    private IslandLevelCalculator islandLevelCalculator;

    @Override
    public void onEnable() {
        LicenseFile.ensure(getDataFolder(), "ShadowSkyBlock", "island", getLogger());
        // Write the default config.yml from the jar if it is missing, before reloading it.
        saveDefaultConfig();

        // Unified scheduling layer, before the first ensureSpawnPlatform call.
        scheduler = new Scheduler(this);

        // Migration runs before reloadConfig, so the in-memory config is read from the migrated
        // files. If migration fails, startup continues with the files unchanged.
        migrateConfigFiles();
        reloadConfig();
        messages = new Messages(this);
        // The license service is built and started before the first limits() or feature() call.
        // Until this field is set, limits() returns Limits.FULL.
        licenseService = new LicenseService(this);
        licenseService.start();
        // The currency is set BEFORE ConfigManager.loadAll, which uses it in
        // config validation.
        economyService = new EconomyService(this);
        // Cross-plugin suite bridge.
        suiteBridge = new SuiteBridge(this);
        configManager = new ConfigManager(this, messages, economyService);
        configManager.loadAll();

        String worldName = getConfig().getString("island.world-name", "skyblock_world");
        skyblockWorldName = worldName;
        int spacing = getConfig().getInt("island.spacing", 250);
        int height = getConfig().getInt("island.height", 100);
        int startingRadius = getConfig().getInt("island.starting-radius", 20);

        // The skyblock world must be loaded before getSpawnLocation runs. Otherwise a
        // 'spawn.world' that names it does not resolve, and the spawn falls back to the default
        // world.
        loadOrCreateSkyblockWorld(worldName);
        // Private Nether/End worlds: created at startup, only if the license has
        // the "Private Nether and End" feature.
        if (licenseService.feature("Private Nether and End", limits().privateDimensions())) {
            // This runs only at startup. If the feature is granted later at runtime, these worlds
            // are not created until the next enable.
            loadOrCreatePrivateDimensionWorlds();
        }

        // Spawn point: read from config, build the base platform where the player
        // arrives and set it as the world spawn.
        Location spawnPoint = getSpawnLocation();
        // Before the platform, which asks it whether the hub schematic can be pasted.
        schematicService = new SchematicService(this);
        // The platform is built before the world spawn is set, and both run in the same task
        // scoped to the spawn's location. spawnPoint can be null when no world is loaded; both
        // methods return early in that case.
        scheduler.runAt(spawnPoint, () -> {
            ensureSpawnPlatform(worldName, spawnPoint);
            applyWorldSpawn(spawnPoint);
        });

        database = new Database(this);
        // Buffered single-thread writer over the db connection.
        databaseWriter = new DatabaseWriter(this);
        IslandRepository islandRepository = new SqlIslandRepository(database, this);
        UpgradeRepository upgradeRepository = new SqlUpgradeRepository(database, this);
        MissionRepository missionRepository = new SqlMissionRepository(database, this);
        playerRepository = new SqlPlayerRepository(database, this);
        LikeRepository likeRepository = new SqlLikeRepository(database, this);
        PlayerPerkRepository playerPerkRepository = new SqlPlayerPerkRepository(database, this);
        BankRepository bankRepository = new SqlBankRepository(database, this);

        // Island geometry (spacing, height, starting radius) comes from config read once here. A
        // reloadContent does not pass new values to the manager.
        islandManager = new IslandManager(this, islandRepository, databaseWriter, spacing, height, startingRadius, worldName, configManager.getBankStartingBalance());

        // Sync load at startup: all islands and their upgrades in memory.
        for (Island island : islandRepository.loadAll()) {
            // Each island is registered first, and then its upgrade levels are merged into its
            // existing map. This costs one upgrade query per island, all synchronous during
            // enable.
            islandManager.registerLoadedIsland(island);
            island.getUpgradeLevels().putAll(upgradeRepository.loadLevels(island.getId()));
        }

        pendingInvites = new PendingInvites();
        menuManager = new MenuManager();
        missionService = new MissionService(this, missionRepository, islandManager, configManager);
        upgradeService = new UpgradeService(this, islandManager, upgradeRepository, economyService, missionService);
        // Reconcile the member limit bought with upgrades with the current configuration.
        int repaired = 0;
        // This must run after every island is registered and after the upgrade service exists. It
        // only logs when at least one island was changed.
        for (Island loaded : islandManager.getAllIslands()) {
            if (upgradeService.repairMemberLimit(loaded)) repaired++;
        }
        if (repaired > 0) getLogger().info("Restored the member limit bought with upgrades on " + repaired + " islands.");

        // This needs both the scheduler and schematicService. It must stay after the schematic
        // service is constructed.
        ensureHubSchematic();
        // The scoreboard service is instantiated before the command.
        scoreboardService = new ScoreboardService(this);
        islandChatService = new IslandChatService(this);
        likeService = new LikeService(this, likeRepository);
        leaderboardService = new LeaderboardService(this);
        playerPerkService = new PlayerPerkService(this, playerPerkRepository);
        chatInputPrompt = new ChatInputPrompt(this);
        bankService = new BankService(this, bankRepository);
        // Instantiated before the generator listener.
        generatorService = new GeneratorService(this);
        deleteCooldownService = new DeleteCooldownService(this, playerRepository);
        islandRulesService = new IslandRulesService(this, islandRepository);
        adminConfigWriter = new AdminConfigWriter(this, configManager);
        islandEnvironmentService = new IslandEnvironmentService(this);

        // Private Nether/End service: instantiated unconditionally.
        privateDimensionService = new PrivateDimensionService(this);

        // Position-based hub service: instantiated unconditionally.
        hubRegionService = new HubRegionService(this);

        IslandCommand islandCommand = new IslandCommand(this, islandManager, messages, pendingInvites);
        // A plugin.yml without the command declared would make this null.
        PluginCommand islandCommandRegistration = getCommand("island");
        if (islandCommandRegistration != null) {
            islandCommandRegistration.setExecutor(islandCommand);
            islandCommandRegistration.setTabCompleter(islandCommand);
        } else {
            getLogger().severe("Command 'island' not found in plugin.yml: something is wrong with the plugin jar.");
        }

        Bukkit.getPluginManager().registerEvents(
                new IslandProtectionListener(this, islandManager, configManager, messages, worldName), this);
        Bukkit.getPluginManager().registerEvents(menuManager, this);
        // The listener is registered only if the license grants Missions at enable time. A later
        // edition change at runtime neither adds it nor removes it.
        if (licenseService.feature("Missions", limits().missions()))
            Bukkit.getPluginManager().registerEvents(new MissionListener(missionService), this);
        Bukkit.getPluginManager().registerEvents(new IslandLevelListener(this, islandManager, configManager), this);
        // startAutoTask is called again by reloadContent. A restart must therefore replace the
        // running task, not add a second one.
        islandLevelCalculator = new IslandLevelCalculator(this);
        islandLevelCalculator.startAutoTask();
        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(this, playerRepository, scoreboardService), this);
        Bukkit.getPluginManager().registerEvents(new IslandChatListener(islandChatService), this);
        Bukkit.getPluginManager().registerEvents(chatInputPrompt, this);
        Bukkit.getPluginManager().registerEvents(new GeneratorListener(this), this);
        Bukkit.getPluginManager().registerEvents(new IslandRulesListener(this), this);
        Bukkit.getPluginManager().registerEvents(new UpgradeEffectsListener(this), this);
        Bukkit.getPluginManager().registerEvents(new DeathRespawnListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PortalGuardListener(this), this);
        Bukkit.getPluginManager().registerEvents(new HubGuardListener(this), this);
        Bukkit.getPluginManager().registerEvents(new VoidFallCatchListener(this), this);

        suiteBridge.enable();
        scoreboardService.start();

        islandEnvironmentService.start();

        // PlaceholderAPI is checked only once, at enable. If it loads after this plugin, no
        // expansion is registered.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Canonical namespace and bsb alias: two registrations, identical placeholders.
            new ShadowSkyBlockExpansion(this, "shadowskyblock").register();
            new ShadowSkyBlockExpansion(this, "bsb").register();
            getLogger().info("Placeholders registered with PlaceholderAPI (%shadowskyblock_...% and %bsb_...%, identical).");
        }

        // Players already online (e.g. after a reload): show the scoreboard to those
        // who have it enabled (default or preference).
        for (Player online : Bukkit.getOnlinePlayers()) {
            // This reads the stored preference, with the config default used when the player has
            // none. The show call is scheduled on the player's own scope, not run inline.
            boolean enabled = playerRepository.loadScoreboardEnabled(
                    online.getUniqueId(), configManager.getScoreboardConfig().enabledByDefault());
            if (enabled) scheduler.runFor(online, () -> scoreboardService.show(online));
        }

        // Periodic save of the skyblock world so that built islands
        // survive a hard stop.
        int autosaveTicks = 20 * 60 * 2; // 2 minutes
        // The interval is 20 ticks per second × 60 × 2 = 2400 ticks, which is two minutes. The
        // initial delay is the same, so the first save happens two minutes after enable, not
        // immediately.
        autosaveTask = scheduler.globalTimer(() -> {
            // The world is looked up by name on every run. If it has been unloaded, the save is
            // skipped instead of failing.
            World world = Bukkit.getWorld(skyblockWorldName);
            if (world != null) world.save();
        }, autosaveTicks, autosaveTicks);

        startMetrics();

        getLogger().info(getName() + " enabled. Skyblock world: " + worldName);
    }

    /**
     * Starts bStats. The charts are evaluated at each shipment: the tier is read
     * live, so the signal remains valid if the edition changes at runtime. It is
     * disabled by the `metrics.enabled` key of config.yml.
     */
    private void startMetrics() {
        try {
            // The boolean from 'metrics.enabled' (default true) is handed to Metrics.create. The
            // charts are lambdas, so licenseService and economyService are read at each shipment,
            // not now.
            metrics = Metrics.create(this, getConfig().getBoolean("metrics.enabled", true));
            metrics
                    .chart("edition", () -> licenseService.tier().name().toLowerCase(Locale.ROOT))
                    .chart("economy", () -> economyService.source().chartLabel());
            metrics.start();
        } catch (Throwable failure) { // metrics malfunction must not take the plugin down
            getLogger().warning("bStats did not start (the plugin runs normally): " + failure);
        }
    }

    @Override
    public void onDisable() {
        // Metrics stops first of all: nothing must enqueue a shipment while the
        // rest of the plugin shuts down.
        if (metrics != null) {
            metrics.stop();
            // Setting the field to null keeps a second onDisable from stopping the same instance
            // twice.
            metrics = null;
        }
        // Every step is null-guarded because onDisable can run after onEnable failed partway, with
        // later fields never set.
        if (suiteBridge != null) suiteBridge.disable();
        // The required order is: stop producers (autosave, scoreboard, environment, scheduler
        // tasks), then stop the writer, then flush islands synchronously, then save the world,
        // then close the database. The database closes last because both the writer and the flush
        // still use the connection.
        if (autosaveTask != null) autosaveTask.cancel();
        if (scoreboardService != null) scoreboardService.stop();
        if (islandEnvironmentService != null) islandEnvironmentService.stop();
        // Cancels all pending scheduler tasks before the final flush.
        if (scheduler != null) scheduler.cancelAll();
        // The writer is stopped BEFORE flushAllSynchronously() below: both write
        // on the connection, the synchronous flush must not overlap that of the worker.
        if (databaseWriter != null) databaseWriter.shutdown();
        // Pending (dirty) islands are written synchronously to the db, so that a
        // hard stop right after onDisable does not lose data.
        if (islandManager != null) islandManager.flushAllSynchronously();
        // Save the world too.
        World world = skyblockWorldName != null ? Bukkit.getWorld(skyblockWorldName) : null;
        if (world != null) world.save();
        if (database != null) database.close();
        getLogger().info(getName() + " disabled.");
    }

    /** Unified scheduling layer (global/region/async scopes); see {@link Scheduler}. */
    public Scheduler scheduler() { return scheduler; }

    public IslandLevelCalculator getIslandLevelCalculator() { return islandLevelCalculator; }

    public IslandManager getIslandManager() {
        return islandManager;
    }

    public Messages getMessages() {
        return messages;
    }

    public Database getDatabase() {
        return database;
    }

    /** Buffered single-thread writer over the db connection; see {@link DatabaseWriter}. */
    public DatabaseWriter getDatabaseWriter() {
        return databaseWriter;
    }

    public PendingInvites getPendingInvites() {
        return pendingInvites;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }

    public EconomyService getEconomyService() {
        return economyService;
    }

    public UpgradeService getUpgradeService() {
        return upgradeService;
    }

    public MissionService getMissionService() {
        return missionService;
    }

    public SchematicService getSchematicService() {
        return schematicService;
    }

    public PlayerRepository getPlayerRepository() {
        return playerRepository;
    }

    public ScoreboardService getScoreboardService() {
        return scoreboardService;
    }

    public IslandChatService getIslandChatService() {
        return islandChatService;
    }

    public LikeService getLikeService() {
        return likeService;
    }

    public LeaderboardService getLeaderboardService() {
        return leaderboardService;
    }

    public PlayerPerkService getPlayerPerkService() {
        return playerPerkService;
    }

    public ChatInputPrompt getChatInputPrompt() {
        return chatInputPrompt;
    }

    public BankService getBankService() {
        return bankService;
    }

    public GeneratorService getGeneratorService() {
        return generatorService;
    }

    public DeleteCooldownService getDeleteCooldownService() {
        return deleteCooldownService;
    }

    public IslandRulesService getIslandRulesService() {
        return islandRulesService;
    }

    public AdminConfigWriter getAdminConfigWriter() {
        return adminConfigWriter;
    }

    /** Confirmation prompt for admin commands. */
    public AdminConfirmPrompt getAdminConfirmPrompt() {
        return adminConfirmPrompt;
    }

    /** See {@link IslandEnvironmentService}. */
    public IslandEnvironmentService getIslandEnvironmentService() {
        return islandEnvironmentService;
    }

    /**
     * The edition licensing layer.
     * On the handlers use {@link #limits()} to apply the granted limits.
     */
    public LicenseService getLicense() {
        return licenseService;
    }

    /**
     * Limits and features of the current edition: see {@link Limits}. Full limits
     * while the license service is not yet built. Do not cache it beyond the single
     * operation: the edition can change at runtime.
     */
    public Limits limits() {
        // This is safe to call from code that runs before licenseService is constructed. The
        // result must not be stored, because the edition can change at runtime.
        return licenseService == null ? Limits.FULL : licenseService.limits();
    }

    /** The cross-plugin suite bridge. */
    public SuiteBridge getSuiteBridge() {
        return suiteBridge;
    }

    public String getSkyblockWorldName() {
        return skyblockWorldName;
    }

    /** Position-based hub region service. */
    public HubRegionService getHubRegionService() {
        return hubRegionService;
    }

    /** Optional private Nether/End service. */
    public PrivateDimensionService getPrivateDimensionService() {
        return privateDimensionService;
    }

    /**
     * Reloads config, messages and content WITHOUT touching the plugin lifecycle:
     * scheduled tasks, event listeners and command handlers stay installed.
     */
    public void reloadContent() {
        // Same order as onEnable: migrate, reload the file, then messages, then the config
        // manager. Each step reads what the previous one produced.
        migrateConfigFiles();
        reloadConfig();
        messages.reload();
        configManager.loadAll();
        // Restart the level task so the reloaded settings apply right away.
        if (islandLevelCalculator != null) {
            islandLevelCalculator.startAutoTask();
        }
        // The scoreboard configuration changes with the reload: restart the service
        // and re-show it to those who have it enabled.
        if (scoreboardService != null) {
            scoreboardService.stop();
            scoreboardService.start();
            for (Player online : Bukkit.getOnlinePlayers()) {
                // Players who already see the scoreboard are skipped, as are players whose stored
                // preference (or the config default) is off. Only the rest get a new show task.
                if (scoreboardService.isVisible(online.getUniqueId())
                        || !playerRepository.loadScoreboardEnabled(
                        online.getUniqueId(), configManager.getScoreboardConfig().enabledByDefault())) continue;
                scheduler.runFor(online, () -> scoreboardService.show(online));
            }
        }
    }

    /**
     * Reconciles the configuration files (see {@link ConfigMigrator}). A failure is
     * logged and the plugin starts anyway with the files as they are.
     */
    private void migrateConfigFiles() {
        try {
            new ConfigMigrator(getDataFolder(), getFile(),
                    getLogger(), getName(), getPluginMeta().getVersion()).run();
        } catch (Throwable t) { // the migration is safety-net infrastructure: never the reason you don't load
            getLogger().log(Level.WARNING,
                    "Could not update the configuration files: the plugin starts anyway, with the files exactly as they are.", t);
        }
    }

    /**
     * Reads the 'spawn' section of config.yml and returns the arrival point for all
     * players. Fallback on the default world's spawn if the section is missing or the
     * world doesn't exist: partial config degrades, it doesn't crash.
     */
    public Location getSpawnLocation() {
        ConfigurationSection section = getConfig().getConfigurationSection("spawn");
        if (section != null) {
            World world = Bukkit.getWorld(section.getString("world", ""));
            if (world != null) {
                double x = section.getDouble("x");
                double y = section.getDouble("y");
                double z = section.getDouble("z");
                // Missing keys read as 0.0. A section with only 'world' therefore yields 0,0,0
                // facing yaw 0 and pitch 0.
                float yaw = (float) section.getDouble("yaw");
                float pitch = (float) section.getDouble("pitch");
                return new Location(world, x, y, z, yaw, pitch);
            }
        }
        getLogger().warning("The 'spawn' section of config.yml is missing or names a world that does not exist: using the default world's spawn.");
        // This returns null only when no world is loaded at all. Every caller in this class checks
        // for null before using the location.
        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0).getSpawnLocation();
    }

    /** Points the world's default spawn at the configured point. */
    private void applyWorldSpawn(Location spawn) {
        if (spawn == null || spawn.getWorld() == null) return;
        spawn.getWorld().setSpawnLocation(spawn);
    }

    /**
     * If the 'spawn' world is the skyblock world and the block below the point is empty
     * (e.g. first launch), it builds a small square platform under the player's feet.
     * Skipped if `spawn.schematic` is set and WorldEdit holds that file.
     */
    private void ensureSpawnPlatform(String worldName, Location spawn) {
        // The platform is only built when the spawn point lies in the skyblock world named by
        // 'island.world-name'.
        if (spawn == null || spawn.getWorld() == null
                || !spawn.getWorld().getName().equals(worldName)) return;
        String schematicName = getConfig().getString("spawn.schematic", "");
        // When a hub schematic is configured and can be pasted, the platform is left out entirely,
        // and the hub is pasted by ensureHubSchematic instead.
        if (schematicName != null && !schematicName.isBlank()) {
            File hub = schematicService.worldEditSchematic(schematicName);
            if (hub != null && hub.exists()) return;
        }

        int baseX = spawn.getBlockX();
        // The player's feet are at floorY+1: the platform sits one block below.
        int baseY = spawn.getBlockY() - 1;
        int baseZ = spawn.getBlockZ();

        // Only the centre block is checked. Any non-air block there, such as a platform from an
        // earlier start, stops the build, so restarts never overwrite what is there.
        if (spawn.getWorld().getBlockAt(baseX, baseY, baseZ).getType() != Material.AIR) return;

        // Negative radii are clamped to 0. A radius of 4 gives a 9×9 square of 81 blocks; a radius
        // of 0 gives a single block.
        int radius = Math.max(0, getConfig().getInt("spawn.platform-radius", 4));
        Material platformMaterial = Material.matchMaterial(
                getConfig().getString("spawn.platform-material", "SMOOTH_QUARTZ"));
        if (platformMaterial == null) {
            getLogger().warning("'spawn.platform-material' in config.yml is not a valid material: using SMOOTH_QUARTZ.");
            platformMaterial = Material.SMOOTH_QUARTZ;
        }

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                spawn.getWorld().getBlockAt(baseX + dx, baseY, baseZ + dz)
                        .setType(platformMaterial, false);
            }
        }
        // baseY + 1 is logged so the message shows the feet position that players arrive at.
        getLogger().info("Built a spawn platform at " + baseX + "," + (baseY + 1) + "," + baseZ + ".");
    }

    /**
     * Pastes the spawn hub from `spawn.schematic`, if set. No hard dependency on
     * WorldEdit/FAWE: without these, or without the schematic file, the spawn stays
     * on the platform and the reason is logged.
     */
    private void ensureHubSchematic() {
        String schematicName = getConfig().getString("spawn.schematic", "");
        if (schematicName == null || schematicName.isBlank()) return;
        Location spawn = getSpawnLocation();
        if (spawn == null || spawn.getWorld() == null) return;
        // The paste check runs in the spawn location's scheduler scope, because it reads blocks
        // there.
        scheduler.runAt(spawn, () -> pasteHubIfClear(schematicName, spawn));
    }

    /** Pastes the hub only if the area around the spawn point is still empty. */
    private void pasteHubIfClear(String schematicName, Location spawn) {
        // Once a hub has been pasted, the area is no longer all air. Later starts therefore skip
        // the paste instead of pasting again.
        if (!isAreaClear(spawn)) return;
        File file = schematicService.worldEditSchematic(schematicName);
        if (file == null) {
            getLogger().info("spawn.schematic ('" + schematicName + "'): WorldEdit/FastAsyncWorldEdit is not installed, the hub stays the quartz platform.");
        } else if (!file.exists()) {
            getLogger().info("spawn.schematic ('" + schematicName + "') is not in " + file.getParent() + ": the hub stays the quartz platform.");
        } else {
            getLogger().info("Pasting the hub ('" + schematicName + "') at the spawn point...");
            // The log message is written whenever the future completes. This method does not wait
            // for the paste.
            schematicService.paste(file, spawn).thenAccept(success ->
                    getLogger().info(success
                            ? "Hub pasted."
                            : "Pasting the hub failed: see the error above."));
        }
    }

    /** The area is clear if every block within the radius at the center's height is air. */
    private boolean isAreaClear(Location center) {
        // Only one horizontal layer is checked, at the centre's block height: 17×17 = 289 blocks
        // for radius 8. Blocks above or below that layer do not count.
        final int radius = 8;
        int baseX = center.getBlockX();
        int baseY = center.getBlockY();
        int baseZ = center.getBlockZ();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (center.getWorld().getBlockAt(baseX + dx, baseY, baseZ + dz).getType() != Material.AIR) {
                    return false;
                }
            }
        }
        return true;
    }

    private void loadOrCreateSkyblockWorld(String worldName) {
        World existing = Bukkit.getWorld(worldName);
        // An existing world is used as it is. Its generator and spawn point are not re-applied.
        if (existing != null) return;

        WorldCreator creator = new WorldCreator(worldName);
        creator.generator(new VoidGenerator());
        creator.environment(World.Environment.NORMAL);
        World world = Bukkit.createWorld(creator);
        if (world != null) {
            // Both monster and animal spawning are enabled in the skyblock world.
            world.setSpawnFlags(true, true);
            // The spawn is set one block above the island height at 0,0. With the default height
            // of 100, that gives y=101.
            world.setSpawnLocation(0, getConfig().getInt("island.height", 100) + 1, 0);
        }
    }

    /**
     * Pre-creates the private Nether and End void worlds at the names configured in
     * {@code island.private-nether-world-name} / {@code island.private-end-world-name}.
     * Called from {@link #onEnable()} only when the license has the feature.
     *
     * <p>The environment is set to NETHER/THE_END respectively.
     */
    private void loadOrCreatePrivateDimensionWorlds() {
        createVoidWorldIfMissing(
                getConfig().getString("island.private-nether-world-name", "skyblock_world_nether"),
                World.Environment.NETHER, Biome.NETHER_WASTES
        );
        createVoidWorldIfMissing(
                getConfig().getString("island.private-end-world-name", "skyblock_world_the_end"),
                World.Environment.THE_END, Biome.THE_END
        );
    }

    private void createVoidWorldIfMissing(String worldName, World.Environment environment, Biome biome) {
        // As with the main world, a world that already exists is left untouched, and its spawn
        // flags are not reset.
        if (Bukkit.getWorld(worldName) != null) return;
        WorldCreator creator = new WorldCreator(worldName);
        creator.generator(new VoidGenerator(biome));
        creator.environment(environment);
        World world = Bukkit.createWorld(creator);
        if (world != null) {
            // No natural monster or animal spawning in these worlds.
            world.setSpawnFlags(false, false);
        }
    }

}
