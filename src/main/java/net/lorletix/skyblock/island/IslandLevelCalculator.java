/*
 * Recomputes an island's level points by adding up the configured value of every block in a square
 * of the island's radius around its center, from the world's minimum height up to each column's
 * highest block. recalculate claims the island in a shared running set and stamps the start time
 * used by the cooldown, then schedules snapshotAndCount on the center's region thread. That method
 * captures the chunk snapshots, counts them on an async task and returns the totals to the global
 * thread, which stores the points, saves the island and calls the callback. startAutoTask repeats
 * recalculate for every island on a timer.
 */
package net.lorletix.skyblock.island;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.IslandLevelConfig;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * Calculates the level of one island and keeps it up-to-date.
 *
 * The scan of the island area goes through ChunkSnapshots: they are captured
 * at the island's location and the counting runs asynchronously. Block
 * updates received between capture and counting can slightly skew the
 * result, which is acceptable for an aggregate level figure.
 */
public final class IslandLevelCalculator {

    /** point balance, island level, previous points, top materials, blocks counted */
    public record Result(long points, long level, long previousPoints,
                         Map<Material, Long> topBlocks, int blocksCounted) {
    }

    private final ShadowSkyBlockPlugin plugin;
    /**
     * Start time in millis of each island's latest run, keyed by island id. It is written when a
     * run begins, not when it ends, so the cooldown counts from the start.
     */
    private final Map<UUID, Long> lastRun = new ConcurrentHashMap<>();
    /**
     * Island ids with a calculation in flight. An id is removed only in the global completion step
     * or on the unloaded-world exit in recalculate.
     */
    private final Set<UUID> running = ConcurrentHashMap.newKeySet();
    /**
     * Handle of the repeating auto-recalc timer; null while stopped.
     */
    private ScheduledTask autoTask;

