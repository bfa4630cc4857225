// Stand-in for the Bukkit event API (stubs/): the order handlers are called in, LOWEST first and MONITOR last.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
