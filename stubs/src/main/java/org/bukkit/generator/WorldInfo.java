// Stand-in for the Paper/Bukkit API (stubs/): what a generator may know of the world it fills.
package org.bukkit.generator;

public interface WorldInfo {
    String getName();

    int getMinHeight();

    int getMaxHeight();
}
