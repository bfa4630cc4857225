// Stand-in for the Paper/Bukkit API (stubs/): the state of a block that holds an inventory (chest, barrel, furnace, hopper...).
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Container extends BlockState, InventoryHolder {
}
