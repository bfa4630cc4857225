// Stand-in server (stubs/): a player who never joined this server, known only by name and id.
package standin;

import org.bukkit.OfflinePlayer;

import java.util.UUID;

public final class OfflinePlayerImpl implements OfflinePlayer {
    private final String name;
    private final UUID uniqueId;

    public OfflinePlayerImpl(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean hasPlayedBefore() {
        return false;
    }

    @Override
    public boolean isOnline() {
        return false;
    }
}
