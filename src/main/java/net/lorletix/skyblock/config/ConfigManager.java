/*
 * Reads ten YAML files from the plugin data folder into typed definitions and caches them in
 * fields that the public getters return. loadAll runs one private loader per file in a fixed
 * sequence, and the reloadGenerators, reloadUpgrades and reloadPlayerUpgrades methods rerun a
 * single loader. Each loader copies the bundled default file when it is missing, then parses it,
 * logging and skipping bad entries. Texts go through LocalizedText together with the Messages
 * lookups, and unresolved interface texts fall back to built-in defaults. The map fields are
 * cleared and refilled in place, so a caller holding a returned map sees the next reload's
 * contents.
 */
package net.lorletix.skyblock.config;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.skyblock.Messages;
import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.economy.EconomyService;
import net.lorletix.skyblock.island.IslandPermission;
import net.lorletix.skyblock.island.MissionObjectiveType;
import net.lorletix.skyblock.island.MissionPeriod;
import net.lorletix.skyblock.island.MissionScope;
import net.lorletix.skyblock.island.UpgradeEffectType;
import net.lorletix.skyblock.rewards.Reward;
import net.lorletix.skyblock.rewards.RewardExecutor;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

/** Loads and caches all YAML configuration files. */
public class ConfigManager {

    /**
     * Supplies the data folder, the bundled default files copied by saveResource, and the logger
     * used for every warning and summary line.
     */
    private final JavaPlugin plugin;
    /**
     * Lookup for language keys, passed to LocalizedText as rawOrNull/rawListOrNull and to reward
     * parsing.
     */
    private final Messages messages;
    /**
     * Handed to RewardExecutor when reward lists are parsed, and told which currency to use by
     * loadEconomy.
     */
    private final EconomyService economy;

    /**
     * Role definitions keyed by the YAML key, in file order because the map is a LinkedHashMap;
     * emptied at the start of every loadRoles.
     */
    private final Map<String, RoleDefinition> roles = new LinkedHashMap<>();
    /**
     * Replaced on each loadRoles from "default-role"; nothing here checks that the id is present
     * in roles.
     */
    private String defaultRoleId = "member";
    private final Map<String, MenuDefinition> menus = new LinkedHashMap<>();
    /**
     * Items from the "common" section of menus.yml, looked up by key through getCommonItem.
     */
    private final Map<String, MenuSlotItem> commonMenuItems = new LinkedHashMap<>();
    private final Map<String, UpgradeDefinition> upgrades = new LinkedHashMap<>();
    private final Map<String, MissionDefinition> missions = new LinkedHashMap<>();
    /**
     * Null until loadAll has run loadScoreboard; each load swaps in a new object rather than
     * editing it.
     */
    private ScoreboardConfig scoreboardConfig;
    /**
     * Null until loadIslandLevels has run; replaced as a whole on each load.
     */
    private IslandLevelConfig islandLevelConfig;

    /**
     * Replaced by a new list on each loadStarterChest; callers only ever receive clones through
     * getStarterChestItems.
     */
    private List<ItemStack> starterChestItems = new ArrayList<>();
    private List<String> fallbackChestSignLines = new ArrayList<>();
    private final Map<String, PlayerUpgradeDefinition> playerUpgrades = new LinkedHashMap<>();
    /**
     * Bank settings from economy.yml; loadEconomy clamps the minimum, maximum and history size but
     * not the starting balance.
     */
    private double bankStartingBalance;
    private double bankMinTransaction;
    private double bankMaxTransaction;
    private int bankHistorySize;

    /**
     * Null until loadGenerators has run; replaced as a whole on each load.
     */
    private GeneratorConfig generatorConfig;

    /**
     * Only stores the collaborators, so every getter returns null, zero or an empty map until
     * loadAll is called.
     */
    public ConfigManager(JavaPlugin plugin, Messages messages, EconomyService economy) {
        this.plugin = plugin;
        this.messages = messages;
        this.economy = economy;
    }

    /** (Re)loads all configuration files. */
    public void loadAll() {
        // Each loader touches only its own fields. loadEconomy comes last, so the reward lists
        // built by loadUpgrades and loadMissions receive the EconomyService before this pass sets
        // its currency.
        loadRoles();
        loadMenus();
        loadUpgrades();
        loadMissions();
        loadScoreboard();
        loadIslandLevels();
        loadStarterChest();
        loadPlayerUpgrades();
        loadGenerators();
        loadEconomy();
    }

