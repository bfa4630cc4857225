// Stand-in for ShadowEssentials' teleport module (stubs/): a teleport the hub may refuse, with only the members
// the plug-in calls; standin.EssentialsPlugin implements it.
package net.lorletix.essentials.module.teleport;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface TeleportService {

    /** True when the player was sent there, false when the hub refused. */
    Boolean teleport(Player player, Location target, Options options);

    /** How a teleport is made; the plug-in asks only for an instant one. */
    final class Options {

        private Options() {
        }

        public static Options instant() {
            return new Options();
        }
    }
}
