/*
 * Lists every configured upgrade with its current level, current effect, the next level's gain,
 * duration and cost, and buys the next level on click. Items start from the configured display
 * template and get lore appended; the upgrades field keeps the order build drew, so onClick can
 * map a slot back to a definition. Purchases need the island owner or a role with MANAGE_UPGRADES,
 * are handed to the upgrade service, report the outcome to the viewer and then refresh the menu so
 * the lore shows the new level.
 */
package net.lorletix.skyblock.gui.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.skyblock.Messages;
import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.CostRequirement;
import net.lorletix.skyblock.config.MenuDefinition;
import net.lorletix.skyblock.config.MenuSlotItem;
import net.lorletix.skyblock.config.RoleDefinition;
import net.lorletix.skyblock.config.UpgradeDefinition;
import net.lorletix.skyblock.config.UpgradeLevel;
import net.lorletix.skyblock.gui.ItemBuilder;
import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.gui.PaginatedMenu;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandPermission;
import net.lorletix.skyblock.upgrades.UpgradeService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Catálogo de mejoras comprables. Muestra el nivel actual de cada mejora, qué
 * da en él y cuesta en el siguiente, y permite comprar la mejora de un clic.
 */
public class UpgradesMenu extends PaginatedMenu {

    private static final int PAGE_SIZE = MenuFrame.PAGE_SIZE;
    private final ShadowSkyBlockPlugin plugin;
    private final Island island;
    /**
     * Order from the last build, used by onClick to resolve the clicked upgrade.
     */
    private List<UpgradeDefinition> upgrades = new ArrayList<>();

    public UpgradesMenu(ShadowSkyBlockPlugin plugin, Island island, Player viewer) {
        super(viewer);
        this.plugin = plugin;
        this.island = island;
    }

    private MenuDefinition definition() {
        return plugin.getConfigManager().getMenu("upgrades");
    }

    @Override
    public String getTitle() {
        return plugin.getMessages().translate(definition().title());
    }

    @Override
    public int getSize() {
        return definition().size();
    }

    @Override
    protected int getTotalPages() {
        int total = plugin.getConfigManager().getUpgrades().size();
        // Rounds up, and 0 upgrades still give one page.
        return Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
    }

    @Override
    public void build(Inventory inventory) {
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(), "upgrades");

