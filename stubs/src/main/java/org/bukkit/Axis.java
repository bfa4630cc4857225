// Stand-in for the Paper/Bukkit API (stubs/): the three axes of a block's orientation.
package org.bukkit;

public enum Axis {
    X, Y, Z
}
