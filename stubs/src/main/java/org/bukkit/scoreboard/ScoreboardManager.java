// Stand-in for the Paper/Bukkit API (stubs/): hands out the server's one main scoreboard and new ones.
package org.bukkit.scoreboard;

public class ScoreboardManager {
    private final Scoreboard main = new Scoreboard();

    public Scoreboard getMainScoreboard() {
        return main;
    }

    public Scoreboard getNewScoreboard() {
        return new Scoreboard();
    }
}
