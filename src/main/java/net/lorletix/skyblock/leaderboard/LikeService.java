package net.lorletix.skyblock.leaderboard;

import java.util.UUID;
import java.util.function.Consumer;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.db.LikeRepository;
import net.lorletix.skyblock.island.Island;

import org.bukkit.entity.Player;

/** The likes players give to islands, stored through the {@link LikeRepository}. */
public class LikeService {

    private final ShadowSkyBlockPlugin plugin;
    private final LikeRepository repository;

    public LikeService(ShadowSkyBlockPlugin plugin, LikeRepository repository) {
        this.plugin = plugin;
        this.repository = repository;
    }

    /**
     * Flips the player's like on the island on an async thread, then runs the callback on the
     * player's thread with true when the like is now given.
     */
    public void toggleLikeAsync(Island island, Player player, Consumer<Boolean> callback) {
        plugin.scheduler().async(() -> {
            boolean nowLiked = repository.toggle(island.getId(), player.getUniqueId());
            plugin.scheduler().entity(player, () -> callback.accept(nowLiked));
        });
    }

    /** Likes of one island. Blocking SQL, so it is called off the main thread. */
    public int countFor(UUID islandId) {
        return repository.countFor(islandId);
    }
}
