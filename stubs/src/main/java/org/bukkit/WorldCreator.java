// Stand-in for the Paper/Bukkit API (stubs/): what a world is made with: its name, environment and generator.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private ChunkGenerator generator;

    /**
     * A null name is kept here, unlike Bukkit, whose WorldCreator rejects a null name with
     * IllegalArgumentException.
     */
    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    public World.Environment environment() {
        return environment;
    }

    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    public ChunkGenerator generator() {
        return generator;
    }

    public World createWorld() {
        return Bukkit.createWorld(this);
    }
}
