// Stand-in for the Paper/Bukkit API (stubs/): a player known by name and id, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOnline();
}
