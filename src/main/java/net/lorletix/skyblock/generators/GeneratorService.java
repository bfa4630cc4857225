/*
 * Picks the block an island's generator produces and sells generator upgrades, working from the
 * generator config the plugin currently holds. The island's stored generator level selects a
 * prestige tier. That tier's material weights drive a weighted random roll. Purchases and admin
 * overrides both write the new level back to the island and save it through the island manager.
 */
package net.lorletix.skyblock.generators;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.CostRequirement;
import net.lorletix.skyblock.config.GeneratorConfig;
import net.lorletix.skyblock.config.GeneratorPrestige;
import net.lorletix.skyblock.economy.Checkout;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.util.ItemCostMatcher;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class GeneratorService {

    private final ShadowSkyBlockPlugin plugin;
    
    public enum PurchaseResult {
        SUCCESS, ALREADY_MAX_LEVEL, CANNOT_AFFORD, DISABLED, PREMIUM_ONLY, PAYMENT_FAILED
    }
    
    public GeneratorService(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }
    
    public GeneratorConfig config() {
        return plugin.getConfigManager().getGeneratorConfig();
    }
    
    public boolean isEnabled() {
        GeneratorConfig config = config();
        // The service counts as disabled when the config is missing, is switched off, or defines
        // no prestiges; every other method checks this first.
        return config != null && config.enabled() && !config.prestiges().isEmpty();
    }
    
    public GeneratorPrestige currentPrestige(Island island) {
        if (!isEnabled()) return null;
        GeneratorConfig config = config();
        // When generator limits are off, every island is treated as level 0 whatever level it has
        // stored.
        int level = plugin.limits().generators() ? island.getGeneratorLevel() : 0;
        GeneratorPrestige prestige = config.prestige(level);
        // If no tier is configured for this level, fall back to the first
        // configured one instead of nothing.
        return prestige != null ? prestige
                           : config.prestige(config.prestiges().keySet().iterator().next());
    }
    
    public Material rollMaterial(Island island) {
        GeneratorPrestige prestige = currentPrestige(island);
        if (prestige == null || prestige.weights().isEmpty()) {
            // Without any config there is no fallback material to read, so cobblestone is the hard
            // default.
            return config() != null ? config().fallbackMaterial() : Material.COBBLESTONE;
        }
        double total = prestige.totalWeight();
        // Here config() is non-null, because a non-null prestige implies isEnabled() passed.
        if (total <= 0) return config().fallbackMaterial();
        // Weighted pick: with weights COBBLESTONE=3 and IRON_ORE=1, the total is 4. A roll of 3.5
        // minus 3 leaves 0.5, which is still not negative. Subtracting 1 then gives -0.5, so
        // IRON_ORE wins.
        double roll = ThreadLocalRandom.current().nextDouble(total);
        for (Map.Entry<Material, Double> entry : prestige.weights().entrySet()) {
            roll -= entry.getValue();
            if (roll < 0) return entry.getKey();
        }
        return config().fallbackMaterial();
    }
    
    public boolean isMaxLevel(Island island) {
        // Reads the stored level directly, without the limits switch used by currentPrestige.
        return isEnabled() && island.getGeneratorLevel() >= config().maxLevel();
    }
    
    public GeneratorPrestige nextPrestige(Island island) {
        // A null result means no tier is configured at level + 1, which purchaseNextPrestige
        // reports as already at max.
        return isEnabled() ? config().prestige(island.getGeneratorLevel() + 1) : null;
    }
    
    public PurchaseResult purchaseNextPrestige(Island island, Player buyer) {
        // Checks run in a fixed order, licence first and affordability before charging, so the
        // level changes only after payment succeeds.
        if (!plugin.getLicense().require(buyer, "license.feature.generators"))
            return PurchaseResult.PREMIUM_ONLY;
        if (!isEnabled()) return PurchaseResult.DISABLED;
        GeneratorPrestige next = nextPrestige(island);
        if (next == null) return PurchaseResult.ALREADY_MAX_LEVEL;
        if (!canAfford(buyer, next.cost())) return PurchaseResult.CANNOT_AFFORD;
        if (!chargeCost(buyer, next.cost())) return PurchaseResult.PAYMENT_FAILED;
        
        island.setGeneratorLevel(next.level());
        plugin.getIslandManager().save(island);
        return PurchaseResult.SUCCESS;
    }
    
    /**
     * Admin hook: set a generator level directly without charging or limit checks.
     *
     * @return The level that was actually applied (clamped to [0, maxLevel], or 0 when disabled).
     */
    public int setLevelDirectly(Island island, int newLevel) {
        int max = isEnabled() ? config().maxLevel() : 0;
        // With maxLevel 5, a request of 9 becomes 5 and a request of -2 becomes 0.
        int clamped = Math.max(0, Math.min(newLevel, max));
        island.setGeneratorLevel(clamped);
        plugin.getIslandManager().save(island);
        return clamped;
    }
    
    public boolean canAfford(Player player, CostRequirement cost) {
        // A cost that fails isSane() is never affordable, so it can never be charged.
        if (!cost.isSane()) return false;
        if (cost.money() > 0 && !plugin.getEconomyService().has(player, cost.money())) return false;
        for (CostRequirement.ItemCost item : cost.items()) {
            if (!ItemCostMatcher.hasEnough(player, item)) return false;
        }
        return true;
    }
    
    private boolean chargeCost(Player buyer, CostRequirement cost) {
        // Hands the money amount, a withdraw action and an item-removal action to Checkout. Its
        // boolean decides between PAYMENT_FAILED and SUCCESS.
        return Checkout.pay(cost.money(),
                money -> plugin.getEconomyService().withdraw(buyer, money),
                () -> {
                    for (CostRequirement.ItemCost item : cost.items()) {
                        ItemCostMatcher.remove(buyer, item);
                    }
                });
    }
}
