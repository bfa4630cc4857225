/*
 * Provides static helpers for the blocks in a box given by inclusive corner coordinates: remove
 * every container, or put copies of a list of stacks into every container. createFallbackChest
 * builds a three-block stack beside a spawn point: a ground block, a chest filled through
 * fillSingle, and a sign with coloured text. Nothing is stored between calls.
 */
package net.lorletix.skyblock.island;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Clears and fills containers in a region, and places a fallback chest with a sign. */
public final class ChestFiller {

    private ChestFiller() {}

    /**
     * All six bounds are inclusive and expected with min <= max; if a min exceeds its max the loop
     * does nothing and returns 0.
     */
    public static int clearContainersIn(World world, int minX, int minY, int minZ,
                                        int maxX, int maxY, int maxZ) {
        int cleared = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    // Only blocks whose state holds an inventory are counted, so the result is the
                    // number of containers removed.
                    if (block.getState() instanceof InventoryHolder) {
                        // Replacing the block removes the container together with its contents.
                        block.setType(Material.AIR, false);
                        cleared++;
                    }
                }
            }
        }
        return cleared;
    }

    public static int fillContainersIn(World world, int minX, int minY, int minZ,
                                       int maxX, int maxY, int maxZ, List<ItemStack> stacks) {
        // With an empty list no block is scanned, and the result is 0 even if the box holds
        // containers.
        if (stacks.isEmpty()) {
            return 0;
        }
        int filled = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (fillSingle(world.getBlockAt(x, y, z), stacks)) {
                        filled++;
                    }
                }
            }
        }
        return filled;
    }

    /** Adds every stack to the block's inventory. Overflow is simply lost. */
    public static boolean fillSingle(Block block, List<ItemStack> stacks) {
        // A block without an inventory returns false, which is the case fillContainersIn leaves
        // out of its count.
        if (!(block.getState() instanceof InventoryHolder holder)) {
            return false;
        }
        for (ItemStack stack : stacks) {
            // Each container gets its own clone, so the caller's stacks are never placed into an
            // inventory themselves.
            holder.getInventory().addItem(stack.clone());
        }
        return true;
    }

    /** Places the ground block, a filled chest on top of it and a sign above the chest,
     * three blocks east of the spawn. */
    public static void createFallbackChest(World world, Location spawn, List<ItemStack> stacks,
                                           List<String> signLines, Material chestMaterial,
                                           Material signMaterial, Material groundMaterial) {
        int x = spawn.getBlockX() + 3;
        int z = spawn.getBlockZ();
        // The ground block replaces the highest motion-blocking block, ignoring leaves; the chest
        // goes one above it and the sign two above, e.g. top at 70 gives chest 71, sign 72.
        int groundY = world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
        world.getBlockAt(x, groundY, z).setType(groundMaterial, false);
        Block chest = world.getBlockAt(x, groundY + 1, z);
        chest.setType(chestMaterial, false);
        // The return value is ignored, so a chestMaterial with no inventory simply stays empty.
        fillSingle(chest, stacks);

        Block sign = world.getBlockAt(x, groundY + 2, z);
        sign.setType(signMaterial, false);
        // If signMaterial gives no Sign state, or signLines is null, the sign is left blank.
        if (sign.getState() instanceof Sign signState && signLines != null) {
            // At most four lines are written; further entries are ignored.
            for (int i = 0; i < Math.min(4, signLines.size()); i++) {
                // '&' colour codes are turned into section-sign codes, so "&aWelcome" shows in
                // green.
                signState.setLine(i, ChatColor.translateAlternateColorCodes('&', signLines.get(i)));
            }
            // Forces the state back onto the block without applying physics.
            signState.update(true, false);
        }
    }
}