        // Copied in the map's iteration order with no sorting, so display order follows the
        // configuration map.
        upgrades = new ArrayList<>(plugin.getConfigManager().getUpgrades().values());
        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, upgrades.size());
        int slot = 0;
        for (int i = start; i < end; i++) {
            inventory.setItem(MenuFrame.inner(getSize(), slot++), buildUpgradeItem(upgrades.get(i)));
        }

        placeNavItem(inventory, "prev-page", page > 0);
        placeNavItem(inventory, "next-page", page < getTotalPages() - 1);
        placeNavItem(inventory, "back", true);
    }

    private ItemStack buildUpgradeItem(UpgradeDefinition def) {
        ItemStack item = ItemBuilder.build(plugin.getMessages(), def.display());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        UpgradeService service = plugin.getUpgradeService();
        int currentLevel = service.currentLevel(island, def.id());
        int maxLevel = def.maxLevel();

        // Keeps the template's own lore lines and appends below them; a template without lore
        // starts from an empty list.
        List<String> lore = new ArrayList<>(meta.getLore() != null ? meta.getLore() : List.of());
        lore.add("");
        lore.add(plugin.getMessages().line("gui.upgrades.level", Map.of(
                "%level%", String.valueOf(currentLevel),
                "%max%", String.valueOf(maxLevel))));
        lore.addAll(effectLines(def, currentLevel));

        // At or past the max level no next level is looked up, so def.level is never asked for a
        // level beyond maxLevel.
        if (currentLevel >= maxLevel) {
            lore.add(plugin.getMessages().line("gui.upgrades.max-level"));
        } else {
            // For an upgrade at level 2 of 5 this reads level 3's amount, duration and cost.
            UpgradeLevel next = def.level(currentLevel + 1);
            lore.add(plugin.getMessages().line("gui.upgrades.next-level", Map.of(
                    "%amount%", String.valueOf(next.amount()),
                    "%unit%", unit(def))));
            // The duration line appears only for levels with a positive duration; zero means no
            // line.
            if (next.durationMillis() > 0) {
                lore.add(plugin.getMessages().line("gui.upgrades.duration",
                        Map.of("%time%", duration(plugin.getMessages(), next.durationMillis()))));
            }
            lore.add(costLine(next));
            lore.add("");
            // Affordability is checked against the viewer, not the island, each time the item is
            // built.
            lore.add(service.canAfford(viewer, next.cost())
                    ? plugin.getMessages().line("gui.upgrades.click-buy", Map.of("%level%", String.valueOf(currentLevel + 1)))
                    : plugin.getMessages().line("gui.cannot-afford"));
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /** Líneas que describen el estado actual de la mejora (no el siguiente nivel). */
    private List<String> effectLines(UpgradeDefinition def, int level) {
        List<String> out = new ArrayList<>();
        UpgradeService service = plugin.getUpgradeService();
        switch (def.type()) {
            case BLOCK_LIMIT -> {
                // The limit grows with the levels bought: a base limit of 10 plus a cumulative 5
                // from bought levels shows a limit of 15.
                int limit = def.baseLimit() + service.cumulativeAmount(def, level);
                int used = 0;
                // The placed count sums the island's counts over every material the upgrade
                // covers, so 3 hoppers and 2 droppers show 5 used.
                for (Material material : def.materials()) used += island.getBlockCount(material);
                out.add(plugin.getMessages().line("gui.upgrades.blocks",
                        Map.of("%blocks%", niceMaterials(def))));
                out.add(plugin.getMessages().line("gui.upgrades.placed",
                        Map.of("%used%", String.valueOf(used), "%limit%", String.valueOf(limit))));
            }
            case CROP_BOOST, XP_BOOST, MOB_DROP_BOOST, SPAWNER_BOOST -> {
                out.add(plugin.getMessages().line("gui.upgrades.bonus",
                        Map.of("%amount%", String.valueOf(service.cumulativeAmount(def, level)))));
                // Timed boosts show the time left while it is positive, and the generic timed line
                // once none remains.
                if (def.timed()) {
                    long left = service.remainingMillis(island, def);
                    out.add(left > 0
                            ? plugin.getMessages().line("gui.upgrades.expires-in",
                                    Map.of("%time%", duration(plugin.getMessages(), left)))
                            : plugin.getMessages().line("gui.upgrades.timed"));
                }
            }
            // Other types, such as radius or member limits, add no effect lines.
            default -> {
            }
        }
        return out;
    }

    /** Unidad para describir cuánto da el siguiente nivel. */
    private String unit(UpgradeDefinition def) {
        return switch (def.type()) {
            case BLOCK_LIMIT, RADIUS -> plugin.getMessages().raw("gui.upgrades.unit-blocks");
            case MEMBER_LIMIT -> plugin.getMessages().raw("gui.upgrades.unit-members");
            // Every other type, the boosts included, is described in percent.
            default -> "%";
        };
    }

    private static String niceMaterials(UpgradeDefinition def) {
        List<String> names = new ArrayList<>();
        // DIAMOND_BLOCK becomes "diamond block".
        for (Material m : def.materials()) names.add(m.name().toLowerCase(Locale.ROOT).replace('_', ' '));
        return String.join(", ", names);
    }

    /** Formatea una duración. */
    static String duration(Messages messages, long millis) {
        // Works in whole minutes, rounding down but never below one: 90,000,000 ms is 1500
        // minutes, which is 1 day, 1 hour and 0 minutes, so only the days and hours parts appear;
        // 30,000 ms shows as 1 minute.
        long totalMinutes = Math.max(1, millis / 60000L);
        long days = totalMinutes / 1440L;
        long hours = (totalMinutes % 1440L) / 60L;
        long minutes = totalMinutes % 60L;
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(messages.raw("general.duration.days").replace("%days%", String.valueOf(days))).append(' ');
        if (hours > 0) sb.append(messages.raw("general.duration.hours").replace("%hours%", String.valueOf(hours))).append(' ');
        // The minutes part is also written when nothing else was, so the result is never empty;
        // trim drops the space left after the last part.
        if (minutes > 0 || sb.isEmpty()) sb.append(messages.raw("general.duration.minutes").replace("%minutes%", String.valueOf(minutes)));
        return sb.toString().trim();
    }

    private String costLine(UpgradeLevel level) {
        StringBuilder sb = new StringBuilder();
        boolean any = false;
        if (level.cost().money() > 0) {
            // The shown figure comes from moneyCost for this viewer, formatted by the economy
            // service, not from the raw configured amount.
            sb.append(plugin.getEconomyService().format(plugin.getUpgradeService().moneyCost(viewer, level.cost())));
            any = true;
        }
        for (CostRequirement.ItemCost itemCost : level.cost().items()) {
            // The separator goes only between entries: money plus 16 iron ingots reads as the
            // money, then ", 16x IRON_INGOT".
            if (any) sb.append("&7, &f");
            // Custom-named items show their custom name; others show the material enum name.
            String label = itemCost.customName() != null ? itemCost.customName() : itemCost.material().name();
            sb.append(itemCost.amount()).append("x ").append(label);
            any = true;
        }
        // With no money and no items the cost reads as free.
        if (!any) sb.append(plugin.getMessages().raw("gui.free"));
        return plugin.getMessages().line("gui.cost", Map.of("%cost%", sb.toString()));
    }

    private void placeNavItem(Inventory inventory, String key, boolean visible) {
        if (!visible) return;
        MenuSlotItem nav = plugin.getConfigManager().getCommonItem(key);
        if (nav != null) inventory.setItem(nav.slot(), ItemBuilder.build(plugin.getMessages(), nav.template()));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();

        if (isNavSlot(slot, "next-page")) { nextPage(); return; }
        if (isNavSlot(slot, "prev-page")) { prevPage(); return; }
        if (isNavSlot(slot, "back")) {
            new IslandControlPanelMenu(plugin, island, viewer).open(plugin.getMenuManager());
            return;
        }

        int inner = MenuFrame.indexOf(slot, getSize());
        int index = page * PAGE_SIZE + inner;
        if (inner < 0 || index >= upgrades.size()) return;

        // Navigation works for anyone who sees the menu; only a click on an upgrade needs the
        // permission.
        if (!hasPermission(IslandPermission.MANAGE_UPGRADES)) {
            plugin.getMessages().send(viewer, "general.no-permission");
            return;
        }

        UpgradeDefinition def = upgrades.get(index);
        // Outcomes not listed send no message, but the menu is still refreshed.
        switch (plugin.getUpgradeService().purchaseNextLevel(island, def, viewer)) {
            case SUCCESS -> viewer.sendMessage(plugin.getMessages().line("upgrades.level-bought"));
            case ALREADY_MAX_LEVEL -> viewer.sendMessage(plugin.getMessages().line("upgrades.max-level"));
            case CANNOT_AFFORD -> viewer.sendMessage(plugin.getMessages().line("general.cannot-afford"));
            case PAYMENT_FAILED -> viewer.sendMessage(plugin.getMessages().line("economy.payment-failed"));
            default -> {}
        }
        // Rebuilds so the level, cost and affordability lines reflect the purchase.
        refresh();
    }

    private boolean isNavSlot(int slot, String key) {
        MenuSlotItem nav = plugin.getConfigManager().getCommonItem(key);
        return nav != null && nav.slot() == slot;
    }

    /** El dueño siempre puede; el resto depende de los permisos de su rol. */
    private boolean hasPermission(IslandPermission permission) {
        // Owners skip the role lookup entirely.
        if (island.isOwner(viewer.getUniqueId())) {
            return true;
        }
        RoleDefinition role = plugin.getConfigManager().getRole(island.getRoleId(viewer.getUniqueId()));
        // A role id with no configured role denies the permission.
        return role != null && role.has(permission);
    }

}
