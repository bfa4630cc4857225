// Stand-in for the Bukkit event API (stubs/): a player fills or empties a bucket. Simplified constructor: (player, block changed, bucket used, item in hand afterwards).
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {

    private final Block block;
    private final Material bucket;
    private final ItemStack itemStack;

    protected PlayerBucketEvent(Player who, Block block, Material bucket, ItemStack itemInHand) {
        super(who);
        this.block = block;
        this.bucket = bucket;
        this.itemStack = itemInHand;
    }

    /** The block the liquid leaves or goes to. */
    public Block getBlock() {
        return block;
    }

    /** The bucket used: BUCKET when filling, e.g. WATER_BUCKET when emptying. */
    public Material getBucket() {
        return bucket;
    }

    /** The item in hand afterwards. */
    public ItemStack getItemStack() {
        return itemStack;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
