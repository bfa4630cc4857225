// Stand-in for the Paper/Bukkit API (stubs/): the enchantments the plug-in puts on items.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment LUCK_OF_THE_SEA = new Enchantment("luck_of_the_sea");
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");

    private final String key;

    private Enchantment(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return "Enchantment{minecraft:" + key + "}";
    }
}
