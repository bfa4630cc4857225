package net.lorletix.skyblock.island;

import org.bukkit.WeatherType;

/**
 * Controllable weather:
 * VANILLA = let it follow the world,
 * the rest = fixed weather.
 */
public enum IslandWeatherMode {
    /**
     * VANILLA has no weather type, so weatherType() returns null for it.
     */
    VANILLA("normal", null),
    SERENO("clear", WeatherType.CLEAR),
    PIOGGIA("rain", WeatherType.DOWNFALL);

    private final String word;
    private final WeatherType weatherType;

    IslandWeatherMode(String word, WeatherType weatherType) {
        this.word = word;
        this.weatherType = weatherType;
    }

    /** Key of the language message under "gui.rules.weather.". */
    public String displayKey() {
        return "gui.rules.weather." + word;
    }

    /** The Bukkit weather to apply, or null for VANILLA (not imposed). */
    public WeatherType weatherType() {
        return weatherType;
    }

    /** Next mode in the cycle. */
    public IslandWeatherMode next() {
        IslandWeatherMode[] values = values();
        // Declaration order is the cycle order; PIOGGIA wraps to VANILLA.
        return values[(ordinal() + 1) % values.length];
    }

    public static IslandWeatherMode fromName(String name, IslandWeatherMode fallback) {
        if (name == null) {
            return fallback;
        }
        try {
            // Stored values are enum names, so renaming a constant makes them fall back. The
            // lookup is case-insensitive, and an unknown or null name returns the fallback.
            return IslandWeatherMode.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
