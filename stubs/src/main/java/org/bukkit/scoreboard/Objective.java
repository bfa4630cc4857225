// Stand-in for the Paper/Bukkit API (stubs/): an objective of a scoreboard: its title, slot and scores.
// Once unregistered it can no longer be used.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.LinkedHashMap;
import java.util.Map;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    final Map<String, Score> scores = new LinkedHashMap<>();
    private String displayName;
    private DisplaySlot displaySlot;
    private boolean registered = true;

    Objective(Scoreboard scoreboard, String name, String displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
    }

    private void check() {
        if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
    }

    public String getDisplayName() {
        check();
        return displayName;
    }

    public void setDisplayName(String displayName) {
        check();
        this.displayName = displayName;
    }

    public DisplaySlot getDisplaySlot() {
        check();
        return displaySlot;
    }

    /** Shows the objective in the slot, taking the slot from any other objective of the board. */
    public void setDisplaySlot(DisplaySlot slot) {
        check();
        for (Objective other : scoreboard.objectives.values()) {
            if (other.displaySlot == slot) other.displaySlot = null;
        }
        this.displaySlot = slot;
    }

    /** Nothing shows the numbers in the stand-in: the format is not kept. */
    public void numberFormat(NumberFormat format) {
        check();
    }

    public Score getScore(String entry) {
        check();
        return scores.computeIfAbsent(entry, e -> new Score());
    }

    public void unregister() {
        check();
        registered = false;
        scoreboard.objectives.remove(name);
    }
}
