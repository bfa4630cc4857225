// Stand-in for the Paper/Bukkit API (stubs/): the kinds of tree World.generateTree grows.
package org.bukkit;

public enum TreeType {
    TREE, BIG_TREE, BIRCH, REDWOOD, JUNGLE, ACACIA, DARK_OAK
}
