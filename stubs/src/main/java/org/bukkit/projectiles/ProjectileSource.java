// Stand-in for the Paper/Bukkit API (stubs/): what can shoot a projectile (living entities).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
