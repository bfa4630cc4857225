// Stand-in for the Paper/Bukkit API (stubs/): a row of item slots with its holder and title. Empty slots are null.
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;
    /** Who opened a view on it; players who have since closed it are dropped when asked. */
    final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    /** Where the block or entity holding it is, or null for other holders (menus). */
    public Location getLocation() {
        if (holder instanceof BlockState state) return state.getLocation();
        return holder instanceof Entity entity ? entity.getLocation() : null;
    }

    public String getTitle() {
        return title;
    }

    /** The slots addItem fills and getStorageContents returns. */
    protected int storageSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    /** Null, air or an empty stack clears the slot. */
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(items, storageSize());
    }

    public void setStorageContents(ItemStack[] contents) {
        for (int i = 0; i < storageSize(); i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    /**
     * Adds the stacks, topping up similar stacks first, then filling empty slots. Returns what did not
     * fit, keyed by the index of the argument.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            int left = stack.getAmount();
            int max = stack.getMaxStackSize();
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                ItemStack present = items[slot];
                if (present != null && present.isSimilar(stack) && present.getAmount() < max) {
                    int moved = Math.min(left, max - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                if (items[slot] == null) {
                    ItemStack put = stack.clone();
                    put.setAmount(Math.min(left, max));
                    items[slot] = put;
                    left -= put.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** Takes the stacks' amounts from similar stacks, slot by slot. Returns what could not be found. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            int left = stack.getAmount();
            for (int slot = 0; slot < items.length && left > 0; slot++) {
                ItemStack present = items[slot];
                if (present != null && present.isSimilar(stack)) {
                    int taken = Math.min(left, present.getAmount());
                    present.setAmount(present.getAmount() - taken);
                    if (present.getAmount() <= 0) items[slot] = null;
                    left -= taken;
                }
            }
            if (left > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** Whether stacks similar to the item add up to at least the amount. */
    public boolean containsAtLeast(ItemStack item, int amount) {
        int found = 0;
        for (ItemStack present : items) {
            if (present != null && present.isSimilar(item)) found += present.getAmount();
        }
        return found >= amount;
    }

    public boolean contains(Material material) {
        for (ItemStack present : items) {
            if (present != null && present.getType() == material) return true;
        }
        return false;
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    /** The players whose open view shows this inventory on top. */
    public List<HumanEntity> getViewers() {
        viewers.removeIf(v -> v.getOpenInventory() == null || v.getOpenInventory().getTopInventory() != this);
        return new ArrayList<>(viewers);
    }
}
