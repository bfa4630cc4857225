// Stand-in for the Paper/Bukkit API (stubs/): a 16 by 16 column of a world.
package org.bukkit;

import org.bukkit.entity.Entity;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /** The living entities whose block position lies in this chunk. */
    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }

    /** A copy of the chunk's blocks, readable off the main thread; the flags change nothing here. */
    public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain) {
        return world.snapshot(x, z);
    }
}
