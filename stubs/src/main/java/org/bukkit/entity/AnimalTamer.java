// Stand-in for the Paper/Bukkit API (stubs/): who can own a tamed animal (players).
package org.bukkit.entity;

public interface AnimalTamer {
}
