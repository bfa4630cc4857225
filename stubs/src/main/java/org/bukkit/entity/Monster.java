// Stand-in for the Paper/Bukkit API (stubs/): the kind of a hostile mob, which the stand-in's hostile entities implement.
package org.bukkit.entity;

public interface Monster {
}
