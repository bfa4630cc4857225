// Stand-in for the Bukkit plugin API (stubs/): the registry where plugins offer services to each other; each change fires a
// ServiceRegisterEvent or ServiceUnregisterEvent.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;

/**
 * Bukkit declares ServicesManager as an interface that the server implements; this stub is a
 * concrete class.
 */
public class ServicesManager {

    /** Every registration, the highest priority first. */
    private final List<RegisteredServiceProvider<?>> registrations = new CopyOnWriteArrayList<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        RegisteredServiceProvider<T> registration = new RegisteredServiceProvider<>(service, provider, priority, plugin);
        registrations.add(registration);
        registrations.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
        // Bukkit's ServiceRegisterEvent and ServiceUnregisterEvent carry the registration, but
        // this stub builds both without it, so a listener cannot tell which service changed.
        Bukkit.getPluginManager().callEvent(new ServiceRegisterEvent());
    }

    public void unregister(Class<?> service, Object provider) {
        for (RegisteredServiceProvider<?> registration : registrations) {
            if (registration.getService() == service && registration.getProvider() == provider) {
                remove(registration);
            }
        }
    }

    /** Removes every service the plugin registered (when it is disabled). */
    public void unregisterAll(Plugin plugin) {
        for (RegisteredServiceProvider<?> registration : getRegistrations(plugin)) {
            remove(registration);
        }
    }

    private void remove(RegisteredServiceProvider<?> registration) {
        if (registrations.remove(registration)) {
            Bukkit.getPluginManager().callEvent(new ServiceUnregisterEvent());
        }
    }

    /** The preferred provider of the service, or null. */
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        for (RegisteredServiceProvider<?> registration : registrations) {
            if (registration.getService() == service) {
                return (RegisteredServiceProvider<T>) registration;
            }
        }
        return null;
    }

    public List<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin) {
        List<RegisteredServiceProvider<?>> out = new ArrayList<>();
        for (RegisteredServiceProvider<?> registration : registrations) {
            if (registration.getPlugin() == plugin) {
                out.add(registration);
            }
        }
        return out;
    }
}
