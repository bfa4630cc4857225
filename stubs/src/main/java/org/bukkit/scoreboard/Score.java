// Stand-in for the Paper/Bukkit API (stubs/): the score of one entry on one objective.
package org.bukkit.scoreboard;

public class Score {
    /** Nothing reads a score back in the stand-in: it is not kept. */
    public void setScore(int score) {
    }
}
