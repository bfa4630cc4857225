// Stand-in for the Bukkit event API (stubs/): a player is teleported; unless cancelled the player ends at getTo().
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to) {
        this(player, from, to, TeleportCause.PLUGIN);
    }

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }

    public enum TeleportCause {
        NETHER_PORTAL, END_PORTAL, END_GATEWAY, PLUGIN
    }
}
