package net.lorletix.skyblock.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A price: money plus items, read once from a configuration section by {@link #fromSection}.
 */
public record CostRequirement(double money, List<CostRequirement.ItemCost> items) {

    /** One item consumed by the cost. */
    public record ItemCost(Material material, int amount, String customName) {
    }

    public static final CostRequirement NONE = new CostRequirement(0.0, List.of());

    /** No money (zero or less) and no items are required. */
    public boolean isFree() {
        // Negative money counts as free. NaN money does not, because the comparison is false.
        return money <= 0.0 && items.isEmpty();
    }

    /**
     * Whether the configured price is a real one: the money is finite and not negative, and every
     * item amount is positive.
     */
    public boolean isSane() {
        // NaN, infinite or negative money fails. Items are checked only for their amounts.
        if (!Double.isFinite(money) || money < 0.0) {
            return false;
        }
        for (ItemCost item : items) {
            if (item.amount() <= 0) {
                return false;
            }
        }
        return true;
    }

    public static CostRequirement fromSection(ConfigurationSection section) {
        if (section == null) {
            return NONE;
        }
        // Missing money means 0.0.
        double money = section.getDouble("money", 0.0);
        List<ItemCost> items = new ArrayList<>();
        ConfigurationSection itemsSection = section.getConfigurationSection("items");
        // Two layouts are accepted: a section of named item sections, or a list of maps. The
        // section form wins when both could apply.
        if (itemsSection != null) {
          for (String key : itemsSection.getKeys(false)) {
            ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
            // Entries under items that are not sections are skipped.
            if (itemSection == null) {
                continue;
            }
            addItemCost(items, itemSection.getString("material", ""),
                            itemSection.getInt("amount", 1), itemSection.getString("custom-name", null));
            }
        } else if (section.isList("items")) {
            for (Map<?, ?> raw : section.getMapList("items")) {
                Object materialName = raw.get("material");
                if (materialName == null) {
                    continue;
                }
                Object amountRaw = raw.get("amount");
                // A non-number amount (for example the text "5") falls back to 1. A decimal is
                // truncated: 2.9 gives 2.
                int amount = amountRaw instanceof Number n ? n.intValue() : 1;
                Object customNameRaw = raw.get("custom-name");
                addItemCost(items, String.valueOf(materialName), amount,
                        customNameRaw != null ? String.valueOf(customNameRaw) : null);
            }
        }
        // Amounts are not range-checked here. isSane reports zero or negative ones.
        return new CostRequirement(money, items);
    }

    /**
     * Resolves the material, skipping unknown ones, and translates {@code &} color codes in the custom
     * name.
     */
    private static void addItemCost(List<ItemCost> items, String materialName, int amount, String customName) {
        // Unknown material names drop the item silently, so a typo makes the cost cheaper rather
        // than failing.
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            return;
        }
        String translatedName = customName != null
                ? ChatColor.translateAlternateColorCodes('&', customName) : null;
        items.add(new ItemCost(material, amount, translatedName));
    }
}
