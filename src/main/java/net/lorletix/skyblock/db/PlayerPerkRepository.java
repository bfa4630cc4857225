package net.lorletix.skyblock.db;

import java.util.Map;
import java.util.UUID;

public interface PlayerPerkRepository {

    /**
     * Grants a perk until expiresAtEpochSeconds; loadActive maps perk id to a long.
     */
    void grant(UUID playerUuid, String perkId, long expiresAtEpochSeconds);

    Map<String, Long> loadActive(UUID playerUuid);
}
