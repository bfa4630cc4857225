package net.lorletix.skyblock.util;

import net.lorletix.skyblock.config.CostRequirement;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Material-and-name-aware inventory matching for upgrade costs.
 * <p>
 * {@link org.bukkit.inventory.PlayerInventory#containsAtLeast(ItemStack, int)}
 * does not check for a specific display name. These helpers count by
 * Material AND by custom display name (via {@link ItemMeta#getDisplayName()})
 * when the cost specifies one; otherwise they fall back to the vanilla
 * material-only matcher so the common case stays cheap.
 * <p>
 * The display name compare is literal, formatting codes included.
 */
public final class ItemCostMatcher {

    private ItemCostMatcher() {
    }

    /**
     * @return true when the player carries at least {@code cost.amount()}
     *         items matching {@code cost}.
     */
    public static boolean hasEnough(Player player, CostRequirement.ItemCost cost) {
        // A cost with no custom name uses the vanilla material matcher. Named costs must count
        // stacks by hand.
        if (cost.customName() == null) {
            return player.getInventory().containsAtLeast(new ItemStack(cost.material()), cost.amount());
        }
        return countMatching(player, cost) >= cost.amount();
    }

    /**
     * Remove {@code cost.amount()} matching items from the player's
     * inventory, walking storage slots in order. Assumes the caller
     * previously verified {@link #hasEnough}; when short, removes
     * whatever matches.
     */
    public static void remove(Player player, CostRequirement.ItemCost cost) {
        if (cost.customName() == null) {
            // Removes up to cost.amount() of the material. When the player is short, whatever is
            // found is taken and the leftover result is ignored.
            player.getInventory().removeItem(new ItemStack(cost.material(), cost.amount()));
            return;
        }
        int remaining = cost.amount();
        PlayerInventory inv = player.getInventory();
        // Only storage slots are walked, so named items in armour or off-hand slots are neither
        // counted nor taken.
        ItemStack[] contents = inv.getStorageContents();
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack stack = contents[i];
            if (!matches(stack, cost)) continue;
            // Stacks are drained in slot order. Example: amount 10 with matching stacks of 4 then
            // 64 takes 4, then 6, leaving 58.
            int take = Math.min(remaining, stack.getAmount());
            stack.setAmount(stack.getAmount() - take);
            remaining -= take;
        }
        // The edited array is written back in one call after the walk.
        inv.setStorageContents(contents);
    }

    /**
     * Sums the amounts of every matching stack in storage slots, using the same rule as remove.
     */
    private static int countMatching(Player player, CostRequirement.ItemCost cost) {
        int n = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (matches(stack, cost)) {
                n += stack.getAmount();
            }
        }
        return n;
    }

    /**
     * Empty slots are null. The name compare is exact, colour codes included. A stack without a
     * display name never matches a named cost.
     */
    private static boolean matches(ItemStack stack, CostRequirement.ItemCost cost) {
        if (stack == null || stack.getType() != cost.material()) return false;
        if (cost.customName() == null) return true;
        ItemMeta meta = stack.getItemMeta();
        return meta != null
                && meta.hasDisplayName()
                && cost.customName().equals(meta.getDisplayName());
    }
}
