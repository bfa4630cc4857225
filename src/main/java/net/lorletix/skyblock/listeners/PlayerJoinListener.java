package net.lorletix.skyblock.listeners;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.db.PlayerRepository;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.PrivateDimensionService;
import net.lorletix.skyblock.scoreboard.ScoreboardService;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Handles scoreboard state, active perks and island placement on join, and cleanup on quit. */
public class PlayerJoinListener implements Listener {

    private final ShadowSkyBlockPlugin plugin;
    private final PlayerRepository playerRepository;
    private final ScoreboardService scoreboardService;

    public PlayerJoinListener(ShadowSkyBlockPlugin plugin,
                              PlayerRepository playerRepository,
                              ScoreboardService scoreboardService) {
        this.plugin = plugin;
        this.playerRepository = playerRepository;
        this.scoreboardService = scoreboardService;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The database upsert, the cooldown preload and the scoreboard lookup all run off the main
        // thread. Only the final show is handed to the player's entity scheduler.
        plugin.scheduler().async(() -> {
            playerRepository.upsert(player.getUniqueId(), player.getName());
            // Prime the island-delete cooldown cache off the main thread.
            plugin.getDeleteCooldownService().preload(player.getUniqueId());
            // Default + saved scoreboard pref read off the main thread; applied in one task.
            boolean defaultEnabled = plugin.getConfigManager().getScoreboardConfig().enabledByDefault();
            boolean enabled = playerRepository.loadScoreboardEnabled(player.getUniqueId(), defaultEnabled);
            plugin.scheduler().entity(player, () -> {
                // The player may have quit while the async reads ran. In that case nothing is
                // shown, and no state is created for an offline player.
                if (player.isOnline() && enabled) {
                    scoreboardService.show(player);
                }
            });
        });
        // Re-apply any perks that are still active for this player.
        plugin.getPlayerPerkService().reapplyActivePerks(player);

        // Runs in the join handler itself, while the async block above may still be pending. Only
        // the teleport is deferred.
        fixMisplacedIslandPlayer(player);
    }

    /**
     * A player with an island who joins outside the island worlds (SkyBlock world and the
     * private Nether/End) is sent to their island's stored home. Players already inside
     * one of those worlds are left where they are.
     */
    private void fixMisplacedIslandPlayer(Player player) {
        Island island = plugin.getIslandManager().getIslandOf(player.getUniqueId());
        if (island == null) {
            // No island record — nothing to restore to.
            return;
        }
        String worldName = player.getWorld().getName();
        String skyblockWorldName = plugin.getConfig().getString("island.world-name", "skyblock_world");
        PrivateDimensionService dimensions = plugin.getPrivateDimensionService();

        // World names are compared exactly, so a case difference in config counts as another
        // world.
        boolean inSkyblockWorld = worldName.equals(skyblockWorldName);
        boolean inPrivateDimension = worldName.equals(dimensions.netherWorldName())
                || worldName.equals(dimensions.endWorldName());

        if (inSkyblockWorld || inPrivateDimension) {
            // Already inside the island worlds — leave them there.
            return;
        }

        // Any other world: restore to own island home.
        Location destination = island.getHome();
        // The home is read at join time. The teleport runs later on the player's own scheduler.
        plugin.scheduler().entity(player, () -> player.teleportAsync(destination));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the per-UUID state these services hold, so it does not stay behind after the
        // player leaves.
        scoreboardService.forget(event.getPlayer().getUniqueId());
        plugin.getDeleteCooldownService().forget(event.getPlayer().getUniqueId());
        plugin.getIslandEnvironmentService().forget(event.getPlayer().getUniqueId());
    }
}
