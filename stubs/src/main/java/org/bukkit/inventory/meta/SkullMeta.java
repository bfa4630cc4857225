// Stand-in for the Paper/Bukkit API (stubs/): the meta of a player head: whose head it is.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

import java.util.Objects;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owningPlayer;

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owningPlayer = owner;
        return true;
    }

    @Override
    public SkullMeta clone() {
        return (SkullMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(ownerId(), ((SkullMeta) o).ownerId());
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(ownerId());
    }

    private Object ownerId() {
        return owningPlayer == null ? null : owningPlayer.getUniqueId();
    }
}
