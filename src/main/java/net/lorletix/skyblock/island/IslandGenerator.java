package net.lorletix.skyblock.island;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.util.LeafNaturalizer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

/**
 * Builds the starter platform of a new island: a small textured patch of
 * terrain with a tree and a chest holding the starter kit. Everything is
 * configurable under "island.starter-platform" in config.yml.
 */
public final class IslandGenerator {

    private IslandGenerator() {
    }

    /**
     * Builds the platform around center; returns without building anything if the location has no
     * world. The tree, chest and water are placed after the terrain, so they can sit on it or
     * replace part of it.
     */
    public static void generate(Location center, List<ItemStack> starterChestItems,
                                ShadowSkyBlockPlugin plugin) {
        World world = center.getWorld();
        if (world == null) {
            return;
        }
        int x = center.getBlockX();
        int y = center.getBlockY();
        int z = center.getBlockZ();

        Material top = configuredMaterial(plugin, "island.starter-platform.surface-material", Material.GRASS_BLOCK);
        Material middle = configuredMaterial(plugin, "island.starter-platform.middle-material", Material.SAND);
        Material bottom = configuredMaterial(plugin, "island.starter-platform.bottom-material", Material.STONE);
        Material base = configuredMaterial(plugin, "island.starter-platform.bedrock-material", Material.BEDROCK);
        Material log = configuredMaterial(plugin, "island.starter-platform.log-material", Material.OAK_LOG);
        Material leaves = configuredMaterial(plugin, "island.starter-platform.leaves-material", Material.OAK_LEAVES);
        Material chest = configuredMaterial(plugin, "island.starter-platform.chest-material", Material.CHEST);

        // Columns of the platform: a 5x3 patch centered on the island (15 columns) plus a 3x3
        // extension at dx 0..2, dz 2..4 (9 columns). That is 24 columns, each three blocks deep.
        List<int[]> platform = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                platform.add(new int[]{x + dx, z + dz});
            }
        }
        for (int dx = 0; dx <= 2; dx++) {
            for (int dz = 2; dz <= 4; dz++) {
                platform.add(new int[]{x + dx, z + dz});
            }
        }
        for (int[] column : platform) {
            // Each column is filled top-down. This only works because setBlock applies no physics,
            // so the middle layer (sand by default) does not fall before the block below it
            // exists.
            setBlock(world, column[0], y, column[1], top);
            setBlock(world, column[0], y - 1, column[1], middle);
            setBlock(world, column[0], y - 2, column[1], bottom);
        }
        // Base block under the island's center column.
        setBlock(world, x, y - 3, z, base);

        // A tree on the extension of the platform.
        plantTree(world, x + 1, y, z + 3, log, leaves);

        // A chest on the platform with the starter kit.
        Location chestLocation = new Location(world, x - 2, y + 1, z);
        // The block type is set before filling, so the container exists when ChestFiller looks for
        // it.
        Block chestBlock = world.getBlockAt(chestLocation);
        chestBlock.setType(chest);
        // Both corners are the chest itself, so the fill region is a single block.
        ChestFiller.fillContainersIn(world, chestLocation.getBlockX(), chestLocation.getBlockY(),
                chestLocation.getBlockZ(), chestLocation.getBlockX(), chestLocation.getBlockY(),
                chestLocation.getBlockZ(), starterChestItems);

        if (plugin.getConfig().getBoolean("island.starter-platform.include-water-bucket", true)) {
            Material water = configuredMaterial(plugin, "island.starter-platform.water-material", Material.WATER);
            // The water replaces the surface block at dx 1, dz 1, inside the main patch.
            setBlock(world, x + 1, y, z + 1, water);
        }

        // Saves the world once the island is built.
        world.save();
    }

    /**
     * Places a tree in the block above {@code baseY} through the native
     * generator; if that fails, builds a fixed compact tree instead. The
     * leaves around the tree are then naturalized.
     */
    private static void plantTree(World world, int x, int baseY, int z, Material log, Material leaves) {
        // Targets the block above the surface at (x+1, z+3), which is on the extension. If
        // generateTree returns false, the fixed tree below is built instead.
        boolean grown = world.generateTree(new Location(world, x, baseY + 1, z), TreeType.TREE);
        if (!grown) {
            // Fallback trunk: four logs, from baseY+1 to baseY+4.
            for (int dy = 1; dy <= 4; dy++) {
                setBlock(world, x, baseY + dy, z, log);
            }
            // Two leaf layers of 5x5 with the four corners cut, which is 21 positions per layer.
            // The center is skipped in both so the trunk logs stay.
            for (int dy = 3; dy <= 4; dy++) {
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        if (Math.abs(dx) == 2 && Math.abs(dz) == 2) {
                            continue;
                        }
                        if (dx == 0 && dz == 0) {
                            continue;
                        }
                        setBlock(world, x + dx, baseY + dy, z + dz, leaves);
                    }
                }
            }
            // Top cap: a plus shape of 5 leaves at baseY+5.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (Math.abs(dx) == 1 && Math.abs(dz) == 1) {
                        continue;
                    }
                    setBlock(world, x + dx, baseY + 5, z + dz, leaves);
                }
            }
        }
        // Runs whether the native tree or the fallback was built. The box is 9x9 wide and covers
        // baseY to baseY+12.
        LeafNaturalizer.naturalize(
                world, x - 4, baseY, z - 4, x + 4, baseY + 12, z + 4);
    }

    /**
     * A missing key falls back to the fallback's own name. A name that matchMaterial does not
     * recognise logs a warning and returns the fallback.
     */
    private static Material configuredMaterial(ShadowSkyBlockPlugin plugin, String path, Material fallback) {
        String raw = plugin.getConfig().getString(path, fallback.name());
        Material material = Material.matchMaterial(raw);
        if (material == null) {
            plugin.getLogger().warning("'" + path + "' in config.yml is not a valid material: using " + fallback + ".");
            return fallback;
        }
        return material;
    }

    /**
     * applyPhysics is false, so neighbours are not updated as each block is placed.
     */
    private static void setBlock(World world, int x, int y, int z, Material material) {
        world.getBlockAt(x, y, z).setType(material, false);
    }
}
