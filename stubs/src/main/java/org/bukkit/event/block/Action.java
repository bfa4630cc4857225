// Stand-in for the Bukkit event API (stubs/): how a player acts on a block, the actions the plug-in names.
package org.bukkit.event.block;

public enum Action {

    RIGHT_CLICK_BLOCK,
    PHYSICAL
}
