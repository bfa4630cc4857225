package net.lorletix.skyblock.island;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;

/** A player's island. */
public class Island {

    private final UUID id;
    private final UUID owner;
    /**
     * Insertion order is kept. The owner is only a key here if it has been added explicitly.
     */
    private final Map<UUID, String> memberRoles = new LinkedHashMap<>();

    private Location center;
    /** The set home location. */
    private Location homeLocation;
    private int radius;
    private int maxMembers = DEFAULT_MAX_MEMBERS;

    public static final int DEFAULT_MAX_MEMBERS = 4;
    private String schematicId;

    private final int slot;
    private final Map<String, Integer> upgradeLevels = new LinkedHashMap<>();

    private double bankBalance;
    private long points;
    private boolean visitsAllowed = true;
    private int generatorLevel;
    /** Explicitly set flags; absent ones fall back to a default. */
    private final Map<IslandFlag, Boolean> flags = new EnumMap<>(IslandFlag.class);
    private IslandTimeMode timeMode = IslandTimeMode.VANILLA;
    private IslandWeatherMode weatherMode = IslandWeatherMode.VANILLA;
    /** Block counters per material. */
    private final Map<Material, Integer> blockCounts = new EnumMap<>(Material.class);
    /** Expiry time per upgrade id; absent means no boost. */
    private final Map<String, Long> boostExpiry = new LinkedHashMap<>();
    /** Whether the home was set explicitly. */
    private boolean homeCustomized;
    /** A public warp point. */
    private Location warpLocation;

    public Island(UUID id, UUID owner, Location center, int radius, int slot) {
        this.id = id;
        this.owner = owner;
        this.center = center;
        this.radius = radius;
        this.slot = slot;
    }

    public UUID getId() { return id; }
    public UUID getOwner() { return owner; }
    public boolean isOwner(UUID playerId) { return owner.equals(playerId); }

    /**
     * A live view of the role map's keys, so removing a member through it also drops the role.
     */
    public Set<UUID> getMembers() { return memberRoles.keySet(); }
    public Map<UUID, String> getMemberRoles() { return memberRoles; }

    public boolean isMember(UUID playerId) {
        return owner.equals(playerId) || memberRoles.containsKey(playerId);
    }

    /** The assigned role, null for the owner because the role does not apply there. */
    public String getRoleId(UUID playerId) {
        return owner.equals(playerId) ? null : memberRoles.get(playerId);
    }

    public void setRole(UUID playerId, String roleId) {
        memberRoles.put(playerId, roleId);
    }

    public void removeMember(UUID playerId) {
        memberRoles.remove(playerId);
    }

    public Location getCenter() { return center; }
    public void setCenter(Location center) { this.center = center; }

    /** The return point, or a spot above the island centre if none has been set - always a copy. */
    public Location getHome() {
        // The fallback is the middle of the block one above the centre; for example, centre
        // 10,64,-5 gives 10.5,65,-4.5.
        return homeLocation != null ? homeLocation.clone() : center.clone().add(0.5, 1, 0.5);
    }

    public boolean hasCustomHome() { return homeCustomized; }

    public void setHome(Location home, boolean customized) {
        // Stored as a copy, so later changes to the caller's Location do not move the home.
        this.homeLocation = home == null ? null : home.clone();
        this.homeCustomized = customized;
    }

    /** The warp point, null if none has been set. */
    public Location getWarp() { return warpLocation == null ? null : warpLocation.clone(); }

    public void setWarp(Location warp) { this.warpLocation = warp == null ? null : warp.clone(); }

    public int getRadius() { return radius; }
    public void setRadius(int radius) { this.radius = radius; }

    public int getMaxMembers() { return maxMembers; }
    public void setMaxMembers(int maxMembers) { this.maxMembers = maxMembers; }

    public String getSchematicId() { return schematicId; }
    public void setSchematicId(String schematicId) { this.schematicId = schematicId; }

    public int getSlot() { return slot; }

    public Map<String, Integer> getUpgradeLevels() { return upgradeLevels; }
    /**
     * Upgrades with no stored level count as level 0.
     */
    public int getUpgradeLevel(String upgradeId) { return upgradeLevels.getOrDefault(upgradeId, 0); }

    public double getBankBalance() { return bankBalance; }
    public void setBankBalance(double bankBalance) { this.bankBalance = bankBalance; }

    public long getPoints() { return points; }
    public void setPoints(long points) { this.points = points; }
    /**
     * Points never drop below 0; taking 50 from 30 leaves 0.
     */
    public void addPoints(long amount) { this.points = Math.max(0, this.points + amount); }

    /** The effective permission: an explicit answer wins, otherwise {@code fallback}. */
    public boolean getFlag(IslandFlag flag, boolean fallback) {
        Boolean value = flags.get(flag);
        return value != null ? value : fallback;
    }

    public void setFlag(IslandFlag flag, boolean value) {
        flags.put(flag, value);
    }

    /** Only the flags which have been explicitly set. */
    public Map<IslandFlag, Boolean> getExplicitFlags() { return flags; }

    public int getBlockCount(Material material) {
        return blockCounts.getOrDefault(material, 0);
    }

    public void setBlockCount(Material material, int count) {
        // Only positive counts are stored, so an absent material and a count of 0 read the same.
        if (count <= 0) {
            blockCounts.remove(material);
        } else {
            blockCounts.put(material, count);
        }
    }

    public Map<Material, Integer> getBlockCounts() { return blockCounts; }

    /** The expiry time, 0 means no boost. */
    public long getBoostExpiry(String upgradeId) {
        return boostExpiry.getOrDefault(upgradeId, 0L);
    }

    public void setBoostExpiry(String upgradeId, long epochMillis) {
        // Zero or negative clears the boost, so the map only holds real expiry times.
        if (epochMillis <= 0) {
            boostExpiry.remove(upgradeId);
        } else {
            boostExpiry.put(upgradeId, epochMillis);
        }
    }

    public IslandTimeMode getTimeMode() { return timeMode; }
    public void setTimeMode(IslandTimeMode timeMode) { this.timeMode = timeMode; }
    public IslandWeatherMode getWeatherMode() { return weatherMode; }
    public void setWeatherMode(IslandWeatherMode weatherMode) { this.weatherMode = weatherMode; }
    public int getGeneratorLevel() { return generatorLevel; }
    public void setGeneratorLevel(int generatorLevel) { this.generatorLevel = generatorLevel; }

    public boolean isVisitsAllowed() { return visitsAllowed; }
    public void setVisitsAllowed(boolean visitsAllowed) { this.visitsAllowed = visitsAllowed; }

    /**
     * Uses a square of blocks with its edges included, centred on the centre's block, and ignores
     * Y; with radius 50 the edge blocks at centre-50 and centre+50 count as inside.
     */
    public boolean isInside(Location loc) {
        if (loc.getWorld() == null || center.getWorld() == null) {
            return false;
        }
        if (!loc.getWorld().equals(center.getWorld())) {
            return false;
        }
        int dx = Math.abs(loc.getBlockX() - center.getBlockX());
        int dz = Math.abs(loc.getBlockZ() - center.getBlockZ());
        return dx <= radius && dz <= radius;
    }
}
