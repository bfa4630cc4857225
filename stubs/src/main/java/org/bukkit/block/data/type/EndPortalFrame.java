// Stand-in for the Paper/Bukkit API (stubs/): block data of an end portal frame: whether it holds an eye.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface EndPortalFrame extends BlockData {
    void setEye(boolean eye);
}
