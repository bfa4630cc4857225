// Stand-in for the WorldEdit API (stubs/): a WorldEdit world, holding the Bukkit world it wraps.
package com.sk89q.worldedit.world;

public record World(org.bukkit.World bukkit) {
}