    private void loadRoles() {
        // Cleared first, so a missing "roles" section or a file with only bad roles leaves no
        // roles at all rather than stale ones.
        roles.clear();
        File file = new File(plugin.getDataFolder(), "roles.yml");
        // Passing false to saveResource keeps an existing file; the bundled copy is written only
        // when none is present.
        if (!file.exists()) plugin.saveResource("roles.yml", false);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        defaultRoleId = yaml.getString("default-role", "member");
        ConfigurationSection rolesSection = yaml.getConfigurationSection("roles");
        // On this early return defaultRoleId has already been updated while roles stays empty.
        if (rolesSection == null) {
            plugin.getLogger().warning("roles.yml holds no role at all: members other than the owner will not be able to do anything on an island.");
            return;
        }
        for (String roleId : rolesSection.getKeys(false)) {
            ConfigurationSection s = rolesSection.getConfigurationSection(roleId);
            // A key holding a plain value instead of a section is skipped silently.
            if (s == null) continue;
            String displayName = LocalizedText.text(s, "display-name", messages::rawOrNull,
                    "roles." + roleId + ".display-name", roleId);
            // Priority defaults to 0 when absent; its meaning depends on the callers that compare
            // roles.
            int priority = s.getInt("priority", 0);
            Set<IslandPermission> permissions = new LinkedHashSet<>();
            for (String permName : s.getStringList("permissions")) {
                try {
                    // Names are trimmed and upper-cased before the enum lookup, so " x " is tried
                    // as "X"; an unknown name logs a warning and the role keeps its other
                    // permissions.
                    permissions.add(IslandPermission.valueOf(permName.trim().toUpperCase()));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().log(Level.WARNING, "roles.yml: unknown permission '" + permName + "' in role '" + roleId + "', ignored.");
                }
            }
            // Permissions are kept in a LinkedHashSet, so duplicates collapse and file order is
            // preserved.
            roles.put(roleId, new RoleDefinition(roleId, displayName, priority, permissions));
        }
        plugin.getLogger().info("Loaded " + roles.size() + " roles from roles.yml.");
    }

    private void loadMenus() {
        // Both maps are cleared so that removed menus and common items disappear on reload.
        menus.clear();
        commonMenuItems.clear();
        File file = new File(plugin.getDataFolder(), "menus.yml");
        if (!file.exists()) plugin.saveResource("menus.yml", false);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // les pictos et les textes banals partagés entre les menus (menus.yml → common:)
        ConfigurationSection commonSection = yaml.getConfigurationSection("common");
        if (commonSection != null) {
            // Every key is read, and a key that is not a section still produces the BARRIER
            // placeholder from readSlotItem rather than being dropped.
            for (String key : commonSection.getKeys(false))
                commonMenuItems.put(key, readSlotItem(commonSection.getConfigurationSection(key),
                        "menus.common." + key));
        }
        ConfigurationSection menusSection = yaml.getConfigurationSection("menus");
        if (menusSection != null) {
            for (String menuId : menusSection.getKeys(false)) {
                ConfigurationSection menuSection = menusSection.getConfigurationSection(menuId);
                if (menuSection == null) continue;
                String title = LocalizedText.text(menuSection, "title", messages::rawOrNull,
                        "menus." + menuId + ".title", menuId);
                // Menus without a size get 27 slots; the value is not checked against inventory
                // sizes here.
                int size = menuSection.getInt("size", 27);
                Map<String, MenuSlotItem> items = new LinkedHashMap<>();
                ConfigurationSection itemsSection = menuSection.getConfigurationSection("items");
                if (itemsSection != null) {
                    for (String itemKey : itemsSection.getKeys(false))
                        items.put(itemKey, readSlotItem(itemsSection.getConfigurationSection(itemKey),
                                "menus." + menuId + ".items." + itemKey));
                }
                // « frame » et « accent » : matériaux optionnels du cadre du menu
                String frameName = menuSection.getString("frame");
                String accentName = menuSection.getString("accent");
                // An unknown frame or accent name makes matchMaterial return null, the same as
                // leaving it out, and no warning is logged.
                Material frame = frameName == null ? null : Material.matchMaterial(frameName);
                Material accent = accentName == null ? null : Material.matchMaterial(accentName);
                // The items map keeps the order of the "items" section; each item carries its own
                // slot number.
                menus.put(menuId, new MenuDefinition(title, size, items, frame, accent));
            }
        }
        plugin.getLogger().info("Loaded " + menus.size() + " menus from menus.yml.");
    }

