package net.lorletix.skyblock.config;

import java.util.List;

import net.lorletix.skyblock.rewards.Reward;

/**
 * Un niveau d'une amelioration : son numero, sa quantite, son cout et ses {@link #rewards}.
 * @param durationMillis sa duree apres l'achat, en millisecondes, ou {@code 0}
 */
public record UpgradeLevel(
		int level,
		int amount,
		CostRequirement cost,
		List<Reward> rewards,
		long durationMillis
) {}
