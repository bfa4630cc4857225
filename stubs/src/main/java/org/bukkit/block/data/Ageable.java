// Stand-in for the Paper/Bukkit API (stubs/): block data of a block that grows through ages (crops, cane, cactus...).
package org.bukkit.block.data;

public interface Ageable extends BlockData {
    int getAge();

    void setAge(int age);

    int getMaximumAge();
}