    /**
     * A missing section yields a BARRIER in slot 0 labelled with gui.config-error, or "&cConfig
     * error" when the language file lacks that key.
     */
    private MenuSlotItem readSlotItem(ConfigurationSection section, String key) {
        if (section == null) return new MenuSlotItem(0, new ItemTemplate(Material.BARRIER,
                langText("gui.config-error", "&cConfig error"), List.of()));
        int slot = section.getInt("slot", 0);
        // Only the material is taken from this template; name and lore are resolved again below so
        // that language keys can override them.
        ItemTemplate shape = ItemTemplate.fromSection(section, Material.BARRIER, "");
        // The language key is built from the path, for example "menus.main.items.close.name" for
        // item close in menu main.
        String name = LocalizedText.text(section, "name", messages::rawOrNull, key + ".name", "");
        List<String> lore = LocalizedText.lines(section, "lore", messages::rawListOrNull,
                key + ".lore", List.of());
        // Slot defaults to 0 when absent, so several items without a slot all land on the first
        // slot.
        return new MenuSlotItem(slot, new ItemTemplate(shape.material(), name, lore));
    }

    // textes de l'interface : repli sur la valeur par défaut quand la clé manque dans le fichier de langue
    String langText(String key, String fallback) {
        String text = messages.rawOrNull(key);
        return text != null ? text : fallback;
    }

    List<String> langLines(String key, List<String> fallback) {
        List<String> lines = messages.rawListOrNull(key);
        return lines != null ? lines : fallback;
    }

    private void loadUpgrades() {
        // Cleared before parsing, so an upgrade removed from the file, or one now invalid, is no
        // longer offered after a reload.
        upgrades.clear();
        File file = new File(plugin.getDataFolder(), "upgrades.yml");
        if (!file.exists()) plugin.saveResource("upgrades.yml", false);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection upgradesSection = yaml.getConfigurationSection("upgrades");
        if (upgradesSection == null) {
            plugin.getLogger().info("upgrades.yml defines no upgrade.");
            return;
        }
        for (String upgradeId : upgradesSection.getKeys(false)) {
            ConfigurationSection s = upgradesSection.getConfigurationSection(upgradeId);
            if (s == null) continue;
            // Without a display section the icon falls back to PAPER, with the upgrade id as
            // default name.
            ItemTemplate display = ItemTemplate.fromSection(s.getConfigurationSection("display"),
                    Material.PAPER, upgradeId);
            UpgradeEffectType type;
            try {
                // A missing type becomes "", which valueOf rejects, so an upgrade without a type
                // is skipped with the same warning as an unknown one.
                type = UpgradeEffectType.valueOf(s.getString("type", "").toUpperCase());
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("upgrades.yml: unknown type for upgrade '" + upgradeId + "', ignored.");
                continue;
            }
            Set<Material> materials = new LinkedHashSet<>();
            for (String raw : s.getStringList("materials")) {
                Material material = Material.matchMaterial(raw);
                if (material == null) {
                    plugin.getLogger().warning("upgrades.yml: '" + raw + "' in upgrade '" + upgradeId + "' is not a material, ignored.");
                    continue;
                }
                materials.add(material);
            }
            // A negative base-limit is raised to 0.
            int baseLimit = Math.max(0, s.getInt("base-limit", 0));
            // BLOCK_LIMIT needs at least one valid material; if every listed name is unknown, the
            // upgrade is skipped after the per-name warnings.
            if (type == UpgradeEffectType.BLOCK_LIMIT && materials.isEmpty()) {
                plugin.getLogger().warning("upgrades.yml: upgrade '" + upgradeId + "' is a BLOCK_LIMIT without 'materials', ignored.");
                continue;
            }
            ConfigurationSection levelsSection = s.getConfigurationSection("levels");
            if (levelsSection == null) {
                plugin.getLogger().warning("upgrades.yml: upgrade '" + upgradeId + "' has no 'levels', ignored.");
                continue;
            }
            Map<Integer, UpgradeLevel> levels = new LinkedHashMap<>();
            for (String levelKey : levelsSection.getKeys(false)) {
                int levelNumber;
                try {
                    // Level keys must be integers: "3" becomes level 3, "three" is skipped with a
                    // warning.
                    levelNumber = Integer.parseInt(levelKey);
                } catch (NumberFormatException e) {
                    plugin.getLogger().warning("upgrades.yml: non-numeric level '" + levelKey + "' in upgrade '" + upgradeId + "', ignored.");
                    continue;
                }
                ConfigurationSection levelSection = levelsSection.getConfigurationSection(levelKey);
                if (levelSection == null) continue;
                int amount = levelSection.getInt("amount", 0);
                // The cost comes from whatever CostRequirement.fromSection builds, including when
                // the "cost" section is absent.
                CostRequirement cost = CostRequirement.fromSection(levelSection.getConfigurationSection("cost"));
                List<Reward> rewards = RewardExecutor.parseList(plugin, messages, economy,
                        levelSection.getMapList("rewards"), "upgrades.yml -> " + upgradeId + " -> level " + levelNumber);
                String rawDuration = levelSection.getString("duration", "");
                // A blank or absent duration gives 0, which the warning below treats as a
                // permanent level.
                long duration = parseDurationMillis(rawDuration);
                // Only a non-blank value that parsed to zero or less is reported, so a plain
                // missing duration stays silent.
                if (duration <= 0 && rawDuration != null && !rawDuration.isBlank()) {
                    // durée renseignée mais inlisible : le niveau reste PERMANENT, on le signale dans la console
                    plugin.getLogger().warning("upgrades.yml: duration '" + rawDuration
                            + "' of upgrade '" + upgradeId + "' level " + levelNumber
                            + " is not readable (use 2h, 90m, 3d, 1h30m or seconds): that level is PERMANENT until it is fixed.");
                }
                // Levels are stored in file order under their number and are not sorted, so "2"
                // listed before "1" stays in that order.
                levels.put(levelNumber, new UpgradeLevel(levelNumber, amount, cost, rewards, duration));
            }
            // An upgrade whose level keys are all non-numeric or not sections is dropped.
            if (levels.isEmpty()) {
                plugin.getLogger().warning("upgrades.yml: upgrade '" + upgradeId + "' has no valid level, ignored.");
                continue;
            }
            upgrades.put(upgradeId,
                    new UpgradeDefinition(upgradeId, display, type, levels, materials, baseLimit));
        }
        // la version gratuite ne garde que les premières améliorations, dans l'ordre du fichier
        int allowed = plugin instanceof ShadowSkyBlockPlugin skyblock
                ? skyblock.limits().maxUpgrades() : -1;
        // allowed is -1 when the plugin is not a ShadowSkyBlockPlugin, which means no cap. With
        // five upgrades and allowed 3, the fourth and fifth in file order are removed; with
        // allowed 0 all are removed.
        if (allowed >= 0 && upgrades.size() > allowed) {
            List<String> dropped = new ArrayList<>(upgrades.keySet()).subList(allowed, upgrades.size());
            plugin.getLogger().info("upgrades.yml: " + dropped.size() + " upgrades beyond the " + allowed
                    + " of the free version are not active (" + String.join(", ", dropped)
                    + "). A licence key switches them all on.");
            // Removes the cut ids from the map; the log line above has already listed them.
            for (String id : new ArrayList<>(dropped)) upgrades.remove(id);
        }
        plugin.getLogger().info("Loaded " + upgrades.size() + " upgrades from upgrades.yml.");
    }

