// Stand-in for the Paper/Bukkit API (stubs/): what a player has open: a top inventory over their own.
// Raw slots count the top inventory first, then the player's rows 9-35, then the hotbar 0-8.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final Inventory top;
    private final HumanEntity player;

    public InventoryView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
        top.viewers.add(player);
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return top.getTitle();
    }

    /** The inventory a raw slot lies in, or null outside both. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= top.getSize() + 36) return null;
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    /** The slot index within getInventory(rawSlot). */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int bottom = rawSlot - top.getSize();
        return bottom < 27 ? bottom + 9 : bottom - 27;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }
}
