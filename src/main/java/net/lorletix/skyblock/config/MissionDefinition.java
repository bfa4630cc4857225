package net.lorletix.skyblock.config;

import java.util.List;

import net.lorletix.skyblock.island.MissionPeriod;
import net.lorletix.skyblock.island.MissionScope;
import net.lorletix.skyblock.rewards.Reward;

/**
 * Une mission, avec son objectif et ses paliers ({@link #levels}).
 **/
public record MissionDefinition(
        String id,
        ItemTemplate display,
        MissionScope scope,
        MissionPeriod period,
        MissionObjective objective,
        List<MissionLevel> levels) {
    /**
     * Never below 1, which matches the single level that level() builds for a mission with no
     * levels.
     */
    public int maxLevel() {
        return Math.max(1, this.levels.size());
    }

    /**
     * Le palier demande, borne aux paliers existants. Une mission sans palier en
     * fabrique un : le montant de {@link #objective}, sans recompense.
     **/
    public MissionLevel level(final int level) {
        if (this.levels.isEmpty()) {
            // The built level has no rewards, so rewards() is empty for such a mission.
            return new MissionLevel(1, this.objective.amount(), List.of());
        }
        // The requested level is clamped. With 3 levels, level(0) returns the first and level(5)
        // returns the third.
        final int index = Math.max(0, Math.min(this.levels.size() - 1, level - 1));
        return this.levels.get(index);
    }

    /**
     * Vrai si la mission a plus d'un palier.
     */
    public boolean tiered() {
        return this.levels.size() > 1;
    }

    /**
     * Les recompenses du premier palier.
     **/
    public List<Reward> rewards() {
        return this.level(1).rewards();
    }
}
