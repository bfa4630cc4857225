package net.lorletix.skyblock.license;

/**
 * Caps and feature flags of an edition. A negative cap means unlimited.
 *
 * @param maxIslands        islands on the server
 * @param maxOnlinePlayers  players online when an island is created
 * @param maxIslandMembers  people on one island, the owner included
 * @param maxUpgrades       upgrades kept from upgrades.yml, in file order
 * @param maxUpgradeLevels  highest level an upgrade can be bought to
 */
public record Limits(int maxIslands, int maxOnlinePlayers, int maxIslandMembers,
                     int maxUpgrades, int maxUpgradeLevels, boolean schematics,
                     boolean privateDimensions, boolean missions, boolean mysql,
                     boolean generators) {

    /** Everything open: the Premium edition, and the plugin before the licence is read. */
    public static final Limits FULL = new Limits(-1, -1, -1, -1, -1, true, true, true, true, true);

    /** The Free edition: enough for a small server, with the Premium features off. */
    static final Limits FREE = new Limits(50, 20, 6, 3, 3, false, false, false, false, false);

    /** @param islands the islands that exist now, before the new one */
    public boolean allowsAnotherIsland(int islands) {
        return maxIslands < 0 || islands < maxIslands;
    }

    /** @param online the players online now, the creating player included */
    public boolean allowsPlayers(int online) {
        return maxOnlinePlayers < 0 || online <= maxOnlinePlayers;
    }

    /** The wanted member limit, lowered to the cap. */
    public int cappedMembers(int wanted) {
        return maxIslandMembers < 0 ? wanted : Math.min(wanted, maxIslandMembers);
    }
}
