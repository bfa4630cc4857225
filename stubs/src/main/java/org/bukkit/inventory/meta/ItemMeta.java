// Stand-in for the Paper/Bukkit API (stubs/): an item's name, lore, enchantments and hidden tooltip parts.
package org.bukkit.inventory.meta;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    /** Fresh meta of the kind the material's items carry. */
    public static ItemMeta forType(Material type) {
        // Only player heads get a meta subtype here, whereas Bukkit gives many materials their own
        // kind, such as potions and leather armour.
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    /** The name set, or "" when none. */
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    /** A copy of the lore, or null when none. */
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    /** Adds the enchantment; false when it was already there at that level. */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The restriction flag is ignored here and any level is stored, unlike Bukkit, which
        // refuses a level above the enchantment's maximum unless the flag is true.
        Integer previous = enchants.put(enchantment, level);
        return previous == null || previous != level;
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    @SuppressWarnings("unchecked")
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = (LinkedHashMap<Enchantment, Integer>) enchants.clone();
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(displayName, ((ItemMeta) o).displayName)
                && Objects.equals(lore, ((ItemMeta) o).lore) && enchants.equals(((ItemMeta) o).enchants)
                && flags.equals(((ItemMeta) o).flags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags);
    }

    @Override
    public String toString() {
        return "ItemMeta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants + ", flags=" + flags + "}";
    }
}
