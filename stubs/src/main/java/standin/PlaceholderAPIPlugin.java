// Stand-in for the PlaceholderAPI plug-in (stubs/): added by the stand-in server under the name
// "PlaceholderAPI"; it holds the registered expansions by identifier.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** False when the identifier is already taken. */
    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public PlaceholderExpansion expansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }
}
