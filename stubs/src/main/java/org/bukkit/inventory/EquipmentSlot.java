// Stand-in for the Paper/Bukkit API (stubs/): the places an entity wears or holds items; BODY only some mobs have.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY
}
