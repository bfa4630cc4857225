/*
 * Deposits a fixed amount through the economy service and labels itself with that service's
 * currency formatting.
 */
package net.lorletix.skyblock.rewards;

import net.lorletix.skyblock.economy.EconomyService;

import org.bukkit.entity.Player;

/** Gives a fixed amount of money. */
public class MoneyReward implements Reward {

    private final EconomyService economy;
    private final double amount;

    public MoneyReward(EconomyService economy, double amount) {
        this.economy = economy;
        this.amount = amount;
    }

    @Override
    public void grant(Player player) {
        this.economy.deposit(player, this.amount);
    }

    @Override
    public String describe() {
        // Overrides the interface's null default, so this reward always carries a label even
        // without a configured description.
        return this.economy.format(this.amount);
    }
}
