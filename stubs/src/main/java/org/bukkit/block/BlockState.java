// Stand-in for the Paper/Bukkit API (stubs/): a copy of a block's data, written back by update.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();

    Material getType();

    BlockData getBlockData();

    void setBlockData(BlockData data);

    /** Gives the state the material's default data. */
    void setType(Material type);

    default Location getLocation() {
        return getBlock().getLocation();
    }

    /** Writes the state to its block; unless forced, only while the block still has the state's material. */
    boolean update(boolean force, boolean applyPhysics);
}
