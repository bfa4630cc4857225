package net.lorletix.skyblock.leaderboard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.economy.EconomyService;
import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.island.Island;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Ranks the islands for the leaderboard menu, highest value first. */
public class LeaderboardService {

    /** One ranked island: its owner's name and the value as the menu shows it. */
    public record Entry(String name, String formattedValue) {}

    private final ShadowSkyBlockPlugin plugin;

    public LeaderboardService(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Ranks the islands by type on an async thread, then runs the callback on the viewer's
     * thread with no more entries than the leaderboard menu shows.
     */
    public void getTop(LeaderboardType type, Player viewer, Consumer<List<Entry>> callback) {
        plugin.scheduler().async(() -> {
            int shown = MenuFrame.capacity(plugin.getConfigManager().getMenu("leaderboard").size());
            EconomyService economy = plugin.getEconomyService();
            Map<Island, Double> values = new HashMap<>();
            for (Island island : plugin.getIslandManager().snapshot()) {
                values.put(island, switch (type) {
                    case LEVEL -> (double) island.getPoints();
                    case BANK -> island.getBankBalance();
                    case MONEY -> economy.getBalance(Bukkit.getOfflinePlayer(island.getOwner()));
                    case LIKES -> (double) plugin.getLikeService().countFor(island.getId());
                });
            }
            List<Entry> top = values.entrySet().stream()
                    .sorted(Map.Entry.<Island, Double>comparingByValue().reversed())
                    .limit(shown)
                    .map(e -> new Entry(ownerName(e.getKey()), format(type, e.getKey(), e.getValue())))
                    .toList();
            plugin.scheduler().entity(viewer, () -> callback.accept(top));
        });
    }

    private String format(LeaderboardType type, Island island, double value) {
        EconomyService economy = plugin.getEconomyService();
        return switch (type) {
            case LEVEL -> String.valueOf(plugin.getConfigManager().getIslandLevelConfig().levelFor(island.getPoints()));
            case LIKES -> String.valueOf((long) value);
            // Money without an economy plugin shows as a plain number, as the island_bank placeholder does.
            case BANK, MONEY -> economy.isAvailable() ? economy.format(value) : String.valueOf(value);
        };
    }

    private String ownerName(Island island) {
        OfflinePlayer owner = Bukkit.getOfflinePlayer(island.getOwner());
        // Without a known name, the first 8 characters of the UUID.
        return owner.getName() != null ? owner.getName() : island.getOwner().toString().substring(0, 8);
    }
}
