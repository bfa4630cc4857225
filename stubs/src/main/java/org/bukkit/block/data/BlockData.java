// Stand-in for the Paper/Bukkit API (stubs/): the data of a block: its material and, by kind, age, axis and so on.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    BlockData clone();
}
