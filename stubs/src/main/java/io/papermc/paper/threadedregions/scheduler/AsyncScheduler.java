// Stand-in for the Paper scheduler API (stubs/): runs tasks at once on a small pool of threads off the main thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

import standin.StandInServer;

public class AsyncScheduler {

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return StandInServer.get().runAsync(new ScheduledTask(plugin, task, 0));
    }
}
