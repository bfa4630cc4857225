package net.lorletix.skyblock.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Takes a player's next chat line as the answer to a question asked by a menu. The line is not
 * broadcast.
 */
public class ChatInputPrompt implements Listener {

    private final ShadowSkyBlockPlugin plugin;
    /** One pending prompt a player; a new one replaces the old. */
    private final Map<UUID, Consumer<String>> pending = new ConcurrentHashMap<>();

    public ChatInputPrompt(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    /** The callback gets the next line the player types, on the player's thread. */
    public void await(Player player, Consumer<String> callback) {
        pending.put(player.getUniqueId(), callback);
    }

    /** LOWEST, so the answer is taken before island chat (LOW) could reroute it. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Consumer<String> callback = pending.remove(event.getPlayer().getUniqueId());
        if (callback == null) {
            return;
        }
        event.setCancelled(true);
        String line = event.getMessage();
        // Chat arrives off the main thread; the answer opens menus and changes the island.
        plugin.scheduler().entity(event.getPlayer(), () -> callback.accept(line));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        pending.remove(event.getPlayer().getUniqueId());
    }
}
