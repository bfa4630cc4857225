package net.lorletix.skyblock.rewards;

import org.bukkit.entity.Player;

/**
 * A single reward payload. Rewards are executed for their {@link #grant(Player)}
 * side effect; {@link #describe()} returns a human-readable label, or
 * {@code null} when there is none.
 */
public interface Reward {

    void grant(Player player);

    /**
     * Rewards have no label unless they override this or are wrapped in DescribedReward.
     */
    default String describe() {
        return null;
    }
}
