package net.lorletix.skyblock.config;

import java.util.Map;
import java.util.Set;

import net.lorletix.skyblock.island.UpgradeEffectType;

import org.bukkit.Material;

/**
 * Une amelioration d'ile et ses {@link #levels niveaux}. Pour une limite de blocs,
 * {@link #materials} liste les materiaux concernes et {@link #baseLimit} la limite de depart.
 **/
public record UpgradeDefinition(
        String id,
        ItemTemplate display,
        UpgradeEffectType type,
        Map<Integer, UpgradeLevel> levels,
        Set<Material> materials,
        int baseLimit) {
    public UpgradeDefinition {
        // A null set becomes empty, so covers() is false. Set.copyOf makes an unmodifiable copy
        // and throws on a null element.
        materials = materials == null ? Set.of() : Set.copyOf(materials);
        // A negative base limit is raised to 0.
        baseLimit = Math.max(0, baseLimit);
    }

    /**
     * L'amelioration limite-t-elle ce block ?
     **/
    public boolean covers(final Material material) {
        // Only a BLOCK_LIMIT upgrade covers a material, whatever materials lists.
        return this.type == UpgradeEffectType.BLOCK_LIMIT && this.materials.contains(material);
    }

    /**
     * L'amelioration a-t-elle un niveau qui expire ?
     **/
    public boolean timed() {
        for (final UpgradeLevel level : this.levels.values()) {
            if (level.durationMillis() > 0) {
                return true;
            }
        }
        return false;
    }

    public int maxLevel() {
        // This is the highest level number, not the count. Levels 1, 2 and 5 give 5, yet level(3)
        // returns null. An empty map gives 0.
        return this.levels.keySet().stream().max(Integer::compareTo).orElse(0);
    }

    /**
     * Le detail d'un niveau, ou {@code null} si ce niveau n'est pas defini.
     **/
    public UpgradeLevel level(final int levelNumber) {
        return this.levels.get(levelNumber);
    }
}
