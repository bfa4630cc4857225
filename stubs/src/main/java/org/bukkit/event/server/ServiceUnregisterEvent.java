// Stand-in for the Bukkit event API (stubs/): a service has been unregistered.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public class ServiceUnregisterEvent extends Event {
}
