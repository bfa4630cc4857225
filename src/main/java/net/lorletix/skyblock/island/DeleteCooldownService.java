package net.lorletix.skyblock.island;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.skyblock.Messages;
import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.db.PlayerRepository;

/** Tracks island deletions per player and enforces a cooldown once a configured number of deletions is reached. */
public class DeleteCooldownService {

    private final ShadowSkyBlockPlugin plugin;
    private final PlayerRepository repository;
    private final Map<UUID, PlayerRepository.DeleteHistory> cache = new ConcurrentHashMap<>();

    public DeleteCooldownService(ShadowSkyBlockPlugin plugin, PlayerRepository repository) {
        this.plugin = plugin;
        this.repository = repository;
    }

    /**
     * Loads the stored history into the cache; remainingSeconds treats a player with no cached
     * entry as having no cooldown.
     */
    public void preload(UUID id) {
        cache.put(id, repository.loadDeleteHistory(id));
    }

    /**
     * Once forgotten, the player has no cooldown until preload is called again.
     */
    public void forget(UUID id) {
        cache.remove(id);
    }

    /** The seconds the player has to wait before the next delete is allowed - 0 means no waiting. */
    public long remainingSeconds(UUID playerId) {
        if (!plugin.getConfig().getBoolean("island.delete-cooldown.enabled", true)) {
            return 0L;
        }
        PlayerRepository.DeleteHistory history = cache.get(playerId);
        if (history == null) {
            return 0L;
        }
        int afterDeletions = plugin.getConfig().getInt("island.delete-cooldown.after-deletions", 2);
        // The configured seconds are turned into milliseconds, e.g. the default 600 becomes
        // 600000.
        long cooldownMillis = plugin.getConfig().getLong("island.delete-cooldown.seconds", 600L) * 1000L;
        return remainingSeconds(history.deletions(), history.lastDeleteAt(), afterDeletions,
                cooldownMillis, System.currentTimeMillis());
    }

    static long remainingSeconds(int done, long lastDeleteAt, int afterDeletions,
                                 long cooldownMillis, long now) {
        // What is being asked for is the *next* delete, so the one coming up counts along.
        if (done + 1 < afterDeletions || done <= 0) {
            return 0L;
        }
        long elapsed = now - lastDeleteAt;
        if (elapsed >= cooldownMillis) {
            return 0L;
        }
        // Rounds down but never below 1, so waiting is never reported as 0: 500 ms left gives 1,
        // and 30000 ms elapsed of 600000 gives 570.
        return Math.max(1L, (cooldownMillis - elapsed) / 1000L);
    }

    /** Put the clock on a fresh start once a delete has gone through. */
    public void recordDeletion(UUID playerId) {
        // With no cached entry, counting starts from NONE, so the first recorded delete is stored
        // on top of it.
        PlayerRepository.DeleteHistory current = cache.getOrDefault(playerId, PlayerRepository.DeleteHistory.NONE);
        PlayerRepository.DeleteHistory updated =
                new PlayerRepository.DeleteHistory(current.deletions() + 1, System.currentTimeMillis());
        cache.put(playerId, updated);
        // The cache is updated first so the next check sees the delete; the database write runs
        // later on the database writer.
        plugin.getDatabaseWriter().submit(() -> repository.saveDeleteHistory(playerId, updated));
    }

    public static String formatWait(long seconds, Messages messages) {
        // For example, 125 seconds becomes 2 minutes and 5 seconds, while anything under 60 uses
        // the seconds-only line.
        long minutes = seconds / 60;
        long rest = seconds % 60;
        return minutes > 0
                ? messages.line("general.duration.minutes-seconds",
                Map.of("%minutes%", String.valueOf(minutes), "%seconds%", String.valueOf(rest)))
                : messages.line("general.duration.seconds", Map.of("%seconds%", String.valueOf(rest)));
    }
}
