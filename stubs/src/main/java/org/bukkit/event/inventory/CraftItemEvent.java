// Stand-in for the Bukkit event API (stubs/): a player takes a crafting result. Simplified to (player, result) on Event; in Bukkit it is an InventoryClickEvent with a handler list of its own, whose current item is the result.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class CraftItemEvent extends Event implements Cancellable {

    private final HumanEntity whoClicked;
    private final ItemStack result;

    public CraftItemEvent(HumanEntity whoClicked, ItemStack result) {
        this.whoClicked = whoClicked;
        this.result = result;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public ItemStack getCurrentItem() {
        return result;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
