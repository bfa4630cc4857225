// Stand-in for the Bukkit scheduler API (stubs/): runs tasks on the main thread through the server's global scheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /** Runs the task on the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);
}
