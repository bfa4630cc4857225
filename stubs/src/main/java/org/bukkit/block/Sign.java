// Stand-in for the Paper/Bukkit API (stubs/): the state of a sign block: four lines of text.
package org.bukkit.block;

public interface Sign extends BlockState {
    void setLine(int index, String line);
}
