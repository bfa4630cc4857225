package net.lorletix.skyblock.island;

/** A binary per-island setting with a default value. */
public enum IslandFlag {

    /** Mobs may change blocks. */
    MOB_GRIEFING(false),
    HOSTILE_SPAWNING(true),
    ANIMAL_SPAWNING(true),
    PVP(false),
    FIRE_SPREAD(false),
    /** A detonation may destroy blocks. */
    TNT_DAMAGE(false),
    LEAF_DECAY(true),
    KEEP_INVENTORY(false);

    private final boolean defaultValue;

    IslandFlag(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean defaultValue() {
        return defaultValue;
    }

    public String configKey() {
        // Config keys are lower case with hyphens, e.g. MOB_GRIEFING becomes mob-griefing.
        return name().toLowerCase().replace('_', '-');
    }
}
