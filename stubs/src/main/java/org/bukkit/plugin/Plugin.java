// Stand-in for the Bukkit plugin API (stubs/): a plugin loaded by the server.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {

    String getName();

    PluginMeta getPluginMeta();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    FileConfiguration getConfig();

    Logger getLogger();

    boolean isEnabled();
}
