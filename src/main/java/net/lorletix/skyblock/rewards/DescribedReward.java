package net.lorletix.skyblock.rewards;

import org.bukkit.entity.Player;

/** Wraps a reward so it reports a custom label instead of the default. */
public final class DescribedReward implements Reward {

    private final Reward delegate;
    private final String description;

    public DescribedReward(Reward delegate, String description) {
        this.delegate = delegate;
        this.description = description;
    }

    @Override
    public void grant(Player player) {
        // Only describe() changes; what the player receives is exactly the wrapped reward.
        this.delegate.grant(player);
    }

    @Override
    public String describe() {
        return this.description;
    }
}
