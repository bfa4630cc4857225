// Stand-in for the Bukkit event API (stubs/): an entity explodes. Simplified constructor: (entity, blocks destroyed).
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {

    private final List<Block> blocks;

    public EntityExplodeEvent(Entity entity, List<Block> blocks) {
        super(entity);
        this.blocks = blocks;
    }

    /** The blocks the explosion destroys; handlers may edit it. */
    public List<Block> blockList() {
        return blocks;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
