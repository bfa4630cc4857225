// Stand-in for the WorldEdit API (stubs/): one block of a clipboard, by its Bukkit material.
package com.sk89q.worldedit.world.block;

import org.bukkit.Material;

public record BaseBlock(Material type) {

    public BlockType getBlockType() {
        return new BlockType(type);
    }
}