    public IslandLevelCalculator(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    /** Remaining millis before the island may be recalculated again (0 = available). */
    public long cooldownLeftMillis(Island island) {
        // Seconds from config (default 60) turned into millis. For example, with the last run at
        // 1,000,000 ms and now at 1,030,000 ms, 30,000 ms remain; Math.max keeps the result at 0
        // or above.
        long cooldown = plugin.getConfig().getLong("island.level.recalc-cooldown-seconds", 60) * 1000L;
        Long last = lastRun.get(island.getId());
        if (last == null) {
            return 0;
        }
        return Math.max(0, last + cooldown - System.currentTimeMillis());
    }

    public boolean isRunning(Island island) {
        return running.contains(island.getId());
    }

    /**
     * Starts the calculation. Returns true if it has begun, false if it is
     * already running or the world is not loaded. The callback, if not null,
     * runs on the global thread with the result.
     */
    public boolean recalculate(Island island, Consumer<Result> callback) {
        // Set.add returns false when the id is already present, so checking and claiming happen in
        // one atomic step and two callers cannot both start a scan.
        if (!running.add(island.getId())) {
            return false;
        }
        Location center = island.getCenter();
        World world = center.getWorld();
        if (world == null) {
            // The claim is released so a later call can run; lastRun is left untouched, so no
            // cooldown starts.
            running.remove(island.getId());
            return false;
        }
        lastRun.put(island.getId(), System.currentTimeMillis());
        // The snapshots are taken through runAt at the island center rather than on the async
        // pool, because the chunks are read there.
        plugin.scheduler().runAt(center, () -> snapshotAndCount(island, center, world, callback));
        return true;
    }

    private void snapshotAndCount(Island island, Location center, World world, Consumer<Result> callback) {
        int radius = island.getRadius();
        int minX = center.getBlockX() - radius;
        int maxX = center.getBlockX() + radius;
        int minZ = center.getBlockZ() - radius;
        int maxZ = center.getBlockZ() + radius;
        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight() - 1;

        List<ChunkSnapshot> snapshots = new ArrayList<>();
        // Block-to-chunk conversion by >> 4, a floor division by 16 that also holds for negative
        // x. For example, center x 1000 with radius 50 covers blocks 950..1050, which is chunks
        // 59..65.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                // The first argument keeps the height data that getHighestBlockYAt needs; biome
                // data is not captured.
                snapshots.add(world.getChunkAt(cx, cz).getChunkSnapshot(true, false, false));
            }
        }
        // The config and the old points are read before the work leaves this thread, so the async
        // counter uses fixed values and the Result can report the previous points.
        IslandLevelConfig levelConfig = plugin.getConfigManager().getIslandLevelConfig();
        long previousPoints = island.getPoints();
        plugin.scheduler().async(() -> {
            long points = 0;
            int counted = 0;
            Map<Material, Long> byMaterial = new EnumMap<>(Material.class);
            for (ChunkSnapshot snapshot : snapshots) {
                // Each snapshot covers a whole 16x16 chunk with its origin at chunk coordinate <<
                // 4, so columns outside the island square are skipped below.
                int baseX = snapshot.getX() << 4;
                int baseZ = snapshot.getZ() << 4;
                for (int lx = 0; lx < 16; lx++) {
                    int x = baseX + lx;
                    if (x < minX || x > maxX) {
                        continue;
                    }
                    for (int lz = 0; lz < 16; lz++) {
                        int z = baseZ + lz;
                        if (z < minZ || z > maxZ) {
                            continue;
                        }
                        // The scan starts at the world's minimum height, so blocks underground
                        // count too. Air and materials worth 0 add neither points nor count.
                        int top = Math.min(maxY, snapshot.getHighestBlockYAt(lx, lz));
                        for (int y = minY; y <= top; y++) {
                            Material material = snapshot.getBlockType(lx, y, lz);
                            if (material.isAir()) {
                                continue;
                            }
                            int value = levelConfig.pointsFor(material);
                            if (value == 0) {
                                continue;
                            }
                            points += value;
                            counted++;
                            byMaterial.merge(material, (long) value, Long::sum);
                        }
                    }
                }
            }
            // Top five materials by total points, not by block count, highest first. The
            // LinkedHashMap keeps that order, and ties stay in enum order because the EnumMap
            // iterates by ordinal and the sort is stable.
            Map<Material, Long> topBlocks = new LinkedHashMap<>();
            byMaterial.entrySet().stream()
                    .sorted(Map.Entry.<Material, Long>comparingByValue(
                            Comparator.reverseOrder()))
                    .limit(5)
                    .forEach(entry -> topBlocks.put(entry.getKey(), entry.getValue()));
            long finalPoints = points;
            int finalCount = counted;
            // On the global thread the island is freed first, then its points are overwritten with
            // the fresh total and saved. The level passed to the callback comes from levelFor.
            plugin.scheduler().global(() -> {
                running.remove(island.getId());
                island.setPoints(finalPoints);
                plugin.getIslandManager().save(island);
                if (callback != null) {
                    callback.accept(new Result(finalPoints, levelConfig.levelFor(finalPoints),
                            previousPoints, topBlocks, finalCount));
                }
            });
        });
    }

    /** Starts the automatic recalculation of all the loaded islands. */
    public void startAutoTask() {
        // Any earlier timer is cancelled so repeated calls don't stack. Zero or negative minutes
        // leave auto recalculation off.
        stopAutoTask();
        long minutes = plugin.getConfig().getLong("island.level.auto-recalc-minutes", 0);
        if (minutes <= 0) {
            return;
        }
        // Minutes are turned into ticks at 20 per second, so 10 minutes gives 12,000 ticks. The
        // first run comes after one full period.
        long period = minutes * 60L * 20L;
        autoTask = plugin.scheduler().globalTimer(() -> {
            // Iterates over a copy, so islands created or deleted during scheduling don't affect
            // the loop.
            List<Island> islands = new ArrayList<>(plugin.getIslandManager().getAllIslands());
            int delay = 0;
            for (Island island : islands) {
                // Each island starts 4 ticks after the one before it, so the 50th starts at tick
                // 196. recalculate returns false for islands still running or in an unloaded
                // world, and no cooldown is checked here.
                plugin.scheduler().globalLater(() -> recalculate(island, null), delay);
                delay += 4; // staggered so all the islands aren't scanned at once
            }
        }, period, period);
        plugin.getLogger().info("Island levels are recounted every " + minutes + " minutes.");
    }

    public void stopAutoTask() {
        if (autoTask != null) {
            autoTask.cancel();
            autoTask = null;
        }
    }
}
