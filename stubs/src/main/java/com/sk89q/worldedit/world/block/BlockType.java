// Stand-in for the WorldEdit API (stubs/): the type of a block, by its Bukkit material.
package com.sk89q.worldedit.world.block;

import com.sk89q.worldedit.world.registry.BlockMaterial;

import org.bukkit.Material;

public record BlockType(Material type) {

    public BlockMaterial getMaterial() {
        return new BlockMaterial(type);
    }
}
