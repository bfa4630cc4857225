// Stand-in for the Bukkit event API (stubs/): a service has been registered.
package org.bukkit.event.server;

import org.bukkit.plugin.RegisteredServiceProvider;

public class ServiceRegisterEvent extends ServiceEvent {

    public ServiceRegisterEvent(RegisteredServiceProvider<?> provider) {
        super(provider);
    }
}
