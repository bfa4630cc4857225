/*
 * Removes dropped item entities from one island in a single pass. clearDroppedItems returns at
 * once if the island centre has no world, and otherwise hands the sweep to the scheduler for the
 * centre; clearHere then removes every item entity that the island accepts as inside and counts
 * them.
 */
package net.lorletix.skyblock.island;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;

/**
 * Dropped item'ları temizlemek için yardımcı.
 * Bu sınıf her ada özel tek seferlik temizlik yapar.
 */
public final class ItemCleaner {

    private ItemCleaner() { }

    public static void clearDroppedItems(ShadowSkyBlockPlugin plugin, Island island) {
        Location center = island.getCenter();
        if (center.getWorld() == null) return;
        // Island merkez bölgesinin owner thread'inde çalıştır.
        plugin.scheduler().runAt(center, () -> clearHere(island));
    }

    private static int clearHere(Island island) {
        Location center = island.getCenter();
        World world = center.getWorld();
        if (world == null) return 0;

        double radius = island.getRadius();
        int removed = 0;
        // The box reaches radius blocks on x and z and 128 blocks up and down from the centre, so
        // it may hold entities beyond the island. The isInside check then keeps only the island's
        // own items.
        for (Entity entity : center.getNearbyEntities(radius, 128, radius)) {
            if (entity instanceof Item item && island.isInside(item.getLocation())) {
                item.remove();
                removed++;
            }
        }
        return removed;
    }
}
