// Stand-in for the ShadowRegions plug-in (stubs/): added by the stand-in server under the name "ShadowRegions"
// when the start is asked for it; on enable it registers its RegionProvider over named boxes of blocks with their
// members, which the driver sets with "region" and drops with "unregion". A member of a region that claims a spot
// may build there and others may not; unclaimed spots are open, and its regions keep no one out nor from teleporting.
package standin;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.regions.api.RegionProvider;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class RegionsPlugin extends JavaPlugin implements RegionProvider {

    /** A box of blocks, both corners included, in one world. */
    private record Region(String name, World world, int[] min, int[] max, Set<UUID> members) {

        boolean contains(Location location) {
            int[] at = {location.getBlockX(), location.getBlockY(), location.getBlockZ()};
            for (int i = 0; i < 3; i++) {
                if (at[i] < min[i] || at[i] > max[i]) {
                    return false;
                }
            }
            return world.equals(location.getWorld());
        }
    }

    private final Map<String, Region> regions = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(RegionProvider.class, this, this, ServicePriority.Normal);
    }

    /** Sets the region of that name to the box between the two corners, with those members. */
    public void setRegion(String name, World world, int[] corner, int[] other, Collection<UUID> members) {
        int[] min = new int[3], max = new int[3];
        for (int i = 0; i < 3; i++) {
            min[i] = Math.min(corner[i], other[i]);
            max[i] = Math.max(corner[i], other[i]);
        }
        regions.put(name, new Region(name, world, min, max, Set.copyOf(members)));
    }

    public void removeRegion(String name) {
        regions.remove(name);
    }

    private List<Region> claiming(Location location) {
        return regions.values().stream().filter(region -> region.contains(location)).toList();
    }

    @Override
    public boolean canBuild(Player player, Location location) {
        return regionsAt(location).isEmpty() || isMember(player, location);
    }

    @Override
    public boolean canEnter(Player player, Location location) {
        return true;
    }

    @Override
    public boolean canTeleport(Player player, Location location) {
        return true;
    }

    @Override
    public List<String> regionsAt(Location location) {
        return claiming(location).stream().map(Region::name).toList();
    }

    @Override
    public boolean isMember(Player player, Location location) {
        return claiming(location).stream().anyMatch(region -> region.members().contains(player.getUniqueId()));
    }

    @Override
    public int apiVersion() {
        return 1;
    }
}
