// Stand-in for the Paper/Bukkit API (stubs/): whatever owns an inventory (a player, a container, a plug-in's menu).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
