// Stand-in for the Bukkit event API (stubs/): a player enchants an item. Simplified to (player, item) on Event, without view, table, cost and enchantments.
package org.bukkit.event.enchantment;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class EnchantItemEvent extends Event implements Cancellable {

    private final Player enchanter;
    private final ItemStack item;

    public EnchantItemEvent(Player enchanter, ItemStack item) {
        this.enchanter = enchanter;
        this.item = item;
    }

    public Player getEnchanter() {
        return enchanter;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
