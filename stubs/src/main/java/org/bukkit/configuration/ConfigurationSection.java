// Stand-in for the Bukkit configuration API (stubs/): one section of a configuration tree, held in memory.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of keys and values; nested maps are sections, paths are keys joined by the root's path
 * separator. Values missing here are looked up in the root's defaults where a call has no default of its own.
 */
public class ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? key : parent.path + parent.root.pathSeparator() + key;
    }

    /** The separator of paths; the root configuration decides it. */
    protected char pathSeparator() {
        return '.';
    }

    /** The root's defaults, or null. */
    protected ConfigurationSection defaults() {
        return null;
    }

    private Object defaultOf(String key) {
        ConfigurationSection defaults = root.defaults();
        if (defaults == null) {
            return null;
        }
        return defaults.get(path.isEmpty() ? key : path + root.pathSeparator() + key, null);
    }

    public Object get(String path) {
        return get(path, defaultOf(path));
    }

    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        ConfigurationSection section = this;
        String[] keys = split(path);
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.map.get(keys[i]) instanceof ConfigurationSection child)) {
                return def;
            }
            section = child;
        }
        Object value = section.map.get(keys[keys.length - 1]);
        return value == null ? def : value;
    }

    /** Sets a value; null removes the key, a map (or a section) becomes a section of its own. */
    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] keys = split(path);
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.map.get(keys[i]);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                child = new ConfigurationSection(section, keys[i]);
                section.map.put(keys[i], child);
            }
            section = (ConfigurationSection) child;
        }
        String key = keys[keys.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof ConfigurationSection other) {
            // Bukkit stores a section or map given to set as that object itself; this stub copies
            // its entries into a new child section, so getConfigurationSection finds a set map at
            // once and later changes to the given map or section do not reach this one.
            section.map.put(key, section.sectionOf(key, other.getValues(false)));
        } else if (value instanceof Map<?, ?> values) {
            section.map.put(key, section.sectionOf(key, values));
        } else {
            section.map.put(key, value);
        }
    }

    /** A new child section under {@code key} holding {@code values} (nested maps become sections). */
    protected ConfigurationSection sectionOf(String key, Map<?, ?> values) {
        ConfigurationSection child = new ConfigurationSection(this, key);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            child.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        return child;
    }

    private String[] split(String path) {
        return path.split(java.util.regex.Pattern.quote(String.valueOf(root.pathSeparator())), -1);
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        // Bukkit answers as contains, so counting defaults, when the root's copyDefaults option is
        // on; this stub ignores defaults here whatever that option says.
        return get(path, null) != null;
    }

    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    /** Keys with their values; deep also lists every key below, by its path from here. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Bukkit puts the default section's values in first when the root's copyDefaults option is
        // on; this stub lists only what this section itself holds.
        collect(out, "", deep);
        return out;
    }

    private void collect(Map<String, Object> out, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.put(prefix + entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                child.collect(out, prefix + entry.getKey() + root.pathSeparator(), true);
            }
        }
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value == null) {
            value = defaultOf(path);
        }
        return value instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public String getString(String path) {
        Object def = defaultOf(path);
        return getString(path, def == null ? null : def.toString());
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, defaultOf(path) instanceof Number number ? number.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, defaultOf(path) instanceof Number number ? number.doubleValue() : 0.0);
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean flag ? flag : def;
    }

    public List<?> getList(String path) {
        return getList(path, defaultOf(path) instanceof List<?> list ? list : null);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** The list's strings, numbers, booleans and characters as text; other entries are left out. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    out.add(String.valueOf(item));
                }
            }
        }
        return out;
    }

    /** The list's maps; other entries are left out. */
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> m) {
                    out.add(m);
                }
            }
        }
        return out;
    }
}
