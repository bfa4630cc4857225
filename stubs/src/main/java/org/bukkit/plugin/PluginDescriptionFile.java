// Stand-in for the Bukkit plugin API (stubs/): what a plugin.yml says: name, version, main class, commands and permissions.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<?, ?>> commands;
    private final Map<String, Map<?, ?>> permissions;

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.commands = Map.of();
        this.permissions = Map.of();
    }

    /** Reads a plugin.yml; name, version and main are required. */
    public PluginDescriptionFile(InputStream in) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        if (!(loaded instanceof Map<?, ?> yml) || yml.get("name") == null || yml.get("version") == null
                || yml.get("main") == null) {
            // Bukkit throws InvalidDescriptionException here and also rejects a name with
            // characters other than letters, digits, spaces, underscores, dots and hyphens; this
            // stub throws IllegalArgumentException and only checks that the three keys are
            // present.
            throw new IllegalArgumentException("plugin.yml needs name, version and main");
        }
        this.name = yml.get("name").toString();
        this.version = yml.get("version").toString();
        this.main = yml.get("main").toString();
        this.commands = entries(yml.get("commands"));
        this.permissions = entries(yml.get("permissions"));
    }

    private static Map<String, Map<?, ?>> entries(Object section) {
        Map<String, Map<?, ?>> out = new LinkedHashMap<>();
        if (section instanceof Map<?, ?> map) {
            map.forEach((key, value) -> out.put(key.toString(), value instanceof Map<?, ?> m ? m : Map.of()));
        }
        return out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Each command by name, with its keys (aliases, usage, permission, ...). */
    public Map<String, Map<?, ?>> getCommands() {
        return commands;
    }

    /** Each permission by name, with its keys (default, ...). */
    public Map<String, Map<?, ?>> getPermissions() {
        return permissions;
    }
}
