// Stand-in for the Bukkit event API (stubs/): a service has been unregistered.
package org.bukkit.event.server;

import org.bukkit.plugin.RegisteredServiceProvider;

public class ServiceUnregisterEvent extends ServiceEvent {

    public ServiceUnregisterEvent(RegisteredServiceProvider<?> provider) {
        super(provider);
    }
}
