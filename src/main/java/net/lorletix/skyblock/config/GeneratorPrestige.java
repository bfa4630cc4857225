package net.lorletix.skyblock.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Un palier de prestige : les blocs qu'il produit, repartis selon les poids de
 * {@link #weights}.
 */
public record GeneratorPrestige(int level, String displayName, CostRequirement cost, Map<Material, Double> weights) {
    /**
     * Lit les poids materiau -> valeur d'un palier. Un materiau inconnu ou qui n'est pas
     * un bloc est signale puis ignore ; un poids nul ou negatif est ignore.
     **/
    public static Map<Material, Double> readWeights(final ConfigurationSection materials, final int level,
            final Predicate<Material> isBlock, final Consumer<String> warn) {
        // The map keeps the order of the config keys. A null section gives an empty map, so the
        // prestige has a total weight of 0.
        final Map<Material, Double> weights = new LinkedHashMap<>();
        if (materials == null) {
            return weights;
        }
        for (final String materialKey : materials.getKeys(false)) {
            final Material material = Material.matchMaterial(materialKey);
            if (material == null) {
                warn.accept("generators.yml: unknown material '" + materialKey + "' in prestige "
                        + level + ", ignored.");
                continue;
            }
            // Un generateur pose ce qu'il produit : un item n'a rien a faire dans ses poids.
            if (!isBlock.test(material)) {
                warn.accept("generators.yml: '" + materialKey + "' in prestige " + level + " is an item,"
                        + " not a block: a generator cannot place it, ignored.");
                continue;
            }
            // A value that is not a number reads as 0, so it is dropped like a zero weight.
            final double weight = materials.getDouble(materialKey);
            if (weight > 0) {
                weights.put(material, weight);
            }
        }
        return weights;
    }

    /**
     * Somme des poids du palier.
     **/
    public double totalWeight() {
        double total = 0;
        // The weights are relative. Stone 3 and cobblestone 1 sum to 4, so stone is picked three
        // times in four. An empty prestige sums to 0.
        for (final double weight : this.weights.values()) {
            total += weight;
        }
        return total;
    }
}
