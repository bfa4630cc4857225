package net.lorletix.skyblock.config;

import java.util.List;

/**
 * Le panneau lateral de l'ile : son comportement (active, monde dedie, affichage par
 * defaut, cadence de mise a jour) et son modele ({@link #title}, les lignes, et celles
 * affichees sans ile).
 **/
public record ScoreboardConfig(
        boolean enabled,
        boolean onlyInSkyblockWorld,
        boolean enabledByDefault,
        long updateIntervalTicks,
        String title,
        List<String> lines,
        List<String> noIslandLines
) {
}
