package net.lorletix.skyblock.api;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

/**
 * Read-only island data plus permission queries. Every lookup degrades to a
 * null/false/zero answer when nothing applies, so callers apply their own
 * defaults.
 */
public interface IslandProvider {

    /** The contract version this instance implements. */
    int apiVersion();

    /** The configured skyblock world's name. */
    String worldName();

    /** Whether {@code location} is in the skyblock world. */
    boolean isSkyblockWorld(Location location);

    /** The id (as string) of the island containing {@code location}, or null. */
    String islandAt(Location location);

    /** The id (as string) of the island {@code player} owns or is a member of, or null. */
    String islandOf(UUID player);

    /** Whether {@code player} owns or is a member of an island. */
    boolean hasIsland(UUID player);

    /** The island's owner, or null when the id is unknown. */
    UUID ownerOf(String islandId);

    /**
     * Every member of the island, owner first. Copy — never the island's
     * live member set. Empty list for an unknown id.
     */
    List<UUID> membersOf(String islandId);

    /** A copy of the island's center location, or null for an unknown id. */
    Location centerOf(String islandId);

    /** The island's current protection radius, or 0 for an unknown id. */
    int radiusOf(String islandId);

    /** Whether {@code player} may build (place/break) at {@code location}. */
    boolean canBuild(UUID player, Location location);

    /** Whether {@code player} is the owner or a member of the island at {@code location}. */
    boolean isMember(UUID player, Location location);

    /** Whether {@code player} owns the island at {@code location}. */
    boolean isOwner(UUID player, Location location);

    /**
     * The island's display level per the island-levels table, or 0
     * for an unknown id.
     */
    long levelOf(String islandId);

    /**
     * The island's point score, or 0 for an unknown id.
     */
    long pointsOf(String islandId);

    /** The island's bank balance, or 0 for an unknown id. */
    double bankOf(String islandId);

    /** How many islands exist. */
    int islandCount();

    /**
     * Island ids ranked by {@code type} (null treated as
     * {@code points}).
     *
     * @param limit max entries ({@code <= 0} yields an empty list)
     */
    List<String> top(String type, int limit);

    /** Convenience overload using the player's unique id. */
    default boolean hasIsland(OfflinePlayer player) {
        // A null player answers false instead of throwing; otherwise the UUID overload decides.
        return player != null && hasIsland(player.getUniqueId());
    }

    /**
     * The island's current member cap, or -1 for "no cap" / unknown id.
     */
    default int maxMembersOf(String islandId) {
        // By default every island reports "no cap"; an implementation that tracks caps overrides
        // this.
        return -1;
    }

    /** The member's role display name, or the empty string for non-members / unknown ids. */
    default String roleOf(UUID player, String islandId) {
        // By default every player gets the non-member answer.
        return "";
    }
}
