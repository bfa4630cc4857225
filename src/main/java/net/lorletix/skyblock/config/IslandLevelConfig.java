package net.lorletix.skyblock.config;

import java.util.Map;

import org.bukkit.Material;

/**
 * Le calcul de niveau d'ile : chaque block vaut des points, et {@link #pointsPerLevel}
 * points font un niveau.
 **/
public record IslandLevelConfig(int pointsPerLevel, Map<Material, Integer> blockPoints) {
    /**
     * Les points d'un block ; un block absent de la map vaut 0.
     **/
    public int pointsFor(final Material material) {
        return this.blockPoints.getOrDefault(material, 0);
    }

    /**
     * Traduit un nombre de points en niveau ; 0 si {@link #pointsPerLevel} n'est pas positif.
     **/
    public long levelFor(final long points) {
        // A zero or negative pointsPerLevel would otherwise divide by zero or give negative
        // levels.
        if (this.pointsPerLevel <= 0) {
            return 0;
        }
        // Integer division truncates. 250 points at 100 per level give level 2.
        return points / this.pointsPerLevel;
    }
}
