// Stand-in for the Paper/Bukkit API (stubs/): which blocks count when the highest block of a column is looked up.
package org.bukkit;

public enum HeightMap {
    MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR, WORLD_SURFACE
}
