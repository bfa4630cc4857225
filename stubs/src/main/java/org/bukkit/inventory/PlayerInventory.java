// Stand-in for the Paper/Bukkit API (stubs/): a player's inventory: 36 storage slots (0-8 the hotbar, 0 held),
// then boots, leggings, chestplate, helmet (36-39) and the off hand (40).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {
    public PlayerInventory(HumanEntity holder) {
        super(holder, 41, holder.getName());
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    public ItemStack getItem(EquipmentSlot slot) {
        return getItem(index(slot));
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(index(slot), item);
    }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> 0;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case BODY -> throw new IllegalArgumentException("Players have no body slot");
        };
    }
}
