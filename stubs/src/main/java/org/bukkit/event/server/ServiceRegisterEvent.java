// Stand-in for the Bukkit event API (stubs/): a service has been registered.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public class ServiceRegisterEvent extends Event {
}