    /**
     * Returns the live map, which the next loadUpgrades clears and refills.
     */
    public Map<String, UpgradeDefinition> getUpgrades() {
        return upgrades;
    }

    /** Converts a duration such as « 2h », « 90m », « 3d », « 1h30m », « 45s » or « 600 » into milliseconds. Zero if unreadable. */
    static long parseDurationMillis(String raw) {
        // Null or blank gives 0, the same result as unreadable text, so callers cannot tell the
        // two apart.
        if (raw == null || raw.isBlank()) return 0;
        // Spaces are removed and commas become dots, so "1 h 30 m" reads as "1h30m" and "1,5h" as
        // "1.5h".
        String text = raw.trim().toLowerCase(Locale.ROOT).replace(" ", "").replace(',', '.');
        // A bare number is seconds: "600" gives 600000 and "1.5" gives 1500.
        if (text.matches("\\d+(\\.\\d+)?")) { // nombre nu = secondes
            return Math.round(Double.parseDouble(text) * 1000L);
        }
        long total = 0;
        // Each number-and-unit pair is read separately, so units may repeat or come in any order;
        // "30m1h" gives the same result as "1h30m".
        Matcher matcher = Pattern.compile("(\\d+(?:\\.\\d+)?)([dhms])").matcher(text);
        int consumed = 0;
        while (matcher.find()) {
            double value = Double.parseDouble(matcher.group(1));
            // For "1h30m", the first pair gives 3600000 and the second 1800000, for a total of
            // 5400000.
            double millis = switch (matcher.group(2)) {
                case "d" -> value * 86_400_000L;
                case "h" -> value * 3_600_000L;
                case "m" -> value * 60_000L;
                default -> value * 1_000L; // s
            };
            total += Math.round(millis);
            // Counts the characters covered by the pairs; the result is kept only if this count
            // equals the text length. "2h" covers 2 of 2, while "2hx" covers 2 of 3, so the whole
            // value becomes 0.
            consumed += matcher.end() - matcher.start();
        }
        // tout le texte doit avoir été lu (« 2x » est inlisible, pas « 2h »)
        return consumed == text.length() ? total : 0;
    }

