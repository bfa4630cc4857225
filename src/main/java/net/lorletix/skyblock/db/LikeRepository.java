/*
 * Contract for toggling a player's like on an island and counting its likes.
 */
package net.lorletix.skyblock.db;

import java.util.UUID;

public interface LikeRepository {

    boolean toggle(UUID islandId, UUID playerUuid);

    int countFor(UUID islandId);
}
