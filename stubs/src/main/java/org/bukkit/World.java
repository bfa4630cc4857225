// Stand-in for the Paper/Bukkit API (stubs/): a world held in memory. Blocks nobody set come from a plain
// generator: a world with no ChunkGenerator is flat (STONE below y 63, GRASS_BLOCK at 63), one with a
// generator (the plug-in's void generator) is empty. Blocks set are kept per chunk.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class World implements WorldInfo {
    /** Top of the flat ground of a world with no generator. */
    private static final int FLAT_TOP = 63;

    private final String name;
    private final Environment environment;
    private final ChunkGenerator generator;
    /** Chunk key -> (block key -> data) of every block that differs from the generated one. */
    private final Map<Long, Map<Long, BlockData>> chunks = new HashMap<>();
    /** Block key -> the kept state of a block entity (inventory, sign lines, spawner delay). */
    private final Map<Long, Object> tiles = new HashMap<>();
    private final Map<Long, Chunk> chunkObjects = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private Location spawn;
    private int saves;

    public World(String name, Environment environment, ChunkGenerator generator) {
        this.name = name;
        this.environment = environment;
        this.generator = generator;
        this.spawn = new Location(this, 0.5, FLAT_TOP + 1, 0.5);
    }

    public enum Environment {
        NORMAL, NETHER, THE_END
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMinHeight() {
        return environment == Environment.NORMAL ? -64 : 0;
    }

    @Override
    public int getMaxHeight() {
        return environment == Environment.NORMAL ? 320 : 256;
    }

    // --- blocks -------------------------------------------------------------------------

    /** Packs block coordinates into one key: x and z in 26 bits each, y in 12. */
    public static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public static int keyX(long key) {
        return (int) (key >> 38);
    }

    public static int keyY(long key) {
        return (int) (key << 52 >> 52);
    }

    public static int keyZ(long key) {
        return (int) (key << 26 >> 38);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /** The material the generator gives at height y. */
    public Material generated(int y) {
        if (generator != null || y < getMinHeight() || y >= getMaxHeight()) return Material.AIR;
        return y < FLAT_TOP ? Material.STONE : y == FLAT_TOP ? Material.GRASS_BLOCK : Material.AIR;
    }

    /** The highest y the generator fills, below the floor for an empty world. */
    public int generatedTop() {
        return generator == null ? FLAT_TOP : getMinHeight() - 1;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** The data of the block at x/y/z, the generated block's when none was set; not a copy. */
    public BlockData dataAt(int x, int y, int z) {
        Map<Long, BlockData> chunk = chunks.get(chunkKey(x >> 4, z >> 4));
        BlockData data = chunk == null ? null : chunk.get(key(x, y, z));
        return data != null ? data : generated(y).createBlockData();
    }

    /** Stores the block at x/y/z; a change of material drops the block's kept state. */
    public void putData(int x, int y, int z, BlockData data) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        long key = key(x, y, z);
        if (dataAt(x, y, z).getMaterial() != data.getMaterial()) tiles.remove(key);
        Map<Long, BlockData> chunk = chunks.computeIfAbsent(chunkKey(x >> 4, z >> 4), k -> new HashMap<>());
        if (data.getMaterial() == generated(y)) {
            chunk.remove(key);
        } else {
            chunk.put(key, data);
        }
    }

    /** The kept state of the block entity at x/y/z, or null. */
    public Object tileAt(int x, int y, int z) {
        return tiles.get(key(x, y, z));
    }

    public void putTile(int x, int y, int z, Object tile) {
        tiles.put(key(x, y, z), tile);
    }

    public int getHighestBlockYAt(int x, int z) {
        return getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING);
    }

    /** The highest block of the column that the height map counts, below the floor when none. */
    public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        ChunkSnapshot snapshot = snapshot(x >> 4, z >> 4);
        int top = snapshot.getHighestBlockYAt(x & 15, z & 15);
        for (int y = top; y >= getMinHeight(); y--) {
            Material type = snapshot.getBlockType(x & 15, y, z & 15);
            boolean counts = switch (heightMap) {
                case WORLD_SURFACE -> !type.isAir();
                case OCEAN_FLOOR -> type.isSolid();
                case MOTION_BLOCKING -> type.isSolid() || type == Material.WATER || type == Material.LAVA;
                case MOTION_BLOCKING_NO_LEAVES -> !Tag.LEAVES.isTagged(type)
                        && (type.isSolid() || type == Material.WATER || type == Material.LAVA);
            };
            if (counts) return y;
        }
        return getMinHeight() - 1;
    }

    public Chunk getChunkAt(int chunkX, int chunkZ) {
        return chunkObjects.computeIfAbsent(chunkKey(chunkX, chunkZ), k -> new Chunk(this, chunkX, chunkZ));
    }

    /** A copy of the blocks set in one chunk. */
    public ChunkSnapshot snapshot(int chunkX, int chunkZ) {
        Map<Long, BlockData> chunk = chunks.get(chunkKey(chunkX, chunkZ));
        Map<Long, BlockData> copy = new HashMap<>();
        if (chunk != null) chunk.forEach((k, v) -> copy.put(k, v.clone()));
        return new ChunkSnapshot(this, chunkX, chunkZ, copy);
    }

    /**
     * Grows a small oak (a five-block log under a crown of leaves) on dirt or grass; false when the
     * ground below is not soil or the trunk's place is taken.
     */
    public boolean generateTree(Location location, TreeType type) {
        int x = location.getBlockX(), y = location.getBlockY(), z = location.getBlockZ();
        Material soil = dataAt(x, y - 1, z).getMaterial();
        if (soil != Material.DIRT && soil != Material.GRASS_BLOCK && soil != Material.PODZOL
                && soil != Material.COARSE_DIRT && soil != Material.ROOTED_DIRT && soil != Material.MOSS_BLOCK) {
            return false;
        }
        for (int dy = 0; dy < 6; dy++) {
            if (!dataAt(x, y + dy, z).getMaterial().isAir()) return false;
        }
        for (int dy = 0; dy < 5; dy++) {
            putData(x, y + dy, z, Material.OAK_LOG.createBlockData());
        }
        for (int dy = 3; dy <= 5; dy++) {
            int r = dy == 5 ? 1 : 2;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dataAt(x + dx, y + dy, z + dz).getMaterial().isAir()) {
                        Leaves leaves = (Leaves) Material.OAK_LEAVES.createBlockData();
                        // Steps to the trunk: across, then up from its top log.
                        leaves.setDistance(Math.abs(dx) + Math.abs(dz) + Math.max(0, dy - 4));
                        putData(x + dx, y + dy, z + dz, leaves);
                    }
                }
            }
        }
        putData(x, y - 1, z, Material.DIRT.createBlockData());
        return true;
    }

    // --- entities -----------------------------------------------------------------------

    /** Called by Entity when it comes into or leaves this world. */
    public void addEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** The entities in this world that are still valid (players: online). */
    public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.isValid()) list.add(entity);
        }
        return list;
    }

    /** Entities within dx/dy/dz of the centre on each axis. */
    public Collection<Entity> getNearbyEntities(Location center, double dx, double dy, double dz) {
        List<Entity> list = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location l = entity.getLocation();
            if (Math.abs(l.getX() - center.getX()) <= dx && Math.abs(l.getY() - center.getY()) <= dy
                    && Math.abs(l.getZ() - center.getZ()) <= dz) {
                list.add(entity);
            }
        }
        return list;
    }

    public Item dropItem(Location location, ItemStack item) {
        return new Item(location.clone(), item.clone());
    }

    /** As dropItem, at the centre of the block. */
    public Item dropItemNaturally(Location location, ItemStack item) {
        return dropItem(new Location(this, location.getBlockX() + 0.5, location.getBlockY() + 0.5,
                location.getBlockZ() + 0.5), item);
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return type.spawn(location.clone());
    }

    // --- spawn and saving ---------------------------------------------------------------

    public Location getSpawnLocation() {
        return spawn.clone();
    }

    public boolean setSpawnLocation(Location location) {
        spawn = new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(),
                location.getPitch());
        return true;
    }

    public boolean setSpawnLocation(int x, int y, int z) {
        return setSpawnLocation(new Location(this, x, y, z));
    }

    /** Nothing spawns by itself in the stand-in: the flags change nothing. */
    public void setSpawnFlags(boolean allowMonsters, boolean allowAnimals) {
    }

    /** Nothing is written: the world lives in memory. The calls are counted. */
    public void save() {
        saves++;
    }

    public int saveCount() {
        return saves;
    }

    @Override
    public String toString() {
        return "World{name=" + name + "}";
    }
}
