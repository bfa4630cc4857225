// Stand-in for the Paper/Bukkit API (stubs/): a human: its inventory and the view it has open. Opening fires
// InventoryOpenEvent; opening over another view, or closing, fires InventoryCloseEvent for the view that was open.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import java.util.UUID;

public class HumanEntity extends LivingEntity implements InventoryHolder, AnimalTamer {
    private final String name;
    private final PlayerInventory inventory;
    /** Worn and held items, read from and written to the inventory's slots. */
    private final EntityEquipment equipment = new EntityEquipment(false) {
        @Override
        public ItemStack getItem(EquipmentSlot slot) {
            return inventory.getItem(slot);
        }

        @Override
        public void setItem(EquipmentSlot slot, ItemStack item) {
            inventory.setItem(slot, item);
        }
    };
    private InventoryView openView;

    protected HumanEntity(String name, UUID uniqueId) {
        super(EntityType.PLAYER, uniqueId);
        this.name = name;
        this.inventory = new PlayerInventory(this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }

    /** The view open over the player's own inventory, or null when none. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Fires InventoryOpenEvent; a cancelled open leaves nothing open and returns null. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        InventoryView view = new InventoryView(top, this);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        openView = view;
        return view;
    }

    public void closeInventory() {
        InventoryView closing = openView;
        if (closing == null) return;
        openView = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }
}
