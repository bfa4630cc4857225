// Stand-in for the Bukkit plugin API (stubs/): how strongly a registered service is preferred over others of its kind.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
