/*
 * Says whether a mission's progress belongs to one player or to a whole island.
 */
package net.lorletix.skyblock.island;

public enum MissionScope {
    PLAYER,
    ISLAND
}
