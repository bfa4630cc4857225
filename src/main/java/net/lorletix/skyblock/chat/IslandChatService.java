/*
 * Keeps an in-memory set of players who have island chat switched on, and delivers island chat
 * messages. sendToIslandChat looks up the sender's island and fills the player's name and text
 * into the chat.format message. It then sends that one line to every online member and the owner.
 * IslandChatListener reads the set on each chat event and removes a player's entry when they quit.
 */
package net.lorletix.skyblock.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.island.Island;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class IslandChatService {

    private final ShadowSkyBlockPlugin plugin;
    /**
     * A concurrent set, because isEnabled is reached from the asynchronous chat event while
     * setEnabled and forget may run elsewhere.
     */
    private final Set<UUID> enabled = ConcurrentHashMap.newKeySet();

    public IslandChatService(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled(UUID playerId) {
        return enabled.contains(playerId);
    }

    public void setEnabled(UUID playerId, boolean value) {
        if (value) enabled.add(playerId);
        else enabled.remove(playerId);
    }

    public void forget(UUID playerId) {
        enabled.remove(playerId);
    }

    public boolean sendToIslandChat(Player sender, String message) {
        Island island = plugin.getIslandManager().getIslandOf(sender.getUniqueId());
        if (island == null) {
            // Returns false so the caller knows nothing was sent; the sender gets the no-island
            // message instead.
            plugin.getMessages().send(sender, "island.no-island");
            return false;
        }

        // '&' is replaced before substitution because translate runs over the whole combined
        // string, player text included; for example "hi &cyo" becomes "hi *cyo".
        String safeMessage = message.replace('&', '*');
        String formatted = plugin.getMessages().translate(
                plugin.getMessages().raw("chat.format")
                        .replace("%player%", sender.getName())
                        .replace("%message%", safeMessage));

        for (UUID memberId : allMembersOf(island)) {
            Player member = Bukkit.getPlayer(memberId);
            // Bukkit.getPlayer returns null for offline members, so they are skipped.
            if (member != null) {
                member.sendMessage(formatted);
            }
        }
        return true;
    }

    /**
     * Copies the members before adding the owner, so the island's own collection is not changed.
     */
    private List<UUID> allMembersOf(Island island) {
        List<UUID> ids = new ArrayList<>(island.getMembers());
        ids.add(island.getOwner());
        return ids;
    }
}
