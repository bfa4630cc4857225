package net.lorletix.skyblock.leaderboard;

/** What the islands are ranked by, one tab of the leaderboard menu each. */
public enum LeaderboardType {
    LEVEL, BANK, MONEY, LIKES
}