    /**
     * Null for an unknown id, including an upgrade cut by the free-version limit.
     */
    public UpgradeDefinition getUpgrade(String upgradeId) {
        return upgrades.get(upgradeId);
    }

    private void loadMissions() {
        // Cleared first, so missions deleted from the file vanish on reload.
        missions.clear();
        File file = new File(plugin.getDataFolder(), "missions.yml");
        if (!file.exists()) plugin.saveResource("missions.yml", false);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection missionsSection = yaml.getConfigurationSection("missions");
        if (missionsSection == null) {
            plugin.getLogger().info("missions.yml defines no mission.");
            return;
        }
        for (String missionId : missionsSection.getKeys(false)) {
            ConfigurationSection s = missionsSection.getConfigurationSection(missionId);
            if (s == null) continue;
            ItemTemplate display = ItemTemplate.fromSection(s.getConfigurationSection("display"),
                    Material.BOOK, missionId);
            MissionScope scope;
            try {
                // Scope defaults to PLAYER when absent; an unknown value skips the mission.
                scope = MissionScope.valueOf(s.getString("scope", "PLAYER").toUpperCase());
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("missions.yml: unknown scope for mission '" + missionId + "', ignored.");
                continue;
            }
            ConfigurationSection objectiveSection = s.getConfigurationSection("objective");
            if (objectiveSection == null) {
                plugin.getLogger().warning("missions.yml: no 'objective' for mission '" + missionId + "', ignored.");
                continue;
            }
            MissionObjectiveType objectiveType;
            try {
                // An absent objective type becomes "", which valueOf rejects, so the mission is
                // skipped.
                objectiveType = MissionObjectiveType.valueOf(objectiveSection.getString("type", "").toUpperCase());
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("missions.yml: unknown objective type for mission '" + missionId + "', ignored.");
                continue;
            }
            String materialName = objectiveSection.getString("material", null);
            // An unknown material name gives null silently, the same as leaving "material" out.
            Material material = materialName != null ? Material.matchMaterial(materialName) : null;
            String customName = objectiveSection.getString("custom-name", null);
            // Turns &-codes into colour codes so the name can be compared with coloured item
            // names.
            if (customName != null) customName = ChatColor.translateAlternateColorCodes('&', customName);
            // Defaults to 1; it is the fallback amount for levels and the objective amount in the
            // single-level form.
            int amount = objectiveSection.getInt("amount", 1);
            // durée de réinitialisation de la mission
            MissionPeriod period = MissionPeriod.fromName(s.getString("period", "PERMANENT"), MissionPeriod.PERMANENT);
            // une mission peut avoir plusieurs paliers (levels:), sinon un seul palier avec rewards:
            List<MissionLevel> levels = new ArrayList<>();
            // A non-empty "levels" list takes precedence, and the top-level "rewards" is then not
            // read.
            List<Map<?, ?>> rawLevels = s.getMapList("levels");
            if (rawLevels == null || rawLevels.isEmpty()) {
                // Single-level form: the level amount is raised to at least 1, but the objective
                // below keeps the raw amount, so amount 0 gives a level of 1 and an objective of
                // 0.
                levels.add(new MissionLevel(1, Math.max(1, amount),
                        RewardExecutor.parseList(plugin, messages, economy, s.getMapList("rewards"),
                                "missions.yml -> " + missionId)));
            } else {
                int number = 1;
                // Levels are numbered from 1 by list position, not by any key in the entry.
                for (Map<?, ?> raw : rawLevels) {
                    Object rawAmount = raw.get("amount");
                    // A missing or non-numeric amount falls back to the mission amount; the result
                    // is then raised to at least 1.
                    int levelAmount = rawAmount instanceof Number n ? n.intValue() : amount;
                    List<Map<?, ?>> rewardMaps = new ArrayList<>();
                    // Only map entries of a "rewards" list are kept; strings and other values are
                    // dropped without warning.
                    if (raw.get("rewards") instanceof List<?> list)
                        for (Object o : list)
                            if (o instanceof Map<?, ?> m) rewardMaps.add(m);
                    levels.add(new MissionLevel(number, Math.max(1, levelAmount),
                            RewardExecutor.parseList(plugin, messages, economy, rewardMaps,
                                    "missions.yml -> " + missionId + " level " + number)));
                    number++;
                }
                // With levels, the objective amount becomes the first level's clamped amount:
                // levels of 10 and 50 give an objective of 10.
                amount = levels.get(0).amount();
            }
            MissionObjective objective = new MissionObjective(objectiveType, material, customName, amount);
            missions.put(missionId, new MissionDefinition(missionId, display, scope, period, objective, levels));
        }
        plugin.getLogger().info("Loaded " + missions.size() + " missions from missions.yml.");
    }

