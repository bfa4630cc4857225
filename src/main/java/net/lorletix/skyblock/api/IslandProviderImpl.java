/*
 * Answers the read-only island queries by delegating to the plugin's island manager and config
 * manager, turning island UUIDs into strings on the way out. String ids coming in are parsed and
 * matched by a linear scan of the manager's snapshot, so each id lookup is one pass over all
 * islands. Location queries check the world name first, and a lookup that does not resolve returns
 * null, false, zero, -1, an empty string or an empty list instead of throwing.
 */
package net.lorletix.skyblock.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.RoleDefinition;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandPermission;

import org.bukkit.Location;

public final class IslandProviderImpl implements IslandProvider {
    public static final int API_VERSION = 1;

    private final ShadowSkyBlockPlugin plugin;

    public IslandProviderImpl(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public int apiVersion() {
        return API_VERSION;
    }

    @Override
    public String worldName() {
        return plugin.getSkyblockWorldName();
    }

    @Override
    public boolean isSkyblockWorld(Location location) {
        // A null location or one without a world yields false; the world name is compared
        // case-sensitively on every call.
        return location != null && location.getWorld() != null
            && location.getWorld().getName().equals(worldName());
    }

    @Override
    public String islandAt(Location location) {
        if (!isSkyblockWorld(location)) return null;
        Island island = plugin.getIslandManager().getIslandAt(location);
        return island == null ? null : island.getId().toString();
    }

    @Override
    public String islandOf(UUID player) {
        Island island = player == null ? null : plugin.getIslandManager().getIslandOf(player);
        return island == null ? null : island.getId().toString();
    }

    @Override
    public boolean hasIsland(UUID player) {
        return player != null && plugin.getIslandManager().getIslandOf(player) != null;
    }

    @Override
    public UUID ownerOf(String islandId) {
        Island island = byId(islandId);
        return island == null ? null : island.getOwner();
    }

    @Override
    public List<UUID> membersOf(String islandId) {
        Island island = byId(islandId);
        if (island == null) return List.of();
        // Capacity covers the owner plus every member; the result is an unmodifiable copy with the
        // owner at index 0, so callers cannot change the island's member set through it.
        List<UUID> all = new ArrayList<>(1 + island.getMembers().size());
        all.add(island.getOwner());
        all.addAll(island.getMembers());
        return List.copyOf(all);
    }

    @Override
    public Location centerOf(String islandId) {
        Island island = byId(islandId);
        // Cloned so a caller mutating the returned location cannot move the island's stored
        // center.
        return island == null ? null : island.getCenter().clone();
    }

    @Override
    public int radiusOf(String islandId) {
        Island island = byId(islandId);
        return island == null ? 0 : island.getRadius();
    }

    @Override
    public boolean canBuild(UUID player, Location location) {
        // Locations outside the skyblock world, including a null location, are not restricted here
        // and return true; inside the world, ground with no island is refused.
        if (!isSkyblockWorld(location)) return true;
        Island island = plugin.getIslandManager().getIslandAt(location);
        if (island == null || player == null) return false;
        // The owner builds without a role lookup; anyone else needs a role id whose config
        // definition grants both BREAK_BLOCKS and PLACE_BLOCKS, so a role with only one of them,
        // or a role id missing from config, is refused.
        if (island.isOwner(player)) return true;
        String roleId = island.getRoleId(player);
        if (roleId == null) return false;
        RoleDefinition role = plugin.getConfigManager().getRole(roleId);
        return role != null && role.has(IslandPermission.BREAK_BLOCKS) && role.has(IslandPermission.PLACE_BLOCKS);
    }

    @Override
    public boolean isMember(UUID player, Location location) {
        if (player == null || !isSkyblockWorld(location)) return false;
        Island island = plugin.getIslandManager().getIslandAt(location);
        return island != null && (island.isOwner(player) || island.isMember(player));
    }

    @Override
    public boolean isOwner(UUID player, Location location) {
        if (player == null || !isSkyblockWorld(location)) return false;
        Island island = plugin.getIslandManager().getIslandAt(location);
        return island != null && island.isOwner(player);
    }

    @Override
    public long levelOf(String islandId) {
        Island island = byId(islandId);
        // Points are converted through the configured level table, so this is not the stored point
        // value.
        return island == null ? 0L : plugin.getConfigManager().getIslandLevelConfig().levelFor(island.getPoints());
    }

    @Override
    public long pointsOf(String islandId) {
        Island island = byId(islandId);
        return island == null ? 0L : island.getPoints();
    }

    @Override
    public double bankOf(String islandId) {
        Island island = byId(islandId);
        return island == null ? 0D : island.getBankBalance();
    }

    @Override
    public int islandCount() {
        return plugin.getIslandManager().getAllIslands().size();
    }

    @Override
    public List<String> top(String type, int limit) {
        if (limit <= 0) return List.of();
        String key = type == null ? "points" : type.toLowerCase(Locale.ROOT);
        // The key is lower-cased, so "BANK" selects the bank order; any unrecognised key, like a
        // null type, falls back to points. The members order counts the owner too, so an island
        // with three members ranks as four.
        Comparator<Island> order = switch (key) {
            case "bank" -> Comparator.comparingDouble(Island::getBankBalance);
            case "members" -> Comparator.comparingInt(i -> 1 + i.getMembers().size());
            default -> Comparator.comparingLong(Island::getPoints);
        };
        // Reversed for descending order: with limit 3 and points 50, 90, 70, 10 the result is the
        // ids scoring 90, 70 and 50.
        return plugin.getIslandManager().snapshot().stream()
            .sorted(order.reversed())
            .limit(limit)
            .map(i -> i.getId().toString())
            .toList();
    }

    @Override
    public int maxMembersOf(String islandId) {
        Island island = byId(islandId);
        return island == null ? -1 : island.getMaxMembers();
    }

    @Override
    public String roleOf(UUID player, String islandId) {
        Island island = byId(islandId);
        if (island == null || player == null) return "";
        // The owner gets a fixed message line instead of a role name, and is handled before the
        // membership check.
        if (island.isOwner(player)) {
            return plugin.getMessages().line("scoreboard.owner-role");
        }
        if (!island.isMember(player)) return "";
        // A member whose role id has no config definition gets an empty string, the same as a
        // non-member.
        RoleDefinition role = plugin.getConfigManager().getRole(island.getRoleId(player));
        // Display-formatted role name, not the raw role id.
        return role == null ? "" : plugin.getMessages().translate(role.displayName());
    }

    /**
     * Resolves an api string id to the live island, or null for null/garbage.
     */
    private Island byId(String islandId) {
        // A null id or one that does not parse as a UUID returns null instead of throwing, which
        // is how the public getters turn bad ids into their default answers.
        if (islandId == null) return null;
        UUID id;
        try {
            id = UUID.fromString(islandId);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
        // Linear scan over the island snapshot.
        for (Island island : plugin.getIslandManager().snapshot()) {
            if (island.getId().equals(id)) return island;
        }
        return null;
    }
}
