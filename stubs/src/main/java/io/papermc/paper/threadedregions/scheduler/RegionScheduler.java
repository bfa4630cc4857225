// Stand-in for the Paper scheduler API (stubs/): runs tasks for a location; with one main thread, that is the main thread from the next tick on.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

import standin.StandInServer;

public class RegionScheduler {

    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return StandInServer.get().schedule(new ScheduledTask(plugin, task, 0), 1);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                                       long initialDelayTicks, long periodTicks) {
        return StandInServer.get().schedule(new ScheduledTask(plugin, task, periodTicks), initialDelayTicks);
    }
}
