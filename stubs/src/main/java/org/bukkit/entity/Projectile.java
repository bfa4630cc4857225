// Stand-in for the Paper/Bukkit API (stubs/): an entity that was shot or thrown, and who shot it.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile {

    ProjectileSource getShooter();
}
