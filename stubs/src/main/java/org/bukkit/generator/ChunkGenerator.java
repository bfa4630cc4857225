// Stand-in for the Paper/Bukkit API (stubs/): a plug-in's world generator. The stand-in world asks it nothing;
// a world with any generator starts empty.
package org.bukkit.generator;

public abstract class ChunkGenerator {
    /** The biome provider of the world, or null for the default. */
    public BiomeProvider getDefaultBiomeProvider(WorldInfo worldInfo) {
        return null;
    }
}
