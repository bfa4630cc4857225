// Stand-in for the Paper/Bukkit API (stubs/): the kind of an arrow, a projectile.
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
}
