/*
 * Tracks per-island upgrade levels from config, turns them into effects and sells the next level
 * to a player. Levels are read through effectiveLevel, which expires timed boosts lazily, so read
 * paths such as percent and blockLimit can reset a level and queue database writes. A purchase
 * goes through currentLevel, the license cap, canAfford and chargeCost, then applies the level's
 * effect and persists the new level and any boost expiry. Radius and member limit are stored as
 * running island values, so applyEffect and setLevelDirectly adjust them by deltas.
 */
package net.lorletix.skyblock.upgrades;

import java.util.Map;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.CostRequirement;
import net.lorletix.skyblock.config.UpgradeDefinition;
import net.lorletix.skyblock.config.UpgradeLevel;
import net.lorletix.skyblock.db.SqlIslandRepository;
import net.lorletix.skyblock.db.UpgradeRepository;
import net.lorletix.skyblock.economy.Checkout;
import net.lorletix.skyblock.economy.EconomyService;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandManager;
import net.lorletix.skyblock.island.MissionObjectiveType;
import net.lorletix.skyblock.island.UpgradeEffectType;
import net.lorletix.skyblock.missions.MissionService;
import net.lorletix.skyblock.rewards.RewardExecutor;
import net.lorletix.skyblock.util.ItemCostMatcher;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class UpgradeService {

    private final ShadowSkyBlockPlugin plugin;
    private final IslandManager islandManager;
    private final UpgradeRepository repository;
    private final EconomyService economy;
    private final MissionService missionService;

    /**
     * Outcome of purchaseNextLevel; only SUCCESS means the level was changed.
     */
    public enum PurchaseResult {
        SUCCESS, ALREADY_MAX_LEVEL, CANNOT_AFFORD, PREMIUM_ONLY, PAYMENT_FAILED
    }

    public UpgradeService(ShadowSkyBlockPlugin plugin, IslandManager islandManager, UpgradeRepository repository,
                          EconomyService economy, MissionService missionService) {
        this.plugin = plugin;
        this.islandManager = islandManager;
        this.repository = repository;
        this.economy = economy;
        this.missionService = missionService;
    }

    public int currentLevel(Island island, String id) {
        UpgradeDefinition def = plugin.getConfigManager().getUpgrade(id);
        // Upgrade ids absent from config return the raw stored level and skip expiry handling.
        return def == null ? island.getUpgradeLevel(id) : effectiveLevel(island, def);
    }

    public int effectiveLevel(Island island, UpgradeDefinition def) {
        int level = island.getUpgradeLevel(def.id());
        if (level > 0 && def.timed()) {
            long expiry = island.getBoostExpiry(def.id());
            // An expiry of 0 means the boost has no deadline. Once a positive deadline has passed,
            // the level is reset to 0 in memory and both the level row and the boost setting are
            // persisted, so a read can have side effects.
            if (expiry > 0 && expiry <= System.currentTimeMillis()) {

                island.getUpgradeLevels().put(def.id(), 0);
                island.setBoostExpiry(def.id(), 0L);
                plugin.getDatabaseWriter().submit(() -> repository.savePurchase(island.getId(), def.id(), 0));
                islandManager.saveSetting(island, SqlIslandRepository.KEY_BOOST + def.id(), "0");
                return 0;
            }
        }
        return level;
    }

    public long remainingMillis(Island island, UpgradeDefinition def) {
        if (!def.timed() || effectiveLevel(island, def) <= 0) {
            return 0L;
        }
        // Clamped at 0 in case the clock passes the expiry between the check above and this
        // subtraction.
        return Math.max(0L, island.getBoostExpiry(def.id()) - System.currentTimeMillis());
    }

    public int percent(Island island, UpgradeEffectType type) {
        int total = 0;
        for (UpgradeDefinition def : plugin.getConfigManager().getUpgrades().values()) {
            if (def.type() != type) {
                continue;
            }
            // Sums every configured upgrade of the requested type: two matching upgrades whose
            // accumulated amounts are 10 and 5 give 15.
            total += cumulativeAmount(def, effectiveLevel(island, def));
        }
        return total;
    }

    public int blockLimit(Island island, Material material) {
        // -1 signals that no upgrade covers the material. Each covering upgrade adds its base
        // limit plus its accumulated amount, so bases 10 and 0 with accumulated amounts 5 and 3
        // give 15, then 18.
        int limit = -1;
        for (UpgradeDefinition def : plugin.getConfigManager().getUpgrades().values()) {
            if (!def.covers(material)) {
                continue;
            }
            int mine = def.baseLimit() + cumulativeAmount(def, effectiveLevel(island, def));
            limit = limit < 0 ? mine : limit + mine;
        }
        return limit;
    }

    public boolean repairMemberLimit(Island island) {
        int fromUpgrades = Island.DEFAULT_MAX_MEMBERS;
        for (UpgradeDefinition def : plugin.getConfigManager().getUpgrades().values()) {
            if (def.type() == UpgradeEffectType.MEMBER_LIMIT) {
                // Uses the stored level directly, so this recomputation never triggers boost
                // expiry.
                fromUpgrades += cumulativeAmount(def, island.getUpgradeLevel(def.id()));
            }
        }
        // Only raises the limit: an island already at or above the upgrade-derived value is left
        // as it is and false is returned.
        if (island.getMaxMembers() >= fromUpgrades) {
            return false;
        }
        island.setMaxMembers(fromUpgrades);
        islandManager.save(island);
        return true;
    }

    public boolean isMaxLevel(Island island, UpgradeDefinition def) {
        return currentLevel(island, def.id()) >= def.maxLevel();
    }

    public boolean canAfford(Player player, CostRequirement cost) {
        // A cost that fails isSane is refused outright. Money is checked after the per-player
        // multiplier, then every item cost must be held in full.
        if (!cost.isSane()) {
            return false;
        }
        double money = moneyCost(player, cost);
        if (money > 0 && !economy.has(player, money)) {
            return false;
        }
        for (CostRequirement.ItemCost itemCost : cost.items()) {
            if (!ItemCostMatcher.hasEnough(player, itemCost)) {
                return false;
            }
        }
        return true;
    }

    public PurchaseResult purchaseNextLevel(Island island, UpgradeDefinition def, Player buyer) {
        // currentLevel may first expire a timed boost, in which case the buyer starts again from
        // level 1.
        int nextLevelNumber = currentLevel(island, def.id()) + 1;

        UpgradeLevel next = def.level(nextLevelNumber);
        // A null level past the last configured one is treated as already at max level.
        if (next == null) {
            return PurchaseResult.ALREADY_MAX_LEVEL;
        }
        int maxLevels = plugin.limits().maxUpgradeLevels();
        // A negative cap means unlimited. With a cap of 3 and level 3 owned, an existing level 4
        // gives PREMIUM_ONLY.
        if (maxLevels >= 0 && nextLevelNumber > maxLevels) {
            plugin.getMessages().send(buyer, "license.premium-only", "%feature%",
                    plugin.getMessages().line("license.feature.upgrade-levels",
                            Map.of("%max%", String.valueOf(maxLevels))));
            return PurchaseResult.PREMIUM_ONLY;
        }
        if (!canAfford(buyer, next.cost())) {
            return PurchaseResult.CANNOT_AFFORD;
        }

        // Affordability is checked first so nothing is charged when any part is missing;
        // chargeCost can still fail afterwards, which gives PAYMENT_FAILED.
        if (!chargeCost(buyer, next.cost())) {
            return PurchaseResult.PAYMENT_FAILED;
        }
        // applyEffect adds only this level's amount, since the island already holds the effects of
        // the earlier levels.
        applyEffect(island, def, next);
        island.getUpgradeLevels().put(def.id(), nextLevelNumber);
        plugin.getDatabaseWriter().submit(() -> repository.savePurchase(island.getId(), def.id(), nextLevelNumber));
        // Only levels with a positive duration get an expiry. It is measured from now, so buying a
        // timed level replaces any earlier deadline.
        if (next.durationMillis() > 0) {
            long until = System.currentTimeMillis() + next.durationMillis();
            island.setBoostExpiry(def.id(), until);
            islandManager.saveSetting(island, SqlIslandRepository.KEY_BOOST + def.id(), String.valueOf(until));
        }
        islandManager.save(island);
        RewardExecutor.grantAll(buyer, next.rewards());
        missionService.track(buyer, MissionObjectiveType.PURCHASE_UPGRADE, 1);
        return PurchaseResult.SUCCESS;
    }

    public int setLevelDirectly(Island island, UpgradeDefinition def, int newLevel) {
        // No charge, rewards or expiry are involved here. The level is clamped to 0..maxLevel, and
        // radius or member limit shift by the difference in cumulative amounts: with amounts 2, 3
        // and 5, going from level 1 to 3 adds 10 - 2 = 8.
        int clamped = Math.max(0, Math.min(newLevel, def.maxLevel()));
        int currentLevel = currentLevel(island, def.id());
        int delta = cumulativeAmount(def, clamped) - cumulativeAmount(def, currentLevel);
        switch (def.type()) {
            case RADIUS -> island.setRadius(island.getRadius() + delta);
            case MEMBER_LIMIT -> island.setMaxMembers(island.getMaxMembers() + delta);
            default -> {
            }
        }
        island.getUpgradeLevels().put(def.id(), clamped);
        plugin.getDatabaseWriter().submit(() -> repository.savePurchase(island.getId(), def.id(), clamped));
        islandManager.save(island);
        return clamped;
    }

    public int cumulativeAmount(UpgradeDefinition def, int uptoLevel) {
        int sum = 0;
        // Levels missing from the definition add nothing, and a level of 0 or below gives 0.
        for (int lvl = 1; lvl <= uptoLevel; lvl++) {
            UpgradeLevel level = def.level(lvl);
            if (level != null) {
                sum += level.amount();
            }
        }
        return sum;
    }

    public double moneyCost(Player buyer, CostRequirement cost) {
        if (cost.money() <= 0) {
            return 0.0D;
        }
        // The multiplier comes per player from the hub bridge and defaults to 1.0. A cost of 100
        // with a multiplier of 0.8 charges 80, and a negative product becomes 0.
        double multiplier = plugin.getSuiteBridge().hub()
                .multiplier(buyer.getUniqueId(), "skyblock.upgrade-cost-multiplier", 1.0D);
        return Math.max(0.0D, cost.money() * multiplier);
    }

    private boolean chargeCost(Player buyer, CostRequirement cost) {
        // Checkout receives the scaled money amount, a withdraw callback and a runnable that
        // removes each item cost; its result decides PAYMENT_FAILED.
        return Checkout.pay(moneyCost(buyer, cost), money -> economy.withdraw(buyer, money), () -> {
            for (CostRequirement.ItemCost itemCost : cost.items()) {
                ItemCostMatcher.remove(buyer, itemCost);
            }
        });
    }

    private void applyEffect(Island island, UpgradeDefinition def, UpgradeLevel level) {
        // Only radius and member limit change island fields here; other effect types leave the
        // island untouched.
        switch (def.type()) {
            case RADIUS -> island.setRadius(island.getRadius() + level.amount());
            case MEMBER_LIMIT -> island.setMaxMembers(island.getMaxMembers() + level.amount());
            default -> {
            }
        }
    }
}
