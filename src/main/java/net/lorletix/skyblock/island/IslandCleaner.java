/*
 * Deletes an island's contents in three stages on the scheduler of the region that owns the island
 * centre. The region task first sends players standing on the island to the spawn and removes
 * other entities, then a repeating region timer turns one horizontal layer of the island square to
 * air per tick. Once every layer from the world's minimum to maximum height has been handled, the
 * world is saved, the timer cancels itself and the optional callback runs.
 */
package net.lorletix.skyblock.island;

import java.util.concurrent.atomic.AtomicInteger;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/** Empties an island: moves players out, removes entities and replaces every block with air. */
public final class IslandCleaner {

    private IslandCleaner() {}

    /** Clears the island one layer per tick on the region owning the island centre, then saves the world. */
    public static void clearBlocksAsync(ShadowSkyBlockPlugin plugin, Island island, Runnable onFinished) {
        // Without a world there is nothing to clear, so the callback runs at once and no task is
        // scheduled.
        World world = island.getCenter().getWorld();
        if (world == null) {
            if (onFinished != null) {
                onFinished.run();
            }
            return;
        }

        plugin.scheduler().runAt(island.getCenter(), () -> clearHere(plugin, island, world, onFinished));
    }

    private static void clearHere(ShadowSkyBlockPlugin plugin, Island island, World world, Runnable onFinished) {
        // Players and entities are handled before the sweep begins, so none stay on blocks that
        // are vanishing.
        int evacuated = evacuatePlayers(plugin, island);
        int removedEntities = removeEntities(island);
        if (evacuated > 0 || removedEntities > 0) {
            plugin.getLogger().info("Island " + island.getId()
                    + ": moved " + evacuated + " players out and removed " + removedEntities
                    + " entities before deleting it.");
        }

        // The same inclusive square that Island.isInside uses: centre X 100 with radius 50 spans X
        // 50 to 150.
        int radius = island.getRadius();
        int minX = island.getCenter().getBlockX() - radius;
        int maxX = island.getCenter().getBlockX() + radius;
        int minZ = island.getCenter().getBlockZ() - radius;
        int maxZ = island.getCenter().getBlockZ() + radius;
        // The highest usable layer, since getMaxHeight is exclusive.
        int maxY = world.getMaxHeight() - 1;

        // A one-element array so the timer lambda can advance the layer from one tick to the next.
        int[] y = {world.getMinHeight()};
        // Runs after one tick and then every tick; a world with heights -64 to 319 takes 384 layer
        // ticks plus one final tick that saves and finishes.
        plugin.scheduler().regionTimer(island.getCenter(), task -> {
            if (y[0] > maxY) {
                world.save();
                task.cancel();
                if (onFinished != null) {
                    onFinished.run();
                }
                return;
            }

            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = world.getBlockAt(x, y[0], z);
                    // Air is skipped, so empty layers cost no block updates.
                    if (block.getType() != Material.AIR) {
                        emptyIfContainer(block); // also empty before it disappears
                        // Physics is off so neighbouring blocks do not react while the layer is
                        // removed.
                        block.setType(Material.AIR, false);
                    }
                }
            }
            y[0]++; // one plane per tick instead of the entire island in a single tick
        }, 1L, 1L);
    }

    /**
     * For callers that do not need to know when clearing has ended.
     */
    public static void clearBlocksAsync(ShadowSkyBlockPlugin plugin, Island island) {
        clearBlocksAsync(plugin, island, null);
    }

    private static void emptyIfContainer(Block block) {
        // Passing false requests the live block state rather than a snapshot, so clearing it
        // empties the real container.
        BlockState state = block.getState(false);
        if (!(state instanceof InventoryHolder holder)) {
            return;
        }
        Inventory inventory = holder.getInventory();
        if (inventory != null) {
            inventory.clear();
        }
    }

    /** Teleports every player on the island to the spawn. */
    private static int evacuatePlayers(ShadowSkyBlockPlugin plugin, Island island) {
        // Without a usable spawn location nobody is moved and the result is 0.
        Location hub = spawnFor(plugin, island);
        if (hub == null) {
            return 0;
        }
        World world = island.getCenter().getWorld();
        AtomicInteger moved = new AtomicInteger();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The location check runs on the player's own scheduler, because that thread owns the
            // player.
            plugin.scheduler().runFor(player, () -> {
                if (player.getWorld().equals(world) && island.isInside(player.getLocation())) {
                    player.teleportAsync(hub);
                    moved.incrementAndGet();
                }
            });
        }
        return moved.get();
    }

    /**
     * Returns the plugin's spawn location only when it has a world; otherwise null.
     */
    private static Location spawnFor(Plugin plugin, Island island) {
        if (plugin instanceof ShadowSkyBlockPlugin ssb) {
            Location spawn = ssb.getSpawnLocation();
            if (spawn != null && spawn.getWorld() != null) {
                return spawn;
            }
        }
        return null;
    }

    /** Removes all non-player entities inside the island bounds; the block sweep leaves entities untouched. */
    private static int removeEntities(Island island) {
        World world = island.getCenter().getWorld();
        int radius = island.getRadius();
        // A shift by 4 gives the chunk index and rounds down for negatives, so block -1 lands in
        // chunk -1 and block 15 in chunk 0.
        int minChunkX = (island.getCenter().getBlockX() - radius) >> 4;
        int maxChunkX = (island.getCenter().getBlockX() + radius) >> 4;
        int minChunkZ = (island.getCenter().getBlockZ() - radius) >> 4;
        int maxChunkZ = (island.getCenter().getBlockZ() + radius) >> 4;

        int removed = 0;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Loads the chunk if needed so that its entities can be listed.
                Chunk chunk = world.getChunkAt(chunkX, chunkZ);
                for (Entity entity : chunk.getEntities()) {
                    if (entity instanceof Player) {
                        continue;
                    }
                    // The chunks reach beyond the island square, so each entity is checked against
                    // the exact bounds.
                    if (island.isInside(entity.getLocation())) {
                        entity.remove();
                        removed++;
                    }
                }
            }
        }
        return removed;
    }
}
