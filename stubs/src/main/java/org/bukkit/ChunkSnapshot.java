// Stand-in for the Paper/Bukkit API (stubs/): a frozen copy of one chunk's blocks.
package org.bukkit;

import org.bukkit.block.data.BlockData;

import java.util.Arrays;
import java.util.Map;

public class ChunkSnapshot {
    private final World world;
    private final int x;
    private final int z;
    /** The blocks set in the chunk when it was copied, keyed as World keys them; the rest is generated. */
    private final Map<Long, BlockData> blocks;
    /** Per column (cx * 16 + cz), the highest y a block was set or generated at. */
    private final int[] tops = new int[256];

    public ChunkSnapshot(World world, int x, int z, Map<Long, BlockData> blocks) {
        this.world = world;
        this.x = x;
        this.z = z;
        this.blocks = blocks;
        Arrays.fill(tops, world.generatedTop());
        for (long key : blocks.keySet()) {
            int column = (World.keyX(key) & 15) * 16 + (World.keyZ(key) & 15);
            tops[column] = Math.max(tops[column], World.keyY(key));
        }
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    /** The material at chunk-relative x (0-15), world y and chunk-relative z (0-15). */
    public Material getBlockType(int cx, int y, int cz) {
        BlockData data = blocks.get(World.key((x << 4) + cx, y, (z << 4) + cz));
        return data != null ? data.getMaterial() : world.generated(y);
    }

    /** The y of the highest block that is not air in the column, below the world floor when none. */
    public int getHighestBlockYAt(int cx, int cz) {
        for (int y = tops[cx * 16 + cz]; y >= world.getMinHeight(); y--) {
            if (!getBlockType(cx, y, cz).isAir()) return y;
        }
        return world.getMinHeight() - 1;
    }
}
