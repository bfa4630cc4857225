package net.lorletix.skyblock.util;

import org.bukkit.command.CommandSender;

/**
 * Central permission gate for the island plugin. Most checks accept
 * either the {@code shadowskyblock.*} or the {@code betterskyblock.*}
 * key, so there is one set of keys to maintain.
 */
public final class Permissions {

    private Permissions() {
    }

    /**
     * @return true when {@code who} can create a new island.
     */
    public static boolean canCreateIsland(CommandSender who) {
        // Either key grants the permission, and the shadowskyblock key is checked first. A null
        // sender throws a NullPointerException.
        return who.hasPermission("shadowskyblock.island.create")
                || who.hasPermission("betterskyblock.island.create");
    }

    /**
     * @return true when {@code who} carries the {@code shadowskyblock.
     *         island.admin} (or {@code betterskyblock.island.admin}) bit.
     */
    public static boolean isIslandAdmin(CommandSender who) {
        // Either namespace grants admin. This is also half of isStaff.
        return who.hasPermission("shadowskyblock.island.admin")
                || who.hasPermission("betterskyblock.island.admin");
    }

    /**
     * @return true when {@code who} carries the island reload permission.
     */
    public static boolean canReload(CommandSender who) {
        return who.hasPermission("shadowskyblock.island.reload")
                || who.hasPermission("betterskyblock.island.reload");
    }

    /**
     * @return true when {@code who} can manage the license. Pure
     *         permission check, with no legacy-namespace alternative.
     */
    public static boolean canManageLicense(CommandSender who) {
        // Only the shadowskyblock key is checked, so holders of betterskyblock keys alone cannot
        // manage the license.
        return who.hasPermission("shadowskyblock.admin.license");
    }

    /**
     * Coarse staff predicate: true when the caller is an island admin
     * or may reload.
     */
    public static boolean isStaff(CommandSender who) {
        // Reload-only holders count as staff too. License management plays no part in this check.
        return isIslandAdmin(who) || canReload(who);
    }
}
