package net.lorletix.skyblock.util;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;

/**
 * Re-seeds leaf decay distances over a block region (e.g. a freshly
 * pasted structure) so its leaves behave like naturally grown ones.
 * <p>
 * Every leaf block carries a {@code distance} (1..7) read in conjunction
 * with the {@code persistent} flag. Pasted leaves may carry stale
 * distances or the persistent flag, so they never decay or decay wrongly.
 *
 * <p>This class solves that by:
 * <ol>
 *   <li>Labelling every block in the region as LOG (tag {@code LOGS}),
 *       LEAF (tag {@code LEAVES}), or OTHER.</li>
 *   <li>Running a "distance to nearest log" relaxation over
 *       leaf-to-leaf, leaf-to-log adjacency with a sentinel of 7.</li>
 *   <li>Rewriting each leaf's distance to the result (clamped to
 *       {@code 1..7}) and clearing the {@code persistent} flag so leaves
 *       near logs stay, isolated leaves decay on vanilla schedule.</li>
 * </ol>
 *
 * <p>Cheap when short-circuited: if the region has no leaves, the pass
 * returns without touching any block.
 */
public final class LeafNaturalizer {

    private LeafNaturalizer() {
    }

    /** Distance sentinel for any leaf further than 6 leaf/log hops from a
     *  log. Vanilla's own max leaf distance is 7, at which leaves decay. */
    private static final int DETACHED = 7;

    /** Hard cap on scan volume to protect against pathological inputs —
     *  anything larger than this skips the pass entirely. */
    private static final long MAX_VOLUME = 4000000L;

    /**
     * Rewalk {@code (minX..maxX, minY..maxY, minZ..maxZ)} and fix
     * every leaf's {@code distance} + {@code persistent}.
     *
     * @return number of leaf blocks that were touched (distance or
     *         persistent changed). Zero when the region has no
     *         leaves or fits under the early-exit conditions.
     */
    public static int naturalize(World world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (world == null) return 0;
        // Bounds are inclusive, so minX == maxX gives a size of 1.
        int sizeX = maxX - minX + 1;
        int sizeY = maxY - minY + 1;
        int sizeZ = maxZ - minZ + 1;
        // Reversed bounds return 0 before any block is read.
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) return 0;
        // The volume is multiplied in long to avoid int overflow. The cap also bounds both arrays.
        // Example: 200×100×200 = 4,000,000 is still allowed.
        if ((long) sizeX * sizeY * sizeZ > MAX_VOLUME) return 0;

        // kind is 0 for other blocks, 1 for logs and 2 for leaves. Both arrays hold one entry per
        // block in the region.
        byte[] kind = new byte[sizeX * sizeY * sizeZ];
        int[] dist = new int[sizeX * sizeY * sizeZ];

        int leafCount = 0;
        for (int dx = 0; dx < sizeX; dx++) {
            for (int dy = 0; dy < sizeY; dy++) {
                for (int dz = 0; dz < sizeZ; dz++) {
                    Material mat = world.getBlockAt(minX + dx, minY + dy, minZ + dz).getType();
                    int i = index(dx, dy, dz, sizeY, sizeZ);
                    if (Tag.LOGS.isTagged(mat)) {
                        kind[i] = 1;
                        // Logs are the sources at distance 0. Every other block starts at
                        // DETACHED.
                        dist[i] = 0;
                    } else {
                        dist[i] = DETACHED;
                        if (Tag.LEAVES.isTagged(mat)) {
                            kind[i] = 2;
                            leafCount++;
                        }
                    }
                }
            }
        }
        // With no leaves, no block is read a second time or written.
        if (leafCount == 0) return 0;

        // Multi-source relaxation: relax each leaf against its 6 neighbours
        // iteratively until nothing changes, for at most 6 passes.
        boolean changed = true;
        int passes = 0;
        // Updates are made in place, so a value can travel several hops within one pass against
        // the scan order. Each pass extends correct distances by at least one hop, so 6 passes
        // settle every leaf within 6 hops. Anything farther stays at 7.
        while (changed && passes < 6) {
            changed = false;
            for (int dx = 0; dx < sizeX; dx++) {
                for (int dy = 0; dy < sizeY; dy++) {
                    for (int dz = 0; dz < sizeZ; dz++) {
                        int i = index(dx, dy, dz, sizeY, sizeZ);
                        // Only leaves relax. Logs stay at 0 and other blocks stay at 7.
                        if (kind[i] != 2) continue;
                        int best = dist[i];
                        best = Math.min(best, near(dist, kind, dx - 1, dy, dz, sizeX, sizeY, sizeZ));
                        best = Math.min(best, near(dist, kind, dx + 1, dy, dz, sizeX, sizeY, sizeZ));
                        best = Math.min(best, near(dist, kind, dx, dy - 1, dz, sizeX, sizeY, sizeZ));
                        best = Math.min(best, near(dist, kind, dx, dy + 1, dz, sizeX, sizeY, sizeZ));
                        best = Math.min(best, near(dist, kind, dx, dy, dz - 1, sizeX, sizeY, sizeZ));
                        best = Math.min(best, near(dist, kind, dx, dy, dz + 1, sizeX, sizeY, sizeZ));
                        if (best < dist[i]) {
                            dist[i] = best;
                            changed = true;
                        }
                    }
                }
            }
            passes++;
        }

        int touched = 0;
        for (int dx = 0; dx < sizeX; dx++) {
            for (int dy = 0; dy < sizeY; dy++) {
                for (int dz = 0; dz < sizeZ; dz++) {
                    int i = index(dx, dy, dz, sizeY, sizeZ);
                    if (kind[i] != 2) continue;
                    Block block = world.getBlockAt(minX + dx, minY + dy, minZ + dz);
                    BlockData data = block.getBlockData();
                    // The block is read again here. One that is no longer Leaves since the scan is
                    // skipped.
                    if (!(data instanceof Leaves leaves)) continue;
                    // Relaxation keeps values at or below 7, and a leaf's value is at least 1. The
                    // clamp pins the result to Leaves' valid 1..7 range.
                    int wanted = Math.max(1, Math.min(7, dist[i]));
                    // Writes happen only when something differs, so touched counts real changes.
                    if (leaves.isPersistent() || leaves.getDistance() != wanted) {
                        leaves.setPersistent(false);
                        leaves.setDistance(wanted);
                        // applyPhysics=false — no neighbour updates while
                        // bulk-rewriting the region.
                        block.setBlockData(leaves, false);
                        touched++;
                    }
                }
            }
        }
        return touched;
    }

    private static int near(int[] dist, byte[] kind, int dx, int dy, int dz, int sizeX, int sizeY, int sizeZ) {
        // Cells outside the region count as detached, so a log just outside the box does not
        // anchor leaves on its edge.
        if (dx < 0 || dy < 0 || dz < 0 || dx >= sizeX || dy >= sizeY || dz >= sizeZ) return DETACHED;
        int i = index(dx, dy, dz, sizeY, sizeZ);
        // Other blocks break the chain. Only leaf and log neighbours pass a distance on.
        if (kind[i] == 0) return DETACHED;
        // Log counts as a zero-distance anchor — any leaf adjacent to a
        // log gets distance 1.
        return dist[i] + 1;
    }

    private static int index(int dx, int dy, int dz, int sizeY, int sizeZ) {
        // The layout is x-major, then y, then z. Example: with sizeY=4 and sizeZ=5, (1,2,3) maps
        // to (1*4+2)*5+3 = 33.
        return (dx * sizeY + dy) * sizeZ + dz;
    }
}
