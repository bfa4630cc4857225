// Stand-in for the Paper/Bukkit API (stubs/): a stack of items of one material, with its meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import java.util.Objects;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta, a fresh one of the material's kind when none was set; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : ItemMeta.forType(type);
    }

    /** Keeps a copy of the meta; null clears it. */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    /** Same material and meta; the amount does not count. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, getItemMeta());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta != null ? ", " + meta : "") + "}";
    }
}
