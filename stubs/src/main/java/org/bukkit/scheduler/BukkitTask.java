// Stand-in for the Bukkit scheduler API (stubs/): a task given to the BukkitScheduler.
package org.bukkit.scheduler;

public interface BukkitTask {
}
