package net.lorletix.skyblock.config;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A config-driven item: material, raw name and raw lore ({@code &} codes and placeholders untouched).
 */
public record ItemTemplate(Material material, String name, List<String> lore) {

    /**
     * Reads {@code material}, {@code name} and {@code lore} from one section. A missing section, or
     * a missing or unknown material, gives the fallback.
     */
    public static ItemTemplate fromSection(ConfigurationSection section, Material fallback, String defaultName) {
        if (section == null) {
            return new ItemTemplate(fallback, defaultName, List.of());
        }
        String materialName = section.getString("material");
        Material material = materialName == null ? null : Material.matchMaterial(materialName);
        return new ItemTemplate(material != null ? material : fallback, section.getString("name", defaultName),
                LocalizedText.lines(section, "lore", key -> null, null, List.of()));
    }
}
