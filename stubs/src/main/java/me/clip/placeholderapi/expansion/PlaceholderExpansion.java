// Stand-in for PlaceholderAPI (stubs/): a set of placeholders %identifier_params% that a plugin answers.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import standin.PlaceholderAPIPlugin;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** The value of one placeholder (params is what follows "identifier_"), or null when unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers with the running PlaceholderAPI; false when it is absent or the identifier is taken. */
    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi
                && papi.isEnabled() && papi.register(this);
    }
}
