// Stand-in for the Paper/Bukkit API (stubs/): the kinds of potion effect, found by name (modern or legacy, any case).
package org.bukkit.potion;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Bukkit's PotionEffectType is an abstract, Keyed class with more types than the ones listed here,
 * for example BAD_OMEN, DARKNESS and UNLUCK. In this stub the class is final and has only these
 * constants, so getByName gives null for any other effect name.
 */
public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new HashMap<>();

    public static final PotionEffectType SPEED = register("SPEED");
    public static final PotionEffectType SLOWNESS = register("SLOWNESS", "SLOW");
    public static final PotionEffectType HASTE = register("HASTE", "FAST_DIGGING");
    public static final PotionEffectType MINING_FATIGUE = register("MINING_FATIGUE", "SLOW_DIGGING");
    public static final PotionEffectType STRENGTH = register("STRENGTH", "INCREASE_DAMAGE");
    public static final PotionEffectType INSTANT_HEALTH = register("INSTANT_HEALTH", "HEAL");
    public static final PotionEffectType INSTANT_DAMAGE = register("INSTANT_DAMAGE", "HARM");
    public static final PotionEffectType JUMP_BOOST = register("JUMP_BOOST", "JUMP");
    public static final PotionEffectType NAUSEA = register("NAUSEA", "CONFUSION");
    public static final PotionEffectType REGENERATION = register("REGENERATION");
    public static final PotionEffectType RESISTANCE = register("RESISTANCE", "DAMAGE_RESISTANCE");
    public static final PotionEffectType FIRE_RESISTANCE = register("FIRE_RESISTANCE");
    public static final PotionEffectType WATER_BREATHING = register("WATER_BREATHING");
    public static final PotionEffectType INVISIBILITY = register("INVISIBILITY");
    public static final PotionEffectType BLINDNESS = register("BLINDNESS");
    public static final PotionEffectType NIGHT_VISION = register("NIGHT_VISION");
    public static final PotionEffectType HUNGER = register("HUNGER");
    public static final PotionEffectType WEAKNESS = register("WEAKNESS");
    public static final PotionEffectType POISON = register("POISON");
    public static final PotionEffectType WITHER = register("WITHER");
    public static final PotionEffectType HEALTH_BOOST = register("HEALTH_BOOST");
    public static final PotionEffectType ABSORPTION = register("ABSORPTION");
    public static final PotionEffectType SATURATION = register("SATURATION");
    public static final PotionEffectType GLOWING = register("GLOWING");
    public static final PotionEffectType LEVITATION = register("LEVITATION");
    public static final PotionEffectType LUCK = register("LUCK");
    public static final PotionEffectType SLOW_FALLING = register("SLOW_FALLING");
    public static final PotionEffectType CONDUIT_POWER = register("CONDUIT_POWER");
    public static final PotionEffectType DOLPHINS_GRACE = register("DOLPHINS_GRACE");
    public static final PotionEffectType HERO_OF_THE_VILLAGE = register("HERO_OF_THE_VILLAGE");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    private static PotionEffectType register(String name, String... legacyNames) {
        PotionEffectType type = new PotionEffectType(name);
        BY_NAME.put(name, type);
        for (String legacy : legacyNames) BY_NAME.put(legacy, type);
        return type;
    }

    /** The type of a name, any case, with or without "minecraft:"; null when none. */
    public static PotionEffectType getByName(String name) {
        String key = name.toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        return BY_NAME.get(key);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + name + "]";
    }
}
