package net.lorletix.skyblock.metrics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.lorletix.skyblock.lib.bstats.charts.SimplePie;

import org.bukkit.plugin.Plugin;

/**
 * Robust bStats wrapper for ShadowSkyBlock.
 *
 * <p>A metrics failure must never reach the plugin, so this wrapper treats
 * bStats as a best-effort extra. The instance always exists (callers may
 * register {@link #chart(String, Supplier)} unconditionally), but bStats
 * itself only starts via {@link #start()} and only when {@link #enabled()}
 * is true. Registered charts are retained across a {@link #stop()}/
 * {@link #start()} cycle, since the underlying bStats instance is rebuilt
 * fresh on every start.
 */
public final class Metrics {

    /** bStats id of this plugin on bstats.org. */
    public static final int SERVICE_ID = 34321;

    private final Plugin plugin;
    private final int serviceId;
    private final boolean enabled;
    private final Map<String, Supplier<String>> simpleCharts = new LinkedHashMap<>();
    /**
     * Volatile so running() can read it without the lock; it is only written inside the
     * synchronized start() and stop().
     */
    private volatile net.lorletix.skyblock.lib.bstats.bukkit.Metrics official;

    Metrics(Plugin plugin, int serviceId, boolean wantedByOurConfig) {
        this.plugin = plugin;
        this.serviceId = serviceId;
        // Decided once here, so a later config change does not affect this instance.
        this.enabled = shouldStart(wantedByOurConfig, serviceId);
    }

    public static Metrics create(Plugin plugin, boolean wantedByOurConfig) {
        return new Metrics(plugin, SERVICE_ID, wantedByOurConfig);
    }

    /**
     * Enabled only when our config wants it AND a positive service id exists.
     */
    static boolean shouldStart(boolean wantedByOurConfig, int serviceId) {
        return wantedByOurConfig && serviceId > 0;
    }

    /**
     * Registers a {@code SimplePie} chart; the supplier is sampled whenever
     * bStats reads the chart value. Registration works regardless of whether
     * the metrics backend is enabled or running.
     */
    public Metrics chart(String id, Supplier<String> value) {
        // A repeated id replaces the earlier supplier. Insertion order is kept, so charts are
        // added to bStats in registration order. A chart registered while running only reaches
        // bStats on the next start().
        simpleCharts.put(id, value);
        return this;
    }

    public boolean enabled() {
        return enabled;
    }

    /** Diagnostic: whether an official bStats instance currently runs. */
    public boolean running() {
        return official != null;
    }

    /** Starts the bStats instance (no-op unless enabled and not already running). */
    public synchronized void start() {
        if (!enabled || official != null) {
            return;
        }
        try {
            net.lorletix.skyblock.lib.bstats.bukkit.Metrics metrics =
                    new net.lorletix.skyblock.lib.bstats.bukkit.Metrics(plugin, serviceId);
            for (Map.Entry<String, Supplier<String>> chart : simpleCharts.entrySet()) {
                Supplier<String> value = chart.getValue();
                // The supplier is passed through rather than sampled, so each bStats read gets a
                // fresh value.
                metrics.addCustomChart(new SimplePie(chart.getKey(), value::get));
            }
            // Set only after every chart is added. A failure partway through leaves running()
            // false, and a later start() can retry.
            official = metrics;
        } catch (RuntimeException | LinkageError failure) {
            // Isolation boundary: a metrics failure must never affect the plugin.
            plugin.getLogger().warning("bStats did not start (the plugin keeps running): " + failure);
        }
    }

    /** Shuts bStats down; the wrapper keeps its charts for a later start(). */
    public synchronized void stop() {
        net.lorletix.skyblock.lib.bstats.bukkit.Metrics metrics = official;
        // Cleared before shutdown, so even a throwing shutdown leaves the wrapper stopped and
        // restartable.
        official = null;
        if (metrics == null) {
            return;
        }
        try {
            metrics.shutdown();
        } catch (RuntimeException ignored) {
            // best-effort teardown
        }
    }
}
