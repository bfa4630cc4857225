// Stand-in for the Paper/Bukkit API (stubs/): block data of leaves: distance to a log and whether they never decay.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Leaves extends BlockData {
    int getDistance();

    void setDistance(int distance);

    boolean isPersistent();

    void setPersistent(boolean persistent);
}
