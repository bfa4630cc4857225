// Stand-in for the Bukkit event API (stubs/): a player says a line in chat; unless cancelled it goes to the recipients.
// The stand-in server fires it off the main thread, as Paper does.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {

    private final String message;
    private final Set<Player> recipients;

    public AsyncPlayerChatEvent(Player who, String message, Set<Player> players) {
        super(who);
        this.message = message;
        this.recipients = players;
    }

    public String getMessage() {
        return message;
    }

    /** Who receives the line; handlers may edit the set. */
    public Set<Player> getRecipients() {
        return recipients;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
