// Stand-in for the WorldEdit API (stubs/): wraps a Bukkit world for WorldEdit and unwraps it again.
package com.sk89q.worldedit.bukkit;

public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    public static com.sk89q.worldedit.world.World adapt(org.bukkit.World world) {
        return new com.sk89q.worldedit.world.World(world);
    }

    public static org.bukkit.World adapt(com.sk89q.worldedit.world.World world) {
        return world.bukkit();
    }
}
