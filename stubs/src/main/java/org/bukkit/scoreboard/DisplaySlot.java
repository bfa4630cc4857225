// Stand-in for the Paper/Bukkit API (stubs/): where an objective is shown.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR, PLAYER_LIST, BELOW_NAME
}
