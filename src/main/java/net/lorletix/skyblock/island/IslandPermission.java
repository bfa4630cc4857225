/*
 * Sixteen constants with no fields or behaviour. Their ordinal values shift if the constants are
 * reordered.
 */
package net.lorletix.skyblock.island;

/**
 * The permission flags relative to an island.
 */
public enum IslandPermission {
    BREAK_BLOCKS,
    PLACE_BLOCKS,
    USE_BUCKET,
    USE_CONTAINERS,
    USE_DOORS,
    INTERACT_REDSTONE,
    PVP,
    DAMAGE_ANIMALS,
    INTERACT_ENTITIES,
    INVITE_MEMBERS,
    KICK_MEMBERS,
    MANAGE_ROLES,
    MANAGE_UPGRADES,
    MANAGE_SETTINGS,
    SET_HOME,
    DELETE_ISLAND
}
