package net.lorletix.skyblock.db;

import java.util.Map;
import java.util.UUID;

/** Persistencia de las mejoras compradas por isla. */
public interface UpgradeRepository {

    /** id de mejora → nivel comprado por la isla. */
    Map<String, Integer> loadLevels(UUID islandId);

    /**
     * Records one purchased level for one upgrade of the island.
     */
    void savePurchase(UUID islandId, String upgradeId, int level);
}
