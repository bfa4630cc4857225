// Stand-in for the Bukkit event API (stubs/): a player steps into a portal; unless cancelled (or sent nowhere) the player goes to getTo().
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerPortalEvent extends PlayerTeleportEvent {

    public PlayerPortalEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to, cause);
    }
}
