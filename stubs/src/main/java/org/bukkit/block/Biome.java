// Stand-in for the Paper/Bukkit API (stubs/): the biomes a generator may hand out.
package org.bukkit.block;

public enum Biome {
    PLAINS, FOREST, DESERT, OCEAN, NETHER_WASTES, THE_END, THE_VOID
}
