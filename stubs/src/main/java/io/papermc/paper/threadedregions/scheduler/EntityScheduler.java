// Stand-in for the Paper scheduler API (stubs/): runs tasks for one entity on the main thread from the next tick on; a task whose entity is
// gone by then runs its retired callback instead.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

import standin.StandInServer;

public class EntityScheduler {

    private final Entity entity;

    public EntityScheduler(Entity entity) {
        this.entity = entity;
    }

    /** Null when the entity is already gone; the retired callback is then not run. */
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        if (!entity.isValid()) {
            return null;
        }
        return StandInServer.get().schedule(new ScheduledTask(plugin, scheduled -> {
            if (entity.isValid()) {
                task.accept(scheduled);
            } else if (retired != null) {
                retired.run();
            }
        }, 0), 1);
    }
}
