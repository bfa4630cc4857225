/*
 * Runs plugin tasks on the thread that owns the relevant state: the global region, a location's
 * region, an entity's own scheduler or the async pool, all through Paper's scheduler APIs. The
 * folia flag is set once at construction from a class lookup and decides how the owns checks test
 * the current thread. The run* methods use those checks to run a task inline when the caller
 * already owns it and otherwise queue it. Most queued tasks are kept in a shared concurrent set so
 * that cancelAll can cancel them together.
 */
package net.lorletix.skyblock.task;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Engine‑agnostic task scheduling.
 */
public final class Scheduler {

    private final Plugin plugin;
    /**
     * Backed by a ConcurrentHashMap so tasks can be added and pruned from whichever thread
     * schedules them.
     */
    private final Set<ScheduledTask> tracked = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final boolean folia;

    public Scheduler(Plugin plugin) {
        this.plugin = plugin;
        this.folia = detectFolia();
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public boolean isFolia() {
        return folia;
    }

    /**
     * On a non-Folia server the primary thread owns everything, so this method and both owns
     * overloads reduce to the primary-thread check.
     */
    public boolean ownsGlobal() {
        return folia ? Bukkit.isGlobalTickThread() : Bukkit.isPrimaryThread();
    }

    public boolean owns(Location location) {
        if (!folia) {
            return Bukkit.isPrimaryThread();
        }
        // On Folia a null location, or one without a world, never counts as owned, so runAt passes
        // it to region, which falls back to the global scheduler.
        return location != null && location.getWorld() != null && Bukkit.isOwnedByCurrentRegion(location);
    }

    public boolean owns(Entity entity) {
        if (!folia) {
            return Bukkit.isPrimaryThread();
        }
        return entity != null && Bukkit.isOwnedByCurrentRegion(entity);
    }

    public void global(Runnable task) {
        track(Bukkit.getGlobalRegionScheduler().run(plugin, scheduled -> task.run()));
    }

    public void globalLater(Runnable task, long delayTicks) {
        // A zero or negative delay is scheduled at once through global instead of passing a
        // non-positive delay to runDelayed.
        if (delayTicks <= 0) {
            global(task);
            return;
        }
        track(Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), delayTicks));
    }

    public ScheduledTask globalTimer(Runnable task, long initialDelayTicks, long periodTicks) {
        // Both delays are raised to at least one tick, so an initial delay of 0 starts the timer
        // after 1 tick.
        ScheduledTask scheduled = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, s -> task.run(),
                Math.max(1L, initialDelayTicks), Math.max(1L, periodTicks));
        track(scheduled);
        return scheduled;
    }

    public void runGlobal(Runnable task) {
        if (ownsGlobal()) {
            task.run();
        } else {
            global(task);
        }
    }

    public void async(Runnable task) {
        track(Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> task.run()));
    }

    public void region(Location location, Runnable task) {
        if (location == null || location.getWorld() == null) {
            global(task);
            return;
        }
        track(Bukkit.getRegionScheduler().run(plugin, location, scheduled -> task.run()));
    }

    public ScheduledTask regionTimer(Location location, Consumer<ScheduledTask> task, long initialDelayTicks,
                                     long periodTicks) {
        ScheduledTask scheduled = Bukkit.getRegionScheduler().runAtFixedRate(plugin, location, task,
                Math.max(1L, initialDelayTicks), Math.max(1L, periodTicks));
        track(scheduled);
        return scheduled;
    }

    public void runAt(Location location, Runnable task) {
        if (owns(location)) {
            task.run();
        } else {
            region(location, task);
        }
    }

    public void entity(Entity entity, Runnable task) {
        entity(entity, task, null);
    }

    /**
     * The entity scheduler runs retired if the entity is removed before the task executes. A null
     * return means the task was not scheduled, so retired is run here directly; with no retired
     * callback the task is simply dropped.
     */
    public void entity(Entity entity, Runnable task, Runnable retired) {
        if (entity == null) {
            global(task);
            return;
        }
        ScheduledTask scheduled = entity.getScheduler().run(plugin, s -> task.run(), retired);
        if (scheduled == null && retired != null) {
            retired.run();
        }
    }

    public void runFor(Entity entity, Runnable task) {
        runFor(entity, task, null);
    }

    public void runFor(Entity entity, Runnable task, Runnable retired) {
        // A null entity skips the ownership check and goes to entity, which queues the task
        // globally.
        if (entity != null && owns(entity)) {
            task.run();
        } else {
            entity(entity, task, retired);
        }
    }

    public void forSender(CommandSender sender, Runnable task) {
        // Entity senders, such as players, use their own scheduler; the console and other senders
        // use the global region.
        if (sender instanceof Entity entity) {
            entity(entity, task);
        } else {
            global(task);
        }
    }

    private void track(ScheduledTask scheduled) {
        if (scheduled == null) {
            return;
        }
        tracked.add(scheduled);
        // Pruning starts only once the set grows past 512, so the 513th add triggers a sweep that
        // drops every finished or cancelled task while live timers stay.
        if (tracked.size() > 512) {
            tracked.removeIf(Scheduler::isDone);
        }
    }

    private static boolean isDone(ScheduledTask scheduled) {
        ScheduledTask.ExecutionState state = scheduled.getExecutionState();
        return state == ScheduledTask.ExecutionState.FINISHED || state == ScheduledTask.ExecutionState.CANCELLED;
    }

    public void cancelAll() {
        for (ScheduledTask scheduled : tracked) {
            // Each cancel is guarded so that one failing task does not stop the rest from being
            // cancelled before the set is cleared.
            try {
                scheduled.cancel();
            } catch (Exception ignored) {
            }
        }
        tracked.clear();
    }
}
