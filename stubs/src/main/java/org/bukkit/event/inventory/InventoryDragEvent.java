// Stand-in for the Bukkit event API (stubs/): a player drags items across slots of an open view.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {

    public InventoryDragEvent(InventoryView view) {
        super(view);
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
