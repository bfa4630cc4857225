package net.lorletix.skyblock.db;

import java.util.Map;
import java.util.UUID;

public interface PlayerPerkRepository {

    /**
     * Grants a perk for durationSeconds; loadActive maps perk id to a long.
     */
    void grant(UUID playerUuid, String perkId, long durationSeconds);

    Map<String, Long> loadActive(UUID playerUuid);
}
