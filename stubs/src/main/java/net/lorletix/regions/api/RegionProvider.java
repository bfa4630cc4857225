// Stand-in for ShadowRegions' API (stubs/): the service the suite's region plug-in registers with the
// ServicesManager, with only the members the plug-in calls; standin.RegionsPlugin implements it.
package net.lorletix.regions.api;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface RegionProvider {

    boolean canBuild(Player player, Location location);

    boolean canEnter(Player player, Location location);

    boolean canTeleport(Player player, Location location);

    List<String> regionsAt(Location location);

    boolean isMember(Player player, Location location);

    int apiVersion();
}
