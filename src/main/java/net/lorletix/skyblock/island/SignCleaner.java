package net.lorletix.skyblock.island;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;

/** Removes the signs in an area, such as those a pasted schematic brings along. */
public final class SignCleaner {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SignCleaner() {}

    /**
     * Removes every sign within radius of the centre in X and Z, from below blocks under it to
     * above blocks over it, both ends included, and returns how many were removed.
     */
    public static int removeAllSigns(World world, Location center, int radius, int below, int above) {
        int removed = 0;
        int cx = center.getBlockX(), cy = center.getBlockY(), cz = center.getBlockZ();
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int y = cy - below; y <= cy + above; y++) {
                for (int z = cz - radius; z <= cz + radius; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (block.getState() instanceof Sign) {
                        block.setType(Material.AIR, false);
                        removed++;
                    }
                }
            }
        }
        return removed;
    }
}
