// Stand-in for the Bukkit event API (stubs/): a click on a raw slot of an open view (see InventoryView).
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {

    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The slot within the clicked inventory. */
    public int getSlot() {
        return view.convertSlot(rawSlot);
    }

    /** The inventory the raw slot is in, or null for a click outside the view. */
    public Inventory getClickedInventory() {
        return view.getInventory(rawSlot);
    }

    public ItemStack getCurrentItem() {
        return view.getItem(rawSlot);
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
