// Stand-in for the Bukkit event API (stubs/): a plugin has been disabled.
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

public class PluginDisableEvent extends PluginEvent {

    public PluginDisableEvent(Plugin plugin) {
        super(plugin);
    }
}
