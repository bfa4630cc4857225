// Stand-in for the Paper/Bukkit API (stubs/): an item stack lying in a world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack itemStack;

    public Item(Location location, ItemStack itemStack) {
        super(EntityType.ITEM, location);
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}
