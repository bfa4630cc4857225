// Stand-in for the Paper scheduler API (stubs/): runs tasks on the main thread, from the next tick on.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

import standin.StandInServer;

public class GlobalRegionScheduler {

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, task, 1);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return StandInServer.get().schedule(new ScheduledTask(plugin, task, 0), delayTicks);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return StandInServer.get().schedule(new ScheduledTask(plugin, task, periodTicks), initialDelayTicks);
    }
}
