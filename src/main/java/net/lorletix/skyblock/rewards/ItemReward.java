/*
 * Gives one stack of the configured material and amount. addItem returns what did not fit, keyed
 * by slot, and each leftover stack is dropped at the player's location, so a full inventory loses
 * nothing.
 */
package net.lorletix.skyblock.rewards;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Gives items; what does not fit is dropped at the player's feet. */
public class ItemReward implements Reward {

    private final Material material;
    private final int amount;

    public ItemReward(Material material, int amount) {
        this.material = material;
        this.amount = amount;
    }

    @Override
    public void grant(Player player) {
        for (ItemStack left : player.getInventory().addItem(new ItemStack(this.material, this.amount)).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
    }
}
