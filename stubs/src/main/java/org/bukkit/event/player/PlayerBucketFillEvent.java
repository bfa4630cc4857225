// Stand-in for the Bukkit event API (stubs/): a player fills a bucket from the block. Simplified constructor as in PlayerBucketEvent.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerBucketFillEvent extends PlayerBucketEvent {

    public PlayerBucketFillEvent(Player who, Block block, Material bucket, ItemStack itemInHand) {
        super(who, block, bucket, itemInHand);
    }
}
