/*
 * A chunk generator whose only override is a biome provider that returns one fixed biome at every
 * position and as the world's whole biome list.
 */
package net.lorletix.skyblock.island;

import java.util.List;

import org.bukkit.block.Biome;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

public class VoidGenerator extends ChunkGenerator {

    private final Biome biome;

    /**
     * With no argument, the fixed biome is plains.
     */
    public VoidGenerator() {
        this(Biome.PLAINS);
    }

    public VoidGenerator(Biome biome) {
        this.biome = biome;
    }

    @Override
    public @NotNull BiomeProvider getDefaultBiomeProvider(@NotNull WorldInfo worldInfo) {
        return new BiomeProvider() {

            @Override
            public @NotNull Biome getBiome(@NotNull WorldInfo worldInfo, int x, int y, int z) {
                return biome;
            }

            @Override
            public @NotNull List<Biome> getBiomes(@NotNull WorldInfo worldInfo) {
                return List.of(biome);
            }
        };
    }
}
