package net.lorletix.skyblock.db;

import java.util.Map;
import java.util.UUID;

/** Persistencia de las mejoras compradas por jugador. */
public interface UpgradeRepository {

    /** id de mejora → nivel comprado por el jugador. */
    Map<String, Integer> loadLevels(UUID playerId);

    /**
     * Records one purchased level for one upgrade of the player.
     */
    void savePurchase(UUID playerId, String upgradeId, int level);
}
