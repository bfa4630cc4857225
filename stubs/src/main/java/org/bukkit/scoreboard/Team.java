// Stand-in for the Paper/Bukkit API (stubs/): a team of a scoreboard: its entries and the text shown around them.
// Once unregistered it can no longer be used.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

public class Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private String prefix = "";
    private String suffix = "";
    private boolean registered = true;

    Team(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    private void check() {
        if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
    }

    /** Moves the entry here from any other team of the board. */
    public void addEntry(String entry) {
        check();
        for (Team other : scoreboard.teams.values()) other.entries.remove(entry);
        entries.add(entry);
    }

    public boolean hasEntry(String entry) {
        check();
        return entries.contains(entry);
    }

    public Set<String> getEntries() {
        check();
        return new LinkedHashSet<>(entries);
    }

    public String getPrefix() {
        check();
        return prefix;
    }

    public void setPrefix(String prefix) {
        check();
        this.prefix = prefix;
    }

    public String getSuffix() {
        check();
        return suffix;
    }

    public void setSuffix(String suffix) {
        check();
        this.suffix = suffix;
    }

    public void unregister() {
        check();
        registered = false;
        scoreboard.teams.remove(name);
    }
}
