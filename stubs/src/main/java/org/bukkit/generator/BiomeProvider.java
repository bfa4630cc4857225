// Stand-in for the Paper/Bukkit API (stubs/): what tells a world the biome at each point.
package org.bukkit.generator;

import org.bukkit.block.Biome;

import java.util.List;

public abstract class BiomeProvider {
    public abstract Biome getBiome(WorldInfo worldInfo, int x, int y, int z);

    public abstract List<Biome> getBiomes(WorldInfo worldInfo);
}
