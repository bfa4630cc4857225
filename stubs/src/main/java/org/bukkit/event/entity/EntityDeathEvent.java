// Stand-in for the Bukkit event API (stubs/): a living entity dies and drops items.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {

    private final List<ItemStack> drops;
    private int droppedExp;

    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops) {
        super(entity);
        this.drops = drops;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    /** The items dropped; handlers may edit the list. */
    public List<ItemStack> getDrops() {
        return drops;
    }

    /** The experience the death drops (the stand-in drops none). */
    public void setDroppedExp(int exp) {
        this.droppedExp = exp;
    }
}
