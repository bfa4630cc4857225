/*
 * Turns config reward maps into Reward objects and grants them. parseList reads each map's
 * case-insensitive "type" key and builds the matching reward. Unknown types, and items whose
 * material cannot be matched, are logged and skipped. When an entry adds a reward and also has a
 * "description" key, that reward is wrapped in a DescribedReward. grantAll then grants the rewards
 * in list order.
 */
package net.lorletix.skyblock.rewards;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.lorletix.skyblock.Messages;
import net.lorletix.skyblock.economy.EconomyService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Builds {@link Reward}s from config lists and grants them.
 */
public final class RewardExecutor {

    private RewardExecutor() {
    }

    public static void grantAll(Player player, List<Reward> rewards) {
        for (Reward reward : rewards) {
            reward.grant(player);
        }
    }

    /**
     * Parses a config reward list. Malformed entries are logged and skipped
     * rather than throwing.
     */
    public static List<Reward> parseList(Plugin plugin, Messages messages, EconomyService economy, List<Map<?, ?>> rawList) {
        // "?" is the context tag in warnings when the caller gives none.
        return parseList(plugin, messages, economy, rawList, "?");
    }

    /**
     * Parses a config reward list. Malformed entries are logged (tagged with
     * {@code context}) and skipped rather than throwing.
     */
    public static List<Reward> parseList(Plugin plugin, Messages messages, EconomyService economy,
                                         List<Map<?, ?>> rawList, String context) {
        List<Reward> rewards = new ArrayList<>();
        // A missing list yields an empty list instead of null, so grantAll can run on it directly.
        if (rawList == null) {
            return rewards;
        }
        for (Map<?, ?> map : rawList) {
            // The size before parsing tells whether this entry added a reward, which the
            // description step below depends on.
            int before = rewards.size();
            Object typeRaw = map.get("type");
            // A missing type becomes "" and falls to the default branch; case is normalised, so
            // "money" matches "MONEY".
            String type = (typeRaw != null ? String.valueOf(typeRaw) : "").toUpperCase();
            switch (type) {
                case "MONEY" -> rewards.add(new MoneyReward(economy, toDouble(map.get("amount"))));
                case "COMMAND" -> rewards.add(new CommandReward(plugin, String.valueOf(map.get("command"))));
                case "MESSAGE" -> rewards.add(new MessageReward(messages, String.valueOf(map.get("text"))));
                case "ITEM" -> {
                    Material material = Material.matchMaterial(String.valueOf(map.get("material")));
                    // The amount is truncated toward zero: 2.9 gives 2. An absent key gives 1, but
                    // a present non-numeric value gives 0.
                    int amount = map.get("amount") != null ? (int) toDouble(map.get("amount")) : 1;
                    if (material != null) {
                        rewards.add(new ItemReward(material, amount));
                    } else {
                        plugin.getLogger().warning("[" + context + "] ITEM reward with no valid 'material' "
                                + "(check that the key is spelled exactly 'material' and that the block or item "
                                + "name is right): '" + map.get("material") + "'");
                    }
                }
                default -> plugin.getLogger().log(Level.WARNING, "[" + context
                        + "] unknown reward type: '" + type + "'");
            }
            // An optional label that decorates whichever reward was just added.
            Object description = map.get("description");
            // The size check stops a description on a skipped entry from relabelling the reward
            // added by an earlier entry.
            if (description != null && rewards.size() > before) {
                int last = rewards.size() - 1;
                rewards.set(last, new DescribedReward(rewards.get(last), messages.translate(String.valueOf(description))));
            }
        }
        return rewards;
    }

    /**
     * Only Number values convert; a quoted string such as "5" yields 0.
     */
    private static double toDouble(Object o) {
        return o instanceof Number n ? n.doubleValue() : 0D;
    }
}
