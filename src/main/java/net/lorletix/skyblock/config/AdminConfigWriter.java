/*
 * Writes admin-menu edits into three YAML files in the plugin data folder: generators.yml,
 * upgrades.yml and player_upgrades.yml. Each public method loads its file fresh from disk and
 * changes one or more paths. It then saves through a per-file helper, which asks ConfigManager to
 * reload that file so the running settings match the disk. Numbered sections (prestiges, upgrade
 * levels) are read into a TreeMap, re-keyed and then rewritten whole through writeIndexed and
 * setDeep. Save errors are logged rather than thrown, and the reload runs either way.
 */
package net.lorletix.skyblock.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import net.lorletix.skyblock.island.UpgradeEffectType;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;

public class AdminConfigWriter {

    private final Plugin plugin;
    private final ConfigManager configManager;

    public AdminConfigWriter(Plugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    /**
     * Builds a new File on each call, resolved against the data folder, so no file handle is kept
     * between edits.
     */
    private File generatorsFile() {
        return new File(plugin.getDataFolder(), "generators.yml");
    }

    public void setGeneratorEnabled(boolean enabled) {
        YamlConfiguration yaml = load(generatorsFile());
        yaml.set("enabled", enabled);
        saveGenerators(yaml);
    }

    public void setGeneratorFallback(Material material) {
        YamlConfiguration yaml = load(generatorsFile());
        yaml.set("fallback-material", material.name());
        saveGenerators(yaml);
    }

    public void setPrestigeName(int level, String name) {
        YamlConfiguration yaml = load(generatorsFile());
        // The level is joined into the path as text, so level 2 writes prestiges.2.display-name
        // and leaves the other keys of that prestige untouched.
        yaml.set("prestiges." + level + ".display-name", name);
        saveGenerators(yaml);
    }

    public void setPrestigeCostMoney(int level, double money) {
        YamlConfiguration yaml = load(generatorsFile());
        yaml.set("prestiges." + level + ".cost.money", money);
        saveGenerators(yaml);
    }

    public void addPrestigeCostItem(int level, Material material, int amount) {
        YamlConfiguration yaml = load(generatorsFile());
        // A missing list comes back empty, so the first item creates cost.items; entries that are
        // not maps are dropped when the list is written back.
        List<Map<String, Object>> items = readItemList(yaml, "prestiges." + level + ".cost.items");
        items.add(itemMap(material, amount));
        yaml.set("prestiges." + level + ".cost.items", items);
        saveGenerators(yaml);
    }

    public void setPrestigeCostItemAmount(int level, int index, int amount) {
        YamlConfiguration yaml = load(generatorsFile());
        List<Map<String, Object>> items = readItemList(yaml, "prestiges." + level + ".cost.items");
        // An out-of-range index changes nothing, but the file is still saved and reloaded.
        if (index >= 0 && index < items.size()) items.get(index).put("amount", amount);
        yaml.set("prestiges." + level + ".cost.items", items);
        saveGenerators(yaml);
    }

    public void removePrestigeCostItem(int level, int index) {
        YamlConfiguration yaml = load(generatorsFile());
        List<Map<String, Object>> items = readItemList(yaml, "prestiges." + level + ".cost.items");
        if (index >= 0 && index < items.size()) items.remove(index);
        yaml.set("prestiges." + level + ".cost.items", items);
        saveGenerators(yaml);
    }

    public void setPrestigeWeight(int level, Material material, double weight) {
        YamlConfiguration yaml = load(generatorsFile());
        yaml.set("prestiges." + level + ".materials." + material.name(), weight);
        saveGenerators(yaml);
    }

    public void removePrestigeWeight(int level, Material material) {
        YamlConfiguration yaml = load(generatorsFile());
        // Setting a path to null removes the key, so the material leaves the weight list entirely.
        yaml.set("prestiges." + level + ".materials." + material.name(), null);
        saveGenerators(yaml);
    }

    /**
     * Example: prestiges 0, 1, 2 with afterLevel 0 become 0, new 1, old 1 as 2, old 2 as 3. The
     * new entry gets a language-file name and a single COBBLESTONE weight of 100.
     */
    public void insertPrestigeAfter(int afterLevel) {
        YamlConfiguration yaml = load(generatorsFile());
        TreeMap<Integer, Map<String, Object>> entries = readIndexed(yaml, "prestiges");

        TreeMap<Integer, Map<String, Object>> shifted = new TreeMap<>();
        for (Map.Entry<Integer, Map<String, Object>> e : entries.entrySet()) {
            // Keys up to and including afterLevel keep their number, which leaves afterLevel + 1
            // free for the new entry.
            shifted.put(e.getKey() > afterLevel ? e.getKey() + 1 : e.getKey(), e.getValue());
        }
        Map<String, Object> blank = new LinkedHashMap<>();
        blank.put("display-name", configManager.langText("admin.generator.new-prestige-name", "&7New prestige"));
        Map<String, Object> materials = new LinkedHashMap<>();
        materials.put("COBBLESTONE", 100);
        blank.put("materials", materials);
        shifted.put(afterLevel + 1, blank);

        writeIndexed(yaml, "prestiges", shifted);
        saveGenerators(yaml);
    }

    /**
     * Prestiges are renumbered from 0 in ascending order after the removal. For example, deleting
     * 1 from 0, 1, 2 leaves 0, 1. Gaps that were already in the file are closed too.
     */
    public void deletePrestige(int level) {
        YamlConfiguration yaml = load(generatorsFile());
        TreeMap<Integer, Map<String, Object>> entries = readIndexed(yaml, "prestiges");
        entries.remove(level);

        TreeMap<Integer, Map<String, Object>> renumbered = new TreeMap<>();
        int next = 0;
        for (Map.Entry<Integer, Map<String, Object>> e : entries.entrySet()) {
            renumbered.put(next++, e.getValue());
        }
        writeIndexed(yaml, "prestiges", renumbered);
        saveGenerators(yaml);
    }

    /**
     * Reloads only generator settings; because save swallows IOException, the reload can pick up
     * the old file if writing failed.
     */
    private void saveGenerators(YamlConfiguration yaml) {
        save(yaml, generatorsFile());
        configManager.reloadGenerators();
    }

    private File upgradesFile() {
        return new File(plugin.getDataFolder(), "upgrades.yml");
    }

    public void setUpgradeName(String upgradeId, String name) {
        YamlConfiguration yaml = load(upgradesFile());
        yaml.set("upgrades." + upgradeId + ".display.name", name);
        saveUpgrades(yaml);
    }

    public void setUpgradeMaterial(String upgradeId, Material material) {
        YamlConfiguration yaml = load(upgradesFile());
        yaml.set("upgrades." + upgradeId + ".display.material", material.name());
        saveUpgrades(yaml);
    }

    public void setUpgradeType(String upgradeId, UpgradeEffectType type) {
        YamlConfiguration yaml = load(upgradesFile());
        yaml.set("upgrades." + upgradeId + ".type", type.name());
        saveUpgrades(yaml);
    }

    public void setLevelAmount(String upgradeId, int levelNumber, int amount) {
        YamlConfiguration yaml = load(upgradesFile());
        // The level number is a plain path segment, so writing a level that does not exist creates
        // it without shifting the others.
        yaml.set("upgrades." + upgradeId + ".levels." + levelNumber + ".amount", amount);
        saveUpgrades(yaml);
    }

    public void setLevelCostMoney(String upgradeId, int levelNumber, double money) {
        YamlConfiguration yaml = load(upgradesFile());
        yaml.set("upgrades." + upgradeId + ".levels." + levelNumber + ".cost.money", money);
        saveUpgrades(yaml);
    }

    public void addLevelCostItem(String upgradeId, int levelNumber, Material material, int amount) {
        YamlConfiguration yaml = load(upgradesFile());
        String path = "upgrades." + upgradeId + ".levels." + levelNumber + ".cost.items";
        List<Map<String, Object>> items = readItemList(yaml, path);
        items.add(itemMap(material, amount));
        yaml.set(path, items);
        saveUpgrades(yaml);
    }

    public void setLevelCostItemAmount(String upgradeId, int levelNumber, int index, int amount) {
        YamlConfiguration yaml = load(upgradesFile());
        String path = "upgrades." + upgradeId + ".levels." + levelNumber + ".cost.items";
        List<Map<String, Object>> items = readItemList(yaml, path);
        if (index >= 0 && index < items.size()) items.get(index).put("amount", amount);
        yaml.set(path, items);
        saveUpgrades(yaml);
    }

    public void removeLevelCostItem(String upgradeId, int levelNumber, int index) {
        YamlConfiguration yaml = load(upgradesFile());
        String path = "upgrades." + upgradeId + ".levels." + levelNumber + ".cost.items";
        List<Map<String, Object>> items = readItemList(yaml, path);
        if (index >= 0 && index < items.size()) items.remove(index);
        yaml.set(path, items);
        saveUpgrades(yaml);
    }

    /**
     * Replaces the whole rewards list with one MESSAGE reward, dropping any rewards already there.
     * A null or blank message stores an empty list rather than removing the key.
     */
    public void setLevelRewardMessage(String upgradeId, int levelNumber, String message) {
        YamlConfiguration yaml = load(upgradesFile());
        String path = "upgrades." + upgradeId + ".levels." + levelNumber + ".rewards";
        if (message == null || message.isBlank()) {
            yaml.set(path, new ArrayList<>());
        } else {
            List<Map<String, Object>> rewards = new ArrayList<>();
            Map<String, Object> reward = new LinkedHashMap<>();
            reward.put("type", "MESSAGE");
            reward.put("text", message);
            rewards.add(reward);
            yaml.set(path, rewards);
        }
        saveUpgrades(yaml);
    }

    /**
     * Same shifting as insertPrestigeAfter, but the new level holds only amount 1 and an empty
     * rewards list, with no cost section.
     */
    public void insertLevelAfter(String upgradeId, int afterLevel) {
        YamlConfiguration yaml = load(upgradesFile());
        TreeMap<Integer, Map<String, Object>> entries = readIndexed(yaml, "upgrades." + upgradeId + ".levels");

        TreeMap<Integer, Map<String, Object>> shifted = new TreeMap<>();
        for (Map.Entry<Integer, Map<String, Object>> e : entries.entrySet()) {
            int key = e.getKey();
            shifted.put(key > afterLevel ? key + 1 : key, e.getValue());
        }
        Map<String, Object> blank = new LinkedHashMap<>();
        blank.put("amount", 1);
        blank.put("rewards", new ArrayList<>());
        shifted.put(afterLevel + 1, blank);

        writeIndexed(yaml, "upgrades." + upgradeId + ".levels", shifted);
        saveUpgrades(yaml);
    }

    public void deleteLevel(String upgradeId, int levelNumber) {
        YamlConfiguration yaml = load(upgradesFile());
        TreeMap<Integer, Map<String, Object>> entries = readIndexed(yaml, "upgrades." + upgradeId + ".levels");
        entries.remove(levelNumber);

        TreeMap<Integer, Map<String, Object>> renumbered = new TreeMap<>();
        // Upgrade levels restart from 1, unlike prestiges which restart from 0. For example,
        // deleting level 2 of 1, 2, 3 leaves 1, 2.
        int next = 1;
        for (Map.Entry<Integer, Map<String, Object>> e : entries.entrySet()) {
            renumbered.put(next++, e.getValue());
        }
        writeIndexed(yaml, "upgrades." + upgradeId + ".levels", renumbered);
        saveUpgrades(yaml);
    }

    private void saveUpgrades(YamlConfiguration yaml) {
        save(yaml, upgradesFile());
        configManager.reloadUpgrades();
    }

    private File perksFile() {
        return new File(plugin.getDataFolder(), "player_upgrades.yml");
    }

    public void setPerkName(String perkId, String name) {
        YamlConfiguration yaml = load(perksFile());
        yaml.set("perks." + perkId + ".display.name", name);
        savePerks(yaml);
    }

    public void setPerkMaterial(String perkId, Material material) {
        YamlConfiguration yaml = load(perksFile());
        yaml.set("perks." + perkId + ".display.material", material.name());
        savePerks(yaml);
    }

    public void setPerkEffect(String perkId, PotionEffectType effect) {
        YamlConfiguration yaml = load(perksFile());
        // Stores the effect's name string, the same field addPerk fills with SPEED.
        yaml.set("perks." + perkId + ".effect", effect.getName());
        savePerks(yaml);
    }

    public void setPerkAmplifier(String perkId, int amplifier) {
        YamlConfiguration yaml = load(perksFile());
        yaml.set("perks." + perkId + ".amplifier", amplifier);
        savePerks(yaml);
    }

    /**
     * Stored under duration-seconds as given; addPerk's default of 3600 is one hour.
     */
    public void setPerkDuration(String perkId, long seconds) {
        YamlConfiguration yaml = load(perksFile());
        yaml.set("perks." + perkId + ".duration-seconds", seconds);
        savePerks(yaml);
    }

    public void setPerkCostSelf(String perkId, double money) {
        YamlConfiguration yaml = load(perksFile());
        yaml.set("perks." + perkId + ".cost-self.money", money);
        savePerks(yaml);
    }

    public void setPerkCostTeam(String perkId, double money) {
        YamlConfiguration yaml = load(perksFile());
        yaml.set("perks." + perkId + ".cost-team.money", money);
        savePerks(yaml);
    }

    /**
     * If newId already exists, these keys are overwritten and any other keys under it stay. Name
     * and lore come from the language file, with the literal fallbacks shown.
     */
    public void addPerk(String newId) {
        YamlConfiguration yaml = load(perksFile());

        Map<String, Object> display = new LinkedHashMap<>();
        display.put("material", "POTION");
        display.put("name", configManager.langText("admin.perks.new-perk-name", "&fNew perk"));
        display.put("lore", configManager.langLines("admin.perks.new-perk-lore", List.of("&7Description")));

        Map<String, Object> costSelf = new LinkedHashMap<>();
        costSelf.put("money", 1000);
        Map<String, Object> costTeam = new LinkedHashMap<>();
        costTeam.put("money", 5000);

        // setDeep expands the map into display.material, display.name and display.lore; the lore
        // list is set as a single value.
        setDeep(yaml, "perks." + newId + ".display", display);
        yaml.set("perks." + newId + ".effect", "SPEED");
        yaml.set("perks." + newId + ".amplifier", 0);
        yaml.set("perks." + newId + ".duration-seconds", 3600);
        setDeep(yaml, "perks." + newId + ".cost-self", costSelf);
        setDeep(yaml, "perks." + newId + ".cost-team", costTeam);
        savePerks(yaml);
    }

    public void deletePerk(String perkId) {
        YamlConfiguration yaml = load(perksFile());
        // Null on the perk's root path removes its whole subtree in one step.
        yaml.set("perks." + perkId, null);
        savePerks(yaml);
    }

    private void savePerks(YamlConfiguration yaml) {
        save(yaml, perksFile());
        configManager.reloadPlayerUpgrades();
    }

    /**
     * Bukkit returns an empty configuration for a missing file, so the first edit creates the file
     * holding only the changed keys.
     */
    private YamlConfiguration load(File file) {
        return YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Failure is logged at SEVERE and not rethrown, so the admin action appears to succeed.
     */
    private void save(YamlConfiguration yaml, File file) {
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not save " + file.getName() + " after a change made from the admin menu", e);
        }
    }

    /**
     * LinkedHashMap keeps material before amount in the written YAML.
     */
    private Map<String, Object> itemMap(Material material, int amount) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("material", material.name());
        item.put("amount", amount);
        return item;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> readItemList(YamlConfiguration yaml, String path) {
        List<?> raw = yaml.getList(path);
        List<Map<String, Object>> result = new ArrayList<>();
        if (raw == null) return result;
        for (Object o : raw) {
            if (o instanceof Map<?, ?> m) result.add((Map<String, Object>) m);
        }
        return result;
    }

    /**
     * Returns a TreeMap so entries sort numerically: key "10" comes after "9", not after "1".
     */
    private TreeMap<Integer, Map<String, Object>> readIndexed(YamlConfiguration yaml, String path) {
        TreeMap<Integer, Map<String, Object>> result = new TreeMap<>();
        ConfigurationSection section = yaml.getConfigurationSection(path);
        if (section == null) return result;
        // Only direct children are read; a key that is not a number, or a numbered key holding a
        // plain value, is skipped.
        for (String key : section.getKeys(false)) {
            try {
                int index = Integer.parseInt(key);
                ConfigurationSection child = section.getConfigurationSection(key);
                // getValues(true) returns nested values under dotted keys such as cost.money,
                // which setDeep joins back under the new index.
                if (child != null) result.put(index, child.getValues(true));
            } catch (NumberFormatException ignored) {
                // keys that are not numbers are skipped
            }
        }
        return result;
    }

    /**
     * The section is cleared first so entries under old numbers do not survive; without it,
     * deleting from 0, 1, 2 would leave a stale 2 beside the renumbered 0 and 1.
     */
    private void writeIndexed(YamlConfiguration yaml, String path, Map<Integer, Map<String, Object>> data) {
        yaml.set(path, null);
        for (Map.Entry<Integer, Map<String, Object>> e : data.entrySet()) {
            setDeep(yaml, path + "." + e.getKey(), e.getValue());
        }
    }

    /**
     * Nested maps become dotted paths: {materials: {COBBLESTONE: 100}} at prestiges.1 sets
     * prestiges.1.materials.COBBLESTONE to 100. Lists and other values are set as they are.
     */
    private void setDeep(YamlConfiguration yaml, String path, Object value) {
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                setDeep(yaml, path + "." + entry.getKey(), entry.getValue());
            }
        } else {
            yaml.set(path, value);
        }
    }
}