    /**
     * Live map in file order, refilled by each loadMissions.
     */
    public Map<String, MissionDefinition> getMissions() {
        return missions;
    }

    public MenuDefinition getMenu(String menuId) {
        return menus.get(menuId);
    }

    /** Un objet de menus.yml → common:, partagé entre les menus. Null s'il n'y est pas. */
    public MenuSlotItem getCommonItem(String key) {
        // Null for a key not in the "common" section.
        return commonMenuItems.get(key);
    }

    public RoleDefinition getRole(String roleId) {
        // A null id returns null directly instead of querying the map.
        return roleId == null ? null : roles.get(roleId);
    }

    /** All roles, in roles.yml order. */
    public Map<String, RoleDefinition> getRoles() {
        return roles;
    }

    public String getDefaultRoleId() {
        return defaultRoleId;
    }

    private void loadScoreboard() {
        File file = new File(plugin.getDataFolder(), "island_scoreboard.yml");
        if (!file.exists()) plugin.saveResource("island_scoreboard.yml", false);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // The sidebar is off unless the file enables it, while the next two flags default to true.
        boolean enabled = yaml.getBoolean("enabled", false);
        // par défaut, le sidebar de l'île n'est affiché que dans le monde skyblock
        boolean onlyInSkyblockWorld = yaml.getBoolean("only-in-skyblock-world", true);
        boolean enabledByDefault = yaml.getBoolean("enabled-by-default", true);
        // The update interval in ticks defaults to 20 and is not clamped.
        long interval = yaml.getLong("update-interval-ticks", 20);
        String title = yaml.getString("title", "&b&lShadowSkyBlock");
        List<String> lines = LocalizedText.lines(yaml, "lines", messages::rawListOrNull,
                "scoreboard.lines", List.of());
        List<String> noIslandLines = LocalizedText.lines(yaml, "no-island-lines", messages::rawListOrNull,
                "scoreboard.no-island-lines", List.of());
        // Lines and no-island lines come from the file or the language keys scoreboard.lines and
        // scoreboard.no-island-lines, and are empty when neither exists.
        scoreboardConfig = new ScoreboardConfig(enabled, onlyInSkyblockWorld, enabledByDefault, interval, title, lines, noIslandLines);
        if (!enabled) plugin.getLogger().info("Island scoreboard switched off in island_scoreboard.yml (enabled: false): the sidebar stays with whoever manages it on this server.");
        else plugin.getLogger().info("Island scoreboard loaded from island_scoreboard.yml (" + lines.size() + " lines"
                + (onlyInSkyblockWorld ? ", in the skyblock world only" : ", in every world") + ").");
    }

    public ScoreboardConfig getScoreboardConfig() {
        return scoreboardConfig;
    }

    private void loadIslandLevels() {
        File file = new File(plugin.getDataFolder(), "island_levels.yml");
        if (!file.exists()) plugin.saveResource("island_levels.yml", false);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Raised to at least 1, so a zero or negative value cannot leave a level worth no points.
        int pointsPerLevel = Math.max(1, yaml.getInt("points-per-level", 100));
        Map<Material, Integer> blockPoints = new LinkedHashMap<>();
        ConfigurationSection blocksSection = yaml.getConfigurationSection("blocks");
        if (blocksSection != null) {
            for (String key : blocksSection.getKeys(false)) {
                // Keys are material names; unknown ones are skipped with a warning.
                Material material = Material.matchMaterial(key);
                if (material == null) {
                    plugin.getLogger().warning("island_levels.yml: unknown material '" + key + "', ignored.");
                    continue;
                }
                // Points are stored as read, without a bound, and a non-numeric value reads as 0
                // through getInt.
                blockPoints.put(material, blocksSection.getInt(key));
            }
        }
        islandLevelConfig = new IslandLevelConfig(pointsPerLevel, blockPoints);
        plugin.getLogger().info("Loaded " + blockPoints.size() + " scoring blocks from island_levels.yml.");
    }

    public IslandLevelConfig getIslandLevelConfig() {
        return islandLevelConfig;
    }

