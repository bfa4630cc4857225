// Stand-in for the Paper/Bukkit API (stubs/): the kind of a sheep, which the stand-in's sheep entities implement.
package org.bukkit.entity;

public interface Sheep extends Animals {
}
