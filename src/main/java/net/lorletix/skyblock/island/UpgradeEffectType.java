/*
 * Lists the kinds of effect an island upgrade can apply.
 */
package net.lorletix.skyblock.island;

public enum UpgradeEffectType {
    RADIUS,
    MEMBER_LIMIT,
    BLOCK_LIMIT,
    CROP_BOOST,
    XP_BOOST,
    MOB_DROP_BOOST,
    SPAWNER_BOOST
}
