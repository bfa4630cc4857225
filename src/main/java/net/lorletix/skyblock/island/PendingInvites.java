/*
 * Keeps at most one pending island invite per target player in a concurrent map. A new invite
 * replaces the earlier one, getInvite returns null when there is none, and clear drops it.
 */
package net.lorletix.skyblock.island;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PendingInvites {

    private final Map<UUID, Island> invites = new ConcurrentHashMap<>();

    public void invite(UUID target, Island island) {
        invites.put(target, island);
    }

    public Island getInvite(UUID target) {
        return invites.get(target);
    }

    public void clear(UUID target) {
        invites.remove(target);
    }
}
