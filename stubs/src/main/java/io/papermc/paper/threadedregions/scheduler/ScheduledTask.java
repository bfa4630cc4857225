// Stand-in for the Paper scheduler API (stubs/): a task given to one of the schedulers; the stand-in server runs it.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class ScheduledTask implements BukkitTask {

    public enum ExecutionState { IDLE, RUNNING, FINISHED, CANCELLED }

    public enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY, NEXT_RUNS_CANCELLED, ALREADY_EXECUTED }

    private final Plugin plugin;
    private final Consumer<ScheduledTask> task;
    private final long period;
    private ExecutionState state = ExecutionState.IDLE;
    private boolean cancelRequested;
    /** The tick the server runs it next; the server keeps it. */
    public long nextTick;

    /** A period of 0 or less runs the task once. */
    public ScheduledTask(Plugin plugin, Consumer<ScheduledTask> task, long period) {
        this.plugin = plugin;
        this.task = task;
        this.period = period;
    }

    public Plugin getOwningPlugin() {
        return plugin;
    }

    public boolean isRepeatingTask() {
        return period > 0;
    }

    public long period() {
        return period;
    }

    public synchronized CancelledState cancel() {
        switch (state) {
            case CANCELLED:
                return CancelledState.CANCELLED_ALREADY;
            case FINISHED:
                return CancelledState.ALREADY_EXECUTED;
            case RUNNING:
                cancelRequested = true;
                return CancelledState.NEXT_RUNS_CANCELLED;
            default:
                state = ExecutionState.CANCELLED;
                return CancelledState.CANCELLED_BY_CALLER;
        }
    }

    public synchronized ExecutionState getExecutionState() {
        return state;
    }

    /** Runs the task once unless it is cancelled; the server calls it. */
    public void run() {
        synchronized (this) {
            if (state != ExecutionState.IDLE) {
                return;
            }
            state = ExecutionState.RUNNING;
        }
        try {
            task.accept(this);
        } finally {
            synchronized (this) {
                state = cancelRequested ? ExecutionState.CANCELLED
                        : period > 0 ? ExecutionState.IDLE : ExecutionState.FINISHED;
            }
        }
    }
}
