// Stand-in for the Paper/Bukkit API (stubs/): the state of a mob spawner: its delay in ticks.
package org.bukkit.block;

public interface CreatureSpawner extends BlockState {
    int getDelay();

    void setDelay(int delay);
}
