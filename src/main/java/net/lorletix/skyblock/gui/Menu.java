package net.lorletix.skyblock.gui;

import net.lorletix.skyblock.Messages;
import net.lorletix.skyblock.config.MenuSlotItem;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * A GUI screen that acts as the {@link InventoryHolder} of its own inventory.
 */
public abstract class Menu implements InventoryHolder {

    /**
     * The one player this menu instance is built for and opened to.
     */
    protected final Player viewer;
    /** Set in {@link #open(MenuManager)} so {@link #refresh()} can rebuild in place. */
    protected Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    /** Title for this menu instance. */
    public abstract String getTitle();

    /** Total inventory size (9, 18, 27, 36, 45 or 54). */
    public abstract int getSize();

    /** Populate contents. Called on every {@link #open(MenuManager)} and {@link #refresh()}. */
    public abstract void build(Inventory inventory);

    /** Handle a click in this menu. */
    public abstract void onClick(InventoryClickEvent event);

    /**
     * Called when this menu's inventory closes. Does nothing by default;
     * override to clean up any per-menu state.
     */
    public void onClose(InventoryCloseEvent event) {
    }

    /** Title + build + open. Tracks {@code viewer -> this} in the manager. */
    public void open(MenuManager manager) {
        // This menu is the holder, so click and close handlers can get it back from the inventory.
        // The size must be a multiple of 9.
        inventory = Bukkit.createInventory(this, getSize(), getTitle());
        build(inventory);
        viewer.openInventory(inventory);
        // Tracking is recorded after the inventory is shown to the viewer.
        manager.track(viewer, this);
    }

    /** Clear and rebuild in place (keeps tracking). Requires a prior open. */
    protected void refresh() {
        // Clearing first stops slots that build no longer fills from keeping stale items. Calling
        // this before open fails because the inventory is still null.
        inventory.clear();
        build(inventory);
    }

    /** Place a config-driven common button ({@code back}/{@code close}). */
    protected void placeCommonItem(Inventory inventory, Messages messages, MenuSlotItem item) {
        if (item != null) ItemBuilder.place(inventory, item.slot(), ItemBuilder.build(messages, item.template()));
    }

    /** True if a click on {@code clickedSlot} hit this common button's slot. */
    protected boolean isCommonSlot(MenuSlotItem item, int clickedSlot) {
        // The configured slot is normalised by safeSlot for this menu's size before comparing.
        return item != null && ItemBuilder.safeSlot(item.slot(), getSize()) == clickedSlot;
    }

    @Override
    public Inventory getInventory() {
        // This is null until open has run.
        return inventory;
    }
}
