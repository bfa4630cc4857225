// Stand-in for the Paper/Bukkit API (stubs/): block data of a block that lies along an axis (logs, nether portal).
package org.bukkit.block.data;

import org.bukkit.Axis;

public interface Orientable extends BlockData {
    void setAxis(Axis axis);
}
