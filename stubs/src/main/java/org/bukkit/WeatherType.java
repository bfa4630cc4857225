// Stand-in for the Paper/Bukkit API (stubs/): the weather a player may be shown.
package org.bukkit;

public enum WeatherType {
    CLEAR, DOWNFALL
}
