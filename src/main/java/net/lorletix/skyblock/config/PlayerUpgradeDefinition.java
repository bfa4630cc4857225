package net.lorletix.skyblock.config;

import org.bukkit.potion.PotionEffectType;

/**
 * Une amelioration de joueur : un {@link #effectType effet} de potion, sa puissance,
 * sa {@link #durationSeconds duree}, et ses couts pour soi ou pour l'equipe.
 **/
public record PlayerUpgradeDefinition(
        String id,
        ItemTemplate display,
        PotionEffectType effectType,
        int amplifier,
        long durationSeconds,
        CostRequirement costSelf,
        CostRequirement costTeam) {
}
