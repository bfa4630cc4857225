// Stand-in for the Paper/Bukkit API (stubs/): the kind of an animal, which the stand-in's animal entities implement.
package org.bukkit.entity;

public interface Animals {
}
