// Stand-in for the Paper/Bukkit API (stubs/): named groups of materials, told apart by their names.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

public interface Tag<T> {
    Tag<Material> LOGS = of(m -> m.name().endsWith("_LOG") || m.name().endsWith("_WOOD")
            || m.name().endsWith("_STEM") && !m.name().contains("MELON") && !m.name().contains("PUMPKIN")
                    && m != Material.MUSHROOM_STEM
            || m.name().endsWith("_HYPHAE"));
    Tag<Material> LEAVES = of(m -> m.name().endsWith("_LEAVES"));
    Tag<Material> DOORS = of(m -> m.name().endsWith("_DOOR"));
    Tag<Material> TRAPDOORS = of(m -> m.name().endsWith("_TRAPDOOR"));
    Tag<Material> FENCE_GATES = of(m -> m.name().endsWith("_FENCE_GATE"));
    Tag<Material> BUTTONS = of(m -> m.name().endsWith("_BUTTON"));
    Tag<Material> PRESSURE_PLATES = of(m -> m.name().endsWith("_PRESSURE_PLATE"));

    Set<T> getValues();

    default boolean isTagged(T item) {
        return getValues().contains(item);
    }

    /**
     * Members here are picked by their material names, whereas in Bukkit a tag's values come from
     * the server's data-driven tag registry.
     */
    private static Tag<Material> of(Predicate<Material> member) {
        Set<Material> values = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) {
            if (member.test(m)) values.add(m);
        }
        return () -> values;
    }
}
