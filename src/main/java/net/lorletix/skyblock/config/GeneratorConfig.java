package net.lorletix.skyblock.config;

import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

/**
 * Generator settings: whether the feature is enabled, the fallback material, the materials it takes
 * over, and every prestige by level.
 */
public record GeneratorConfig(
        boolean enabled,
        Material fallbackMaterial,
        Set<Material> takeOver,
        Map<Integer, GeneratorPrestige> prestiges) {

    /** The highest configured prestige level, or 0 when none is configured. */
    public int maxLevel() {
        // Levels may be sparse, so this is the highest key, not the count. For example, levels 1,
        // 2 and 5 give 5.
        return prestiges.keySet().stream().max(Integer::compareTo).orElse(0);
    }

    /** The prestige at a level, or null when that level is not configured. */
    public GeneratorPrestige prestige(int level) {
        // A level between configured ones, like 3 above, is null too.
        return prestiges.get(level);
    }
}
