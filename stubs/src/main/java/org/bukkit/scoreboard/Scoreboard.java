// Stand-in for the Paper/Bukkit API (stubs/): a scoreboard: its objectives (with their scores) and its teams.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Bukkit's Scoreboard is an interface; this stub is a class.
 */
public class Scoreboard {
    final Map<String, Objective> objectives = new LinkedHashMap<>();
    final Map<String, Team> teams = new LinkedHashMap<>();

    /**
     * The criteria argument is ignored and not kept, whereas Bukkit stores it on the objective and
     * returns it from getCriteria.
     */
    public Objective registerNewObjective(String name, String criteria, String displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective objective = new Objective(this, name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    public Objective getObjective(DisplaySlot slot) {
        for (Objective objective : objectives.values()) {
            if (objective.getDisplaySlot() == slot) return objective;
        }
        return null;
    }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team team = new Team(this, name);
        teams.put(name, team);
        return team;
    }

    public Team getTeam(String name) {
        return teams.get(name);
    }

    /** The team the entry belongs to, or null. */
    public Team getEntryTeam(String entry) {
        for (Team team : teams.values()) {
            if (team.hasEntry(entry)) return team;
        }
        return null;
    }

    /** Every entry that has a score on any objective. */
    public Set<String> getEntries() {
        Set<String> entries = new LinkedHashSet<>();
        for (Objective objective : objectives.values()) entries.addAll(objective.scores.keySet());
        return entries;
    }

    public void resetScores(String entry) {
        for (Objective objective : objectives.values()) objective.scores.remove(entry);
    }
}
