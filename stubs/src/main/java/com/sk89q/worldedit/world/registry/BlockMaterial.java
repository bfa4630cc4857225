// Stand-in for the WorldEdit API (stubs/): the properties of a block type, read from its Bukkit material.
package com.sk89q.worldedit.world.registry;

import org.bukkit.Material;

public record BlockMaterial(Material type) {

    public boolean isAir() {
        return type.isAir();
    }
}
