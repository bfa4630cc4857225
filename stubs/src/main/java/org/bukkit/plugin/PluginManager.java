// Stand-in for the Bukkit plugin API (stubs/): the loaded plugins and the event bus. Events go to the
// @EventHandler methods registered for their class, in priority order; as in Bukkit, an event class without a
// handler list of its own (SHARED) also goes to the handlers of its superclass.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(Listener listener, Method method, EventHandler settings, Plugin plugin) {
    }

    /** The event classes that, as in Bukkit, have no handler list of their own. */
    private static final Set<Class<?>> SHARED = Set.of(PlayerDeathEvent.class, EntityDamageByEntityEvent.class);

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Class<?>, List<Handler>> handlers = new ConcurrentHashMap<>();

    /** Adds a loaded plugin; the server calls it before enabling the plugin. */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler settings = method.getAnnotation(EventHandler.class);
                if (settings == null || method.isBridge() || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }
                method.setAccessible(true);
                List<Handler> list = handlers.computeIfAbsent(method.getParameterTypes()[0], k -> new CopyOnWriteArrayList<>());
                list.add(new Handler(listener, method, settings, plugin));
                list.sort(Comparator.comparing((Handler h) -> h.settings().priority()));
            }
        }
    }

    /** Calls every handler of the event's class (and of SHARED's superclasses); a failing handler is logged and the rest still run. */
    public void callEvent(Event event) {
        List<Handler> list = new ArrayList<>();
        for (Class<?> type = event.getClass(); ; type = type.getSuperclass()) {
            list.addAll(handlers.getOrDefault(type, List.of()));
            if (!SHARED.contains(type)) break;
        }
        list.sort(Comparator.comparing((Handler h) -> h.settings().priority()));
        for (Handler handler : list) {
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Enables the plugin and fires PluginEnableEvent; a plugin whose onEnable throws is disabled again. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable e) {
            Bukkit.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    /**
     * Disables the plugin, then drops its tasks, services and listeners and fires PluginDisableEvent.
     */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            Bukkit.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        Bukkit.getServer().cancelTasks(plugin);
        Bukkit.getServicesManager().unregisterAll(plugin);
        for (List<Handler> list : handlers.values()) {
            list.removeIf(handler -> handler.plugin() == plugin);
        }
        callEvent(new PluginDisableEvent(plugin));
    }
}
