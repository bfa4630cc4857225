// Stand-in for the Bukkit event API (stubs/): an entity changes a block, unless cancelled.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {

    private final Block block;

    public EntityChangeBlockEvent(Entity what, Block block) {
        super(what);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
