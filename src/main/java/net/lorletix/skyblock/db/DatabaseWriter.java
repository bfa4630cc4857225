/*
 * Runs database writes one at a time on a single daemon thread so callers do not wait, keeping a
 * count of queued jobs. Once shutdown has begun, or if the executor rejects a job, the write runs
 * on the caller's thread instead. A failure in one write is logged and the queue carries on.
 */
package net.lorletix.skyblock.db;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public final class DatabaseWriter {

    private static final long DRAIN_SECONDS = 10L;

    private final Plugin plugin;
    private final ExecutorService queue;
    private final AtomicInteger pending = new AtomicInteger();
    private volatile boolean closed;

    public DatabaseWriter(Plugin plugin) {
        this.plugin = plugin;
        // With a single thread, writes run in the order they were submitted.
        this.queue = Executors.newSingleThreadExecutor(runnable -> {
            Thread t = new Thread(runnable, plugin.getName() + "-DB");
            t.setDaemon(true);
            return t;
        });
    }

    public void submit(Runnable write) {
        if (closed) {
            run(write);
            return;
        }
        // The count goes up before the job is queued, and it comes down when the job finishes or
        // is rejected.
        pending.incrementAndGet();
        try {
            queue.execute(() -> {
                try {
                    run(write);
                } finally {
                    pending.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException closedMeanwhile) {
            pending.decrementAndGet();
            run(write);
        }
    }

    public int pending() {
        return pending.get();
    }

    public void shutdown() {
        closed = true;
        queue.shutdown();
        try {
            // Waits up to DRAIN_SECONDS for the queue to empty. After that, shutdownNow drops
            // whatever writes are still queued.
            if (queue.awaitTermination(DRAIN_SECONDS, TimeUnit.SECONDS)) {
                return;
            }
            plugin.getLogger().warning("Some database writes (" + pending.get()
                    + ") did not finish within " + DRAIN_SECONDS + " seconds and are given up on,"
                    + " so they do not hold up the server's shutdown.");
            queue.shutdownNow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            queue.shutdownNow();
        }
    }

    /**
     * Catching Throwable keeps one failed write from ending the worker thread.
     */
    private void run(Runnable write) {
        try {
            write.run();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "A database write failed. The rest of the queue carries on.", t);
        }
    }
}
