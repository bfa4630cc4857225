// Stand-in for the Bukkit plugin API (stubs/): the base class of a plugin; the stand-in server sets it up
// with init(...) and turns it on and off with setEnabled(...).
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private ClassLoader classLoader;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    /** Called by the server once, before the plugin is enabled. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file,
                           ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.classLoader = classLoader;
        this.logger = Logger.getLogger(description.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Turns the plugin on or off, calling onEnable or onDisable; the server fires the events. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return description;
    }

    public final Server getServer() {
        return server;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    /** The plugin's jar (or, loaded from the class path, the folder its plugin.yml is in). */
    protected final File getFile() {
        return file;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    /** The command this plugin's plugin.yml declares under that name or alias, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** A resource of the plugin's own jar, or null. */
    public InputStream getResource(String filename) {
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a resource of the jar into the data folder; an existing file is kept unless replace. */
    public void saveResource(String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + file);
            }
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName()
                        + " already exists.");
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }
}
