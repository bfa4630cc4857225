package net.lorletix.skyblock.config;

import java.util.Set;

import net.lorletix.skyblock.island.IslandPermission;

/**
 * Un role, sa priorite, et les {@link #permissions} qu'il accorde.
 **/
public record RoleDefinition(String id, String displayName, int priority, Set<IslandPermission> permissions) {
    public boolean has(final IslandPermission permission) {
        // Only the permissions in the set are granted. Priority plays no part here.
        return this.permissions.contains(permission);
    }
}
