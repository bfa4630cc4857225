/*
 * Sends chat from players who have island chat switched on to IslandChatService instead of public
 * chat, and clears each player's toggle when they leave.
 */
package net.lorletix.skyblock.chat;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class IslandChatListener implements Listener {

    private final IslandChatService chatService;

    public IslandChatListener(IslandChatService chatService) {
        this.chatService = chatService;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (!chatService.isEnabled(event.getPlayer().getUniqueId())) return;
        // Cancelling stops the normal broadcast; ignoreCancelled means messages already blocked by
        // an earlier handler never reach island chat.
        event.setCancelled(true);
        chatService.sendToIslandChat(event.getPlayer(), event.getMessage());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        chatService.forget(event.getPlayer().getUniqueId());
    }
}
