// Stand-in for the ShadowEssentials plug-in, the suite's hub (stubs/): added by the stand-in server under the name
// "ShadowEssentials" when the start is asked for it. It is its own core (core()): it hands out its VipService and
// TeleportService through serviceOrNull, keeps what other plug-ins publish, answers ranks() with prefix, suffix
// and group, and holds a suite registry (suite()) made anew at each enable. The driver sets a player's perk
// values ("vip"), rank ("rank") and whether the hub refuses their teleports ("hubteleport").
package standin;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.essentials.api.suite.SuiteRegistry;
import net.lorletix.essentials.module.teleport.TeleportService;
import net.lorletix.essentials.module.vip.VipService;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class EssentialsPlugin extends JavaPlugin implements VipService, TeleportService {

    private record Rank(String prefix, String suffix, String group) {
    }

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Double>> perks = new ConcurrentHashMap<>();
    private final Map<UUID, Rank> ranks = new ConcurrentHashMap<>();
    private final Set<UUID> refused = ConcurrentHashMap.newKeySet();
    private SuiteRegistry suite;

    @Override
    public void onEnable() {
        services.clear();
        services.put(VipService.class, this);
        services.put(TeleportService.class, this);
        suite = new SuiteRegistry(getLogger());
    }

    public EssentialsPlugin core() {
        return this;
    }

    /** The service published under the type, or null. */
    public <T> T serviceOrNull(Class<T> type) {
        return type.cast(services.get(type));
    }

    public void publish(Class<?> type, Object service) {
        services.put(type, service);
    }

    public SuiteRegistry suite() {
        return suite;
    }

    public EssentialsPlugin ranks() {
        return this;
    }

    public String prefix(UUID player) {
        Rank rank = ranks.get(player);
        return rank == null ? "" : rank.prefix();
    }

    public String suffix(UUID player) {
        Rank rank = ranks.get(player);
        return rank == null ? "" : rank.suffix();
    }

    public String group(UUID player) {
        Rank rank = ranks.get(player);
        return rank == null ? "" : rank.group();
    }

    public void setRank(UUID player, String prefix, String suffix, String group) {
        ranks.put(player, new Rank(prefix, suffix, group));
    }

    public void setPerk(UUID player, String perk, double value) {
        perks.computeIfAbsent(player, id -> new ConcurrentHashMap<>()).put(perk, value);
    }

    @Override
    public double multiplier(UUID player, String perk, double fallback) {
        return perks.getOrDefault(player, Map.of()).getOrDefault(perk, fallback);
    }

    @Override
    public boolean flag(UUID player, String perk) {
        return multiplier(player, perk, 0) != 0;
    }

    public void refuseTeleports(UUID player, boolean refuse) {
        if (refuse) {
            refused.add(player);
        } else {
            refused.remove(player);
        }
    }

    @Override
    public Boolean teleport(Player player, Location target, Options options) {
        if (refused.contains(player.getUniqueId())) {
            player.sendMessage("Teleport refused.");
            return false;
        }
        return player.teleport(target);
    }
}
