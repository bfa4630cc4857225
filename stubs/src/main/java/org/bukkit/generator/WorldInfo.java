// Stand-in for the Paper/Bukkit API (stubs/): what a generator may know of the world it fills.
package org.bukkit.generator;

import org.bukkit.World;

public interface WorldInfo {
    String getName();

    World.Environment getEnvironment();

    int getMinHeight();

    int getMaxHeight();
}
