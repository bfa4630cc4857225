// Stand-in for the Bukkit event API (stubs/): an entity picks up an item. Simplified constructor: (entity, item), without the remaining count.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityPickupItemEvent extends EntityEvent implements Cancellable {

    private final Item item;

    public EntityPickupItemEvent(LivingEntity entity, Item item) {
        super(entity);
        this.item = item;
    }

    public Item getItem() {
        return item;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
