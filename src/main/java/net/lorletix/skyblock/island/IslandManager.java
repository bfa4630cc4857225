package net.lorletix.skyblock.island;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.db.DatabaseWriter;
import net.lorletix.skyblock.db.IslandRepository;
import net.lorletix.skyblock.db.SqlIslandRepository;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Manages all the islands. An island is identified by its slot on the X
 * axis: slot N lives at x = N * spacing in the island world. Therefore
 * finding the island at a location is a matter of arithmetic.
 */
public class IslandManager {

    /**
     * islandsByMember never holds the owner when loaded from the DB; getIslandOf checks owners
     * first.
     */
    private final Map<Integer, Island> islandsBySlot = new ConcurrentHashMap<>();
    private final Map<UUID, Island> islandsByOwner = new ConcurrentHashMap<>();
    private final Map<UUID, Island> islandsByMember = new ConcurrentHashMap<>();
    /**
     * Slots are only ever handed out upward. A deleted island's slot is not reused.
     */
    private final AtomicInteger nextSlot = new AtomicInteger(0);

    private final int spacing;
    private final int height;
    private final int startingRadius;
    private final String worldName;
    private final double startingBankBalance;

    private final ShadowSkyBlockPlugin plugin;
    private final IslandRepository repository;
    private final DatabaseWriter writer;

    public IslandManager(ShadowSkyBlockPlugin plugin, IslandRepository repository, DatabaseWriter writer,
                         int spacing, int height, int startingRadius, String worldName,
                         double startingBankBalance) {
        this.plugin = plugin;
        this.repository = repository;
        this.writer = writer;
        this.spacing = spacing;
        this.height = height;
        this.startingRadius = startingRadius;
        this.worldName = worldName;
        this.startingBankBalance = startingBankBalance;
    }

    private void persistAsync(Runnable task) {
        writer.submit(task);
    }

    public boolean hasIsland(UUID player) {
        return islandsByOwner.containsKey(player);
    }

    public Island getIslandByOwner(UUID player) {
        return islandsByOwner.get(player);
    }

    public Island getIslandOf(UUID player) {
        Island owned = islandsByOwner.get(player);
        if (owned != null) {
            return owned;
        }
        return islandsByMember.get(player);
    }

    /** The island that contains the location, null if there is none. */
    public Island getIslandAt(Location location) {
        // Only locations in the island world can belong to an island.
        if (location.getWorld() == null || !location.getWorld().getName().equals(worldName)) {
            return null;
        }
        int slot = computeSlot(location.getX());
        Island island = islandsBySlot.get(slot);
        // The nearest slot is only a candidate; the location must also fall inside that island's
        // area.
        if (island != null && island.isInside(location)) {
            return island;
        }
        return null;
    }

    /** Nearest slot for an X coordinate; islands are centered on slot * spacing. */
    private int computeSlot(double x) {
        // Rounds to the nearest slot. Example: spacing 500, x 749 gives slot 1 and x 751 gives
        // slot 2. Math.round's long result is cast to int.
        return (int) Math.round(x / spacing);
    }

    public int getSpacing() {
        return spacing;
    }

    public Island getIslandBySlot(int slot) {
        return islandsBySlot.get(slot);
    }

    /**
     * The island responsible for a point of the private dimension: it matches
     * if the location is inside the (square) platform of that slot. Returns
     * null outside the platform.
     */
    public Island getIslandForPrivateDimension(Location location, int platformRadius) {
        if (location.getWorld() == null) {
            return null;
        }
        int slot = computeSlot(location.getX());
        Island island = islandsBySlot.get(slot);
        if (island == null) {
            return null;
        }
        // The private platform covers the blocks around x slot * spacing and z 0.
        long dx = Math.abs(location.getBlockX() - (long) slot * spacing);
        int dz = Math.abs(location.getBlockZ());
        if (dx <= platformRadius && dz <= platformRadius) {
            return island;
        }
        return null;
    }

    public Island createIsland(UUID owner) {
        int slot = nextSlot.getAndIncrement();
        double x = slot * (double) spacing;
        World world = Bukkit.getWorld(worldName);
        // The +0.5 puts the center in the middle of a block. Z is always 0.5 for every slot.
        Location center = new Location(world, x + 0.5, height, 0.5);
        Island island = new Island(UUID.randomUUID(), owner, center, startingRadius, slot);
        island.setBankBalance(startingBankBalance);
        // The in-memory maps are updated at once; the DB row is written later by the async writer.
        islandsBySlot.put(slot, island);
        islandsByOwner.put(owner, island);
        persistAsync(() -> repository.saveIsland(island));
        return island;
    }

