// Stand-in for the Paper/Bukkit API (stubs/): an effect of a type, for some ticks, at an amplifier (how it shows is not kept).
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
                        boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type.getName() + ":" + duration + "t-x" + amplifier;
    }
}
