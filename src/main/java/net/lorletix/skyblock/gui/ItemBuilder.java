package net.lorletix.skyblock.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lorletix.skyblock.Messages;
import net.lorletix.skyblock.config.ItemTemplate;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Turns {@link ItemTemplate}s into items and places them in menus.
 */
public final class ItemBuilder {

    private ItemBuilder() {
    }

    public static ItemStack build(Messages messages, ItemTemplate template) {
        return build(messages, template, Map.of());
    }

    /**
     * A new item with the template's name and lore: placeholders are filled first, then colour
     * codes are translated. A template without lore gives an item without lore; a material that is
     * no item gives a barrier.
     */
    public static ItemStack build(Messages messages, ItemTemplate template, Map<String, String> placeholders) {
        Material material = template.material() != null && template.material().isItem()
                ? template.material() : Material.BARRIER;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(messages.translate(Messages.fill(template.name(), placeholders)));
        if (!template.lore().isEmpty()) {
            List<String> lore = new ArrayList<>();
            for (String line : template.lore()) {
                lore.add(messages.translate(Messages.fill(line, placeholders)));
            }
            meta.setLore(lore);
        }
        item.setItemMeta(meta);
        return item;
    }

    /** Puts the item in the slot (brought inside the inventory), replacing what is there. */
    public static void place(Inventory inventory, int slot, ItemStack item) {
        inventory.setItem(safeSlot(slot, inventory.getSize()), item);
    }

    /** A slot inside the inventory stays as it is; one outside is brought to the nearest edge. */
    public static int safeSlot(int slot, int size) {
        return Math.max(0, Math.min(size - 1, slot));
    }
}
