package net.lorletix.skyblock.config;

import net.lorletix.skyblock.island.MissionObjectiveType;

import org.bukkit.Material;

/**
 * L'objectif d'une mission : son type, sa matiere, un nom personnalise et le
 * {@link #amount nombre} a atteindre.
 **/
public record MissionObjective(MissionObjectiveType type, Material material, String customName, int amount) {
}
