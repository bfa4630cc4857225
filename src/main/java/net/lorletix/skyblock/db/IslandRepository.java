/*
 * Persistence contract for islands: loading all of them, saving or deleting one, adding or
 * removing members with a role, and storing per-island settings as key-value pairs.
 */
package net.lorletix.skyblock.db;

import java.util.List;
import java.util.UUID;

import net.lorletix.skyblock.island.Island;

public interface IslandRepository {

    List<Island> loadAll();

    void saveIsland(Island island);

    void deleteIsland(Island island);

    void addMember(Island island, UUID playerUuid, String role);

    void removeMember(Island island, UUID playerUuid);

    void saveSetting(UUID islandId, String key, String value);
}
