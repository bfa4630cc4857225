// Stand-in for the Paper/Bukkit API (stubs/): the score of one entry on one objective.
package org.bukkit.scoreboard;

public class Score {
    private int score;

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