    private void loadStarterChest() {
        File file = new File(plugin.getDataFolder(), "starter_chest.yml");
        if (!file.exists()) plugin.saveResource("starter_chest.yml", false);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        List<ItemStack> items = new ArrayList<>();
        for (Map<?, ?> raw : yaml.getMapList("items")) {
            Object materialRaw = raw.get("material");
            // Entries without "material" are skipped silently; unknown names get a warning.
            if (materialRaw == null) continue;
            Material material = Material.matchMaterial(String.valueOf(materialRaw));
            if (material == null) {
                plugin.getLogger().warning("starter_chest.yml: unknown material '" + materialRaw + "', ignored.");
                continue;
            }
            // Amount defaults to 1 when missing or non-numeric and is passed to ItemStack as read.
            int amount = raw.get("amount") instanceof Number n ? n.intValue() : 1;
            items.add(new ItemStack(material, amount));
        }
        // The list is swapped only after parsing, so readers see either the old list or the
        // complete new one.
        starterChestItems = items;
        // Sign lines come from the file or from the starter-chest.fallback-sign language key, and
        // are empty if neither exists.
        fallbackChestSignLines = LocalizedText.lines(yaml, "fallback-sign", messages::rawListOrNull,
                "starter-chest.fallback-sign", List.of());
        plugin.getLogger().info("Loaded " + items.size() + " starter chest items from starter_chest.yml.");
    }

    /** The sign lines read from starter_chest.yml (fallback-sign). */
    public List<String> getFallbackChestSignLines() {
        return fallbackChestSignLines;
    }

