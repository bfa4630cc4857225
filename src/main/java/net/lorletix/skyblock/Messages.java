package net.lorletix.skyblock;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The plugin's texts: lang/&lt;language&gt;.yml in the data folder, the language chosen by
 * "language" in config.yml. A key the server's copy lacks is read from the copy bundled in the jar.
 * Placeholders are filled before the &amp; colour codes are translated; only get and send add the
 * prefix.
 */
public class Messages {

    private final ShadowSkyBlockPlugin plugin;
    /** The server's copy and the bundled copy, swapped together on reload. */
    private volatile YamlConfiguration[] files;
    private volatile Locale locale;

    public Messages(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /** Reads the language setting and the language file again. */
    public void reload() {
        String language = plugin.getConfig().getString("language", "en");
        String path = "lang/" + language + ".yml";
        File file = new File(plugin.getDataFolder(), path);
        InputStream shipped = plugin.getResource(path);
        if (!file.exists() && shipped != null) plugin.saveResource(path, false);
        // A language the jar does not ship falls back to the bundled English texts.
        YamlConfiguration bundled = new YamlConfiguration();
        try (InputStream in = shipped != null ? shipped : plugin.getResource("lang/en.yml")) {
            if (in != null) bundled.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not read the bundled language file.", e);
        }
        files = new YamlConfiguration[]{YamlConfiguration.loadConfiguration(file), bundled};
        locale = Locale.forLanguageTag(language);
    }

    /** The locale of the language, for number formatting. */
    public Locale locale() {
        return locale;
    }

    /** Turns &amp; colour codes into section codes. */
    public String translate(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /** The text as written, or null when neither copy has the key. A list is joined into lines. */
    public String rawOrNull(String key) {
        for (YamlConfiguration yaml : files) {
            if (!yaml.contains(key) || yaml.isConfigurationSection(key)) continue;
            return yaml.isList(key) ? String.join("\n", yaml.getStringList(key)) : yaml.getString(key);
        }
        return null;
    }

    /** The lines as written, or null when neither copy has the key. A single text is one line. */
    public List<String> rawListOrNull(String key) {
        for (YamlConfiguration yaml : files) {
            if (!yaml.contains(key) || yaml.isConfigurationSection(key)) continue;
            return yaml.isList(key) ? yaml.getStringList(key) : List.of(yaml.getString(key));
        }
        return null;
    }

    /** The text as written; a missing key gives the key itself. */
    public String raw(String key) {
        String text = rawOrNull(key);
        return text != null ? text : key;
    }

    public String line(String key) {
        return line(key, Map.of());
    }

    /** One coloured line with its placeholders filled, without the prefix. */
    public String line(String key, Map<String, String> placeholders) {
        return translate(fill(raw(key), placeholders));
    }

    public List<String> getList(String key) {
        return getList(key, Map.of());
    }

    /** The coloured lines of a key, placeholders filled; a missing key gives the key itself. */
    public List<String> getList(String key, Map<String, String> placeholders) {
        List<String> lines = rawListOrNull(key);
        List<String> out = new ArrayList<>();
        for (String text : lines != null ? lines : List.of(key)) out.add(translate(fill(text, placeholders)));
        return out;
    }

    public String get(String key) {
        return get(key, Map.of());
    }

    /** A chat message: the prefix, then the line. */
    public String get(String key, Map<String, String> placeholders) {
        return translate(raw("prefix") + fill(raw(key), placeholders));
    }

    /** Sends get(key) with the placeholders given as pairs: "%name%", value, ... */
    public void send(CommandSender to, String key, String... placeholders) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < placeholders.length; i += 2) map.put(placeholders[i], placeholders[i + 1]);
        to.sendMessage(get(key, map));
    }

    /** The text with each placeholder replaced by its value; colour codes are left as written. */
    public static String fill(String text, Map<String, String> placeholders) {
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace(entry.getKey(), entry.getValue());
        }
        return text;
    }
}
