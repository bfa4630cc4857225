package net.lorletix.skyblock.config;

import java.util.List;

import net.lorletix.skyblock.rewards.Reward;

/**
 * Un palier d'une mission : son {@link #level numero}, l'{@link #amount objectif}
 * a remplir et ses {@link #rewards recompenses}.
 **/
public record MissionLevel(int level, int amount, List<Reward> rewards) {
}
