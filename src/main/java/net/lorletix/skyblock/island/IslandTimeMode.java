package net.lorletix.skyblock.island;

/**
 * Controllable time:
 * VANILLA = let the world cycle,
 * the rest = fixed moments (in ticks of the Minecraft day).
 */
public enum IslandTimeMode {
    /**
     * -1 is not a time; check isFixed() before using ticks().
     */
    VANILLA("normal", -1),
    ALBA("dawn", 23000),
    GIORNO("day", 1000),
    MEZZOGIORNO("noon", 6000),
    TRAMONTO("sunset", 12000),
    NOTTE("night", 14000),
    MEZZANOTTE("midnight", 18000);

    private final String word;
    private final long ticks;

    IslandTimeMode(String word, long ticks) {
        this.word = word;
        this.ticks = ticks;
    }

    /** Key of the language message under "gui.rules.time.". */
    public String displayKey() {
        return "gui.rules.time." + word;
    }

    public long ticks() {
        return ticks;
    }

    /** True if it imposes a fixed time. */
    public boolean isFixed() {
        return this != VANILLA;
    }

    /** Next mode in the cycle. */
    public IslandTimeMode next() {
        IslandTimeMode[] values = values();
        // Declaration order is the cycle order; the last mode wraps to VANILLA.
        return values[(ordinal() + 1) % values.length];
    }

    public static IslandTimeMode fromName(String name, IslandTimeMode fallback) {
        if (name == null) {
            return fallback;
        }
        try {
            // Modes are persisted by enum name, so renaming a constant makes stored values fall
            // back. The lookup is case-insensitive, and an unknown or null name returns the
            // fallback.
            return IslandTimeMode.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
