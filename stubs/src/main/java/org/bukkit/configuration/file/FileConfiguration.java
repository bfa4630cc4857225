// Stand-in for the Bukkit configuration API (stubs/): a configuration that is read from and written to a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

public abstract class FileConfiguration extends ConfigurationSection {

    private ConfigurationSection defaults;

    /** Values the getters fall back to when this configuration lacks a key. */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    /** Sets a default value, in defaults of their own when none are set. */
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        defaults.set(path, value);
    }

    @Override
    protected ConfigurationSection defaults() {
        return defaults;
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
}