    /** Fresh copies of the starter chest items (one new ItemStack per call). */
    public List<ItemStack> getStarterChestItems() {
        // Cloning each stack means callers can change or hand out the items without altering the
        // cached ones.
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack item : starterChestItems) copy.add(item.clone());
        return copy;
    }

    private void loadPlayerUpgrades() {
        // Cleared first, so removed perks disappear on reload.
        playerUpgrades.clear();
        File file = new File(plugin.getDataFolder(), "player_upgrades.yml");
        if (!file.exists()) plugin.saveResource("player_upgrades.yml", false);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection perksSection = yaml.getConfigurationSection("perks");
        if (perksSection == null) {
            plugin.getLogger().info("player_upgrades.yml defines no personal perk.");
            return;
        }
        for (String perkId : perksSection.getKeys(false)) {
            ConfigurationSection s = perksSection.getConfigurationSection(perkId);
            if (s == null) continue;
            ItemTemplate display = ItemTemplate.fromSection(s.getConfigurationSection("display"),
                    Material.POTION, perkId);
            // The effect is looked up by its name; a missing or unknown name skips the perk.
            PotionEffectType effect = PotionEffectType.getByName(s.getString("effect", ""));
            if (effect == null) {
                plugin.getLogger().warning("player_upgrades.yml: unknown effect for perk '" + perkId + "', ignored.");
                continue;
            }
            int amplifier = s.getInt("amplifier", 0);
            // Duration is in seconds and defaults to 3600, one hour.
            long duration = s.getLong("duration-seconds", 3600);
            // Separate costs for buying the perk for oneself and for the team; each section may be
            // absent.
            CostRequirement costSelf = CostRequirement.fromSection(s.getConfigurationSection("cost-self"));
            CostRequirement costTeam = CostRequirement.fromSection(s.getConfigurationSection("cost-team"));
            playerUpgrades.put(perkId, new PlayerUpgradeDefinition(perkId, display, effect, amplifier, duration, costSelf, costTeam));
        }
        plugin.getLogger().info("Loaded " + playerUpgrades.size() + " personal perks from player_upgrades.yml.");
    }

    private void loadGenerators() {
        File file = new File(plugin.getDataFolder(), "generators.yml");
        if (!file.exists()) plugin.saveResource("generators.yml", false);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        boolean enabled = yaml.getBoolean("enabled", true);
        // fallback-material defaults to COBBLESTONE when absent.
        Material fallback = Material.matchMaterial(yaml.getString("fallback-material", "COBBLESTONE"));
        // A fallback that is unknown or is an item rather than a placeable block is replaced by
        // COBBLESTONE.
        if (fallback == null || !fallback.isBlock()) {
            plugin.getLogger().warning("generators.yml: 'fallback-material' is "
                    + (fallback == null ? "unknown" : "an item, not a block") + ", using COBBLESTONE.");
            fallback = Material.COBBLESTONE;
        }
        Set<Material> takeOver = new LinkedHashSet<>();
        for (String raw : yaml.getStringList("takes-over")) {
            Material material = Material.matchMaterial(raw);
            if (material == null) {
                plugin.getLogger().warning("generators.yml: unknown material '" + raw + "' in 'takes-over', ignored.");
                continue;
            }
            takeOver.add(material);
        }
        // An empty or all-invalid takes-over list becomes COBBLESTONE alone, so the set is never
        // empty.
        if (takeOver.isEmpty()) takeOver.add(Material.COBBLESTONE);

        Map<Integer, GeneratorPrestige> prestiges = new LinkedHashMap<>();
        ConfigurationSection prestigesSection = yaml.getConfigurationSection("prestiges");
        if (prestigesSection != null) {
            for (String levelKey : prestigesSection.getKeys(false)) {
                int levelNumber;
                try {
                    // Prestige keys must be integers; others are skipped with a warning.
                    levelNumber = Integer.parseInt(levelKey);
                } catch (NumberFormatException e) {
                    plugin.getLogger().warning("generators.yml: non-numeric level '" + levelKey + "', ignored.");
                    continue;
                }
                ConfigurationSection s = prestigesSection.getConfigurationSection(levelKey);
                if (s == null) continue;
                // Without display-name, the language text gets its %level% replaced: "Level
                // %level%" at prestige 3 gives "Level 3".
                String displayName = s.getString("display-name",
                        langText("generator.default-name", "Level %level%").replace("%level%", String.valueOf(levelNumber)));
                CostRequirement cost = CostRequirement.fromSection(s.getConfigurationSection("cost"));
                // Weights are read by GeneratorPrestige, which is given the block check as the
                // material filter and the logger for its warnings.
                Map<Material, Double> weights = GeneratorPrestige.readWeights(
                        s.getConfigurationSection("materials"), levelNumber,
                        Material::isBlock, plugin.getLogger()::warning);
                // aucun matériau valide : le prestige est ignoré
                if (weights.isEmpty()) {
                    plugin.getLogger().warning("generators.yml: prestige " + levelNumber + " has no valid material, ignored.");
                    continue;
                }
                // Prestiges keep file order under their number and are not sorted.
                prestiges.put(levelNumber, new GeneratorPrestige(levelNumber, displayName, cost, weights));
            }
        }
        // The new config is built from the parsed values and replaces the old one in a single
        // assignment.
        generatorConfig = new GeneratorConfig(enabled, fallback, takeOver, prestiges);
        plugin.getLogger().info("Loaded " + prestiges.size() + " generator prestiges from generators.yml.");
    }

    public GeneratorConfig getGeneratorConfig() { return generatorConfig; }

    public Map<String, PlayerUpgradeDefinition> getPlayerUpgrades() { return playerUpgrades; }

    public PlayerUpgradeDefinition getPlayerUpgrade(String id) { return playerUpgrades.get(id); }

    /**
     * Rereads generators.yml alone; the other cached settings are kept as they are.
     */
    public void reloadGenerators() { loadGenerators(); }

    /**
     * Rereads upgrades.yml alone and applies the free-version cap again.
     */
    public void reloadUpgrades() { loadUpgrades(); }

    public void reloadPlayerUpgrades() { loadPlayerUpgrades(); }

    // --- economy.yml --- currency + banks

    private void loadEconomy() {
        // Unlike other loaders, this one also changes another object's state, since the currency
        // is pushed into EconomyService.
        File file = new File(plugin.getDataFolder(), "economy.yml");
        if (!file.exists()) plugin.saveResource("economy.yml", false);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // la devise utilisée par le service d'économie
        economy.useCurrency(yaml.getString("currency", ""));
        // The starting balance is taken as read, so a negative value is kept.
        bankStartingBalance = yaml.getDouble("bank.starting-balance", 0);
        // Raised to at least 0.01, so a configured 0 becomes 0.01.
        bankMinTransaction = Math.max(0.01, yaml.getDouble("bank.min-transaction", 0.01));
        // Never below the minimum: min 50 with max 10 gives max 50.
        bankMaxTransaction = Math.max(bankMinTransaction, yaml.getDouble("bank.max-transaction", 1_000_000));
        // At least 1 history entry is kept; the default is 200.
        bankHistorySize = Math.max(1, yaml.getInt("bank.history-size", 200));
        plugin.getLogger().info("Economy settings loaded from economy.yml.");
    }

    /**
     * These return the values from the last loadEconomy, and zero before it has run.
     */
    public double getBankStartingBalance() { return bankStartingBalance; }
    public double getBankMinTransaction() { return bankMinTransaction; }
    public double getBankMaxTransaction() { return bankMaxTransaction; }
    public int getBankHistorySize() { return bankHistorySize; }
}
