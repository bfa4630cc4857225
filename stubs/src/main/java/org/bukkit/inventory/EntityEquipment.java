// Stand-in for the Paper/Bukkit API (stubs/): what a mob wears and holds. Asking for the BODY slot of a mob
// that has none throws, as in the real server.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

public class EntityEquipment {
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final boolean hasBody;

    public EntityEquipment(boolean hasBody) {
        this.hasBody = hasBody;
    }

    public ItemStack getItem(EquipmentSlot slot) {
        check(slot);
        return items.get(slot);
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        check(slot);
        items.put(slot, item);
    }

    private void check(EquipmentSlot slot) {
        if (slot == EquipmentSlot.BODY && !hasBody) throw new IllegalArgumentException("No body slot");
    }
}