    public void addMember(Island island, UUID player, String roleId) {
        island.setRole(player, roleId);
        islandsByMember.put(player, island);
        persistAsync(() -> repository.addMember(island, player, roleId));
    }

    public void removeMember(Island island, UUID player) {
        island.removeMember(player);
        islandsByMember.remove(player);
        persistAsync(() -> repository.removeMember(island, player));
    }

    public void setMemberRole(Island island, UUID player, String roleId) {
        island.setRole(player, roleId);
        persistAsync(() -> repository.addMember(island, player, roleId));
    }

    /** Persists the island's state asynchronously. */
    public void save(Island island) {
        persistAsync(() -> repository.saveIsland(island));
    }

    public void saveSetting(Island island, String key, String value) {
        persistAsync(() -> repository.saveSetting(island.getId(), key, value));
    }

    /** Moves the island home and persists it; rounds coordinates to 0.001 and angles to 0.1. */
    public void setHome(Island island, Location home, boolean customized) {
        island.setHome(home, customized);
        // Stored as x;y;z;yaw;pitch;flag. Example: x 12.34567 becomes "12.346", yaw 90.04 becomes
        // "90.0", and customized true becomes "1".
        String value = round(home.getX()) + ";" + round(home.getY()) + ";" + round(home.getZ())
                + ";" + round(home.getYaw()) + ";" + round(home.getPitch())
                + ";" + (customized ? "1" : "0");
        persistAsync(() -> repository.saveSetting(island.getId(), SqlIslandRepository.KEY_HOME, value));
    }

    /** Moves the island's public warp (null = hidden); persisted as x;y;z;yaw;pitch. */
    public void setWarp(Island island, Location warp) {
        island.setWarp(warp);
        // A null warp is stored as an empty string.
        String value = warp == null ? ""
                : round(warp.getX()) + ";" + round(warp.getY()) + ";" + round(warp.getZ())
                + ";" + round(warp.getYaw()) + ";" + round(warp.getPitch());
        persistAsync(() -> repository.saveSetting(island.getId(), SqlIslandRepository.KEY_WARP, value));
    }

    public void clearWarp(Island island) {
        setWarp(island, null);
    }

    /**
     * Coordinates keep three decimals and angles (floats) keep one. The overload is chosen by
     * argument type.
     */
    private static String round(double value) {
        return String.valueOf(Math.round(value * 1000d) / 1000d);
    }

    private static String round(float value) {
        return String.valueOf(Math.round(value * 10f) / 10f);
    }

    public void deleteIsland(Island island) {
        islandsBySlot.remove(island.getSlot());
        islandsByOwner.remove(island.getOwner());
        for (UUID member : new ArrayList<>(island.getMembers())) {
            islandsByMember.remove(member);
        }
        // Lookups stop finding the island immediately. The DB row is deleted only after the block
        // clearing calls back.
        IslandCleaner.clearBlocksAsync(plugin, island, () ->
                persistAsync(() -> repository.deleteIsland(island)));
    }

    public Collection<Island> getAllIslands() {
        // This is the live values view of the owner map, not a copy; snapshot() returns a copy.
        return islandsByOwner.values();
    }

    /**
     * Synchronous save of every island, bypassing the async writer.
     * For shutdown only.
     */
    public void flushAllSynchronously() {
        for (Island island : islandsByOwner.values()) {
            try {
                repository.saveIsland(island);
            } catch (Exception ex) {
                plugin.getLogger().severe(
                        "Final save of island " + island.getId() + " failed: " + ex.getMessage());
            }
        }
    }

    /** Used by the loader: insert an island already built from the DB. */
    public void registerLoadedIsland(Island island) {
        islandsBySlot.put(island.getSlot(), island);
        islandsByOwner.put(island.getOwner(), island);
        for (UUID member : island.getMembers()) {
            if (!member.equals(island.getOwner())) {
                islandsByMember.put(member, island);
            }
        }
        // Keeps nextSlot above the highest loaded slot. Example: loaded slots 0 and 3 make the
        // next island slot 4.
        nextSlot.updateAndGet(current -> Math.max(current, island.getSlot() + 1));
    }

    /** Snapshot copy of all the islands. */
    public List<Island> snapshot() {
        return new ArrayList<>(islandsByOwner.values());
    }
}
