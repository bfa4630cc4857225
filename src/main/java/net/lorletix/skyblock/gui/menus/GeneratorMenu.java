/*
 * Generator menu. When the generator service is disabled it shows only the frame, a barrier notice
 * at slot 22 and the back button. Otherwise it shows an info item with level, maximum level and
 * current prestige, one preview item per weighted drop of that prestige with its percentage, and a
 * prestige button. That button's lore names the next tier, its cost and whether the viewer can
 * afford it. Clicking the button checks that the viewer is the owner or has MANAGE_UPGRADES, buys
 * through the generator service, reports the result and refreshes. Preview slots are inner frame
 * ordinals starting at slot 28, with free rows above added in front when the drops do not fit.
 */
package net.lorletix.skyblock.gui.menus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.CostRequirement;
import net.lorletix.skyblock.config.GeneratorPrestige;
import net.lorletix.skyblock.config.MenuDefinition;
import net.lorletix.skyblock.config.MenuSlotItem;
import net.lorletix.skyblock.config.RoleDefinition;
import net.lorletix.skyblock.generators.GeneratorService;
import net.lorletix.skyblock.gui.ItemBuilder;
import net.lorletix.skyblock.gui.Menu;
import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandPermission;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The generator GUI: a frame, a preview of the current drop chances for the
 * island's active prestige and a prestige button for the next tier.
 */
public class GeneratorMenu extends Menu {

    /** First slot used for the drop-chance preview. */
    private static final int FIRST_PREVIEW_SLOT = 28;

    private final ShadowSkyBlockPlugin plugin;
    private final Island island;

    public GeneratorMenu(ShadowSkyBlockPlugin plugin, Island island, Player viewer) {
        super(viewer);
        this.plugin = plugin;
        this.island = island;
    }

    private MenuDefinition definition() {
        return plugin.getConfigManager().getMenu("generator");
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
    public void build(Inventory inventory) {
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(),
                "generator");

        GeneratorService service = plugin.getGeneratorService();
        if (!service.isEnabled()) {
            // The disabled notice uses a fixed slot and `setItem` directly, not a configured slot.
            inventory.setItem(22, simpleItem(Material.BARRIER,
                    plugin.getMessages().raw("gui.generator.disabled-name"),
                    plugin.getMessages().getList("gui.generator.disabled-lore")));
            placeCommonItem(inventory, plugin.getMessages(),
                    plugin.getConfigManager().getCommonItem("back"));
            // Returning here skips every prestige lookup, so a disabled service is never asked for
            // the current or next prestige.
            return;
        }

        placeCurrentInfo(inventory);
        placeChanceItems(inventory);
        placeUpgradeButton(inventory);
        placeCommonItem(inventory, plugin.getMessages(),
                plugin.getConfigManager().getCommonItem("back"));
    }

    /** The level / prestige summary item at the configured slot. */
    private void placeCurrentInfo(Inventory inventory) {
        MenuSlotItem item = definition().item("info");
        if (item == null) {
            return;
        }
        GeneratorPrestige current = plugin.getGeneratorService().currentPrestige(island);
        ItemStack built = ItemBuilder.build(plugin.getMessages(), item.template(), Map.of(
                "%level%", String.valueOf(island.getGeneratorLevel()),
                "%max_level%", String.valueOf(plugin.getGeneratorService().config().maxLevel()),
                "%prestige%", current != null ? current.displayName() : "-"));
        ItemBuilder.place(inventory, item.slot(), built);
    }

    /** One item per drop, showing its percentual chance. */
    private void placeChanceItems(Inventory inventory) {
        GeneratorPrestige current = plugin.getGeneratorService().currentPrestige(island);
        // With no current prestige there are no weights, so no preview items are placed.
        if (current == null) {
            return;
        }
        // Each drop's share is its weight divided by this total, times 100. With a total of 10, a
        // weight of 6 shows as 60.00, formatted in the messages locale (for example "60,00" in a
        // German locale).
        double total = current.totalWeight();
        // The list may hold fewer slots than there are drops. The loop then stops and the
        // remaining drops, in the weights map's iteration order, are not shown.
        List<Integer> slots = previewSlots(current.weights().size());
        int index = 0;
        for (Map.Entry<Material, Double> entry : current.weights().entrySet()) {
            if (index >= slots.size()) {
                break;
            }
            // A total of zero or less shows every drop as 0 and avoids dividing by zero.
            double percent = total > 0 ? entry.getValue() / total * 100 : 0;
            inventory.setItem(slots.get(index++),
                    simpleItem(entry.getKey(), "&f" + prettyName(entry.getKey()), List.of(
                            plugin.getMessages().raw("gui.generator.chance")
                                    .replace("%percent%", String.format(plugin.getMessages().locale(), "%.2f", percent)))));
        }
    }

    /**
     * Slots for the preview. They start at {@link #FIRST_PREVIEW_SLOT}; if
     * those are not enough, any row above it that isn't taken by a configured
     * item is put in front of them.
     */
    private List<Integer> previewSlots(int needed) {
        int size = getSize();
        // The inner-frame ordinal of slot 28. A negative result is clamped to 0, so the preview
        // then starts at the first inner slot.
        int startOrdinal = Math.max(0, MenuFrame.indexOf(FIRST_PREVIEW_SLOT, size));
        List<Integer> fallback = new ArrayList<>();
        // Every inner slot from the start ordinal to the frame's capacity, in ordinal order.
        for (int ordinal = startOrdinal; ordinal < MenuFrame.capacity(size); ordinal++) {
            fallback.add(MenuFrame.inner(size, ordinal));
        }
        // If it fits, the full tail is returned even if it is longer than needed;
        // `placeChanceItems` stops at the number of drops.
        if (needed <= fallback.size()) {
            return fallback;
        }

        List<Integer> slots = new ArrayList<>();
        Set<Integer> taken = configuredSlots();
        // Inner rows are 7 ordinals wide, so startOrdinal / 7 full rows lie above the start. A
        // start ordinal of 14 checks rows 0 and 1. A row is used only if none of its seven slots
        // belongs to a configured button. Added rows keep top-to-bottom order, and the result can
        // still be shorter than needed.
        for (int row = 0; row < startOrdinal / 7; row++) {
            List<Integer> rowSlots = new ArrayList<>();
            for (int col = 0; col < 7; col++) {
                rowSlots.add(MenuFrame.inner(size, row * 7 + col));
            }
            if (Collections.disjoint(rowSlots, taken)) {
                slots.addAll(rowSlots);
            }
        }
        slots.addAll(fallback);
        return slots;
    }

    /** Slots already claimed by buttons configured in this menu. */
    private Set<Integer> configuredSlots() {
        Set<Integer> taken = new HashSet<>();
        // Each configured slot is normalised with `safeSlot` and the same size used for click
        // matching. Every entry in the definition counts, whether or not it is placed.
        for (MenuSlotItem item : definition().items().values()) {
            taken.add(ItemBuilder.safeSlot(item.slot(), getSize()));
        }
        return taken;
    }

    /** The configured button that buys the next prestige, with its cost. */
    private void placeUpgradeButton(Inventory inventory) {
        MenuSlotItem item = definition().item("prestige");
        if (item == null) {
            return;
        }
        GeneratorService service = plugin.getGeneratorService();
        ItemStack built = ItemBuilder.build(plugin.getMessages(), item.template());
        ItemMeta meta = built.getItemMeta();
        // Without item meta, the template item is placed without the cost and prestige lines.
        if (meta != null) {
            // Copied into a new list because `getLore` can return null and the lines below append
            // to it.
            List<String> lore = new ArrayList<>(meta.getLore() != null ? meta.getLore() : List.of());
            lore.add("");
            GeneratorPrestige next = service.nextPrestige(island);
            // A null next prestige means the top tier is reached, so only the max-prestige line is
            // added.
            if (next == null) {
                lore.add(plugin.getMessages().line("gui.generator.max-prestige"));
            } else {
                lore.add(plugin.getMessages().line("gui.generator.next",
                        Map.of("%prestige%", next.displayName())));
                lore.add(plugin.getMessages().translate(costLine(next)));
                lore.add("");
                // This only picks the hint line. The purchase itself can still come back as
                // CANNOT_AFFORD.
                lore.add(plugin.getMessages().line(service.canAfford(viewer, next.cost())
                        ? "gui.generator.click-prestige" : "gui.cannot-afford"));
            }
            meta.setLore(lore);
            built.setItemMeta(meta);
        }
        ItemBuilder.place(inventory, item.slot(), built);
    }

    /**
     * Money is listed first and only if above zero, then each item cost as "amount" + "x " + name,
     * joined by "&7, &f". If neither exists the free text is used. For example, 16 IRON_INGOT with
     * no money gives "16x Iron ingot". The result replaces %cost% in "gui.cost".
     */
    private String costLine(GeneratorPrestige next) {
        StringBuilder cost = new StringBuilder();
        boolean any = false;
        if (next.cost().money() > 0) {
            cost.append(plugin.getEconomyService().format(next.cost().money()));
            any = true;
        }
        for (CostRequirement.ItemCost item : next.cost().items()) {
            if (any) {
                cost.append("&7, &f");
            }
            // A configured custom name takes priority over the name built from the material.
            String displayName = item.customName() != null
                    ? item.customName() : prettyName(item.material());
            cost.append(item.amount()).append("x ").append(displayName);
            any = true;
        }
        if (!any) {
            cost.append(plugin.getMessages().raw("gui.free"));
        }
        return plugin.getMessages().raw("gui.cost").replace("%cost%", cost.toString());
    }

    private String prettyName(Material material) {
        // Keeps the first letter of the enum name, lowercases the rest and turns underscores into
        // spaces, so IRON_INGOT becomes "Iron ingot".
        return material.name().charAt(0) + material.name().substring(1).toLowerCase().replace('_', ' ');
    }

    /**
     * Translates the name and each lore line through the messages translator. If the item has no
     * meta, the bare item is returned.
     */
    private ItemStack simpleItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getMessages().translate(name));
            List<String> translated = new ArrayList<>();
            for (String line : lore) {
                translated.add(plugin.getMessages().translate(line));
            }
            meta.setLore(translated);
            item.setItemMeta(meta);
        }
        return item;
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        MenuSlotItem upgradeItem = definition().item("prestige");

        // Back is checked first, so it wins if it shares a slot with the prestige button.
        if (isCommonSlot(plugin.getConfigManager().getCommonItem("back"), slot)) {
            new IslandControlPanelMenu(plugin, island, viewer).open(plugin.getMenuManager());
            return;
        }
        // Without a configured "prestige" item, every other click is ignored.
        if (upgradeItem == null
                || ItemBuilder.safeSlot(upgradeItem.slot(), getSize()) != slot) {
            return;
        }
        // Permission is only checked once the click is known to be on the prestige button, so
        // other clicks send no denial message.
        if (!hasPermission()) {
            plugin.getMessages().send(viewer, "general.no-permission");
            return;
        }

        GeneratorService.PurchaseResult result = plugin.getGeneratorService()
                .purchaseNextPrestige(island, viewer);
        switch (result) {
            case SUCCESS -> viewer.sendMessage(plugin.getMessages().line("generator.prestige-up"));
            case ALREADY_MAX_LEVEL -> viewer.sendMessage(plugin.getMessages().line("generator.max-prestige"));
            case CANNOT_AFFORD -> viewer.sendMessage(plugin.getMessages().line("general.cannot-afford"));
            case PAYMENT_FAILED -> viewer.sendMessage(plugin.getMessages().line("economy.payment-failed"));
            case DISABLED -> viewer.sendMessage(plugin.getMessages().line("generator.disabled"));
            // Any other result sends nothing but still refreshes.
            default -> { }
        }
        // Refreshing after every outcome rebuilds the info and button lore from the island's state
        // after the purchase attempt.
        refresh();
    }

    /** Prestiging requires {@code MANAGE_UPGRADES}. */
    private boolean hasPermission() {
        // The owner skips the role lookup. A role id with no definition yields null and is
        // refused.
        if (island.isOwner(viewer.getUniqueId())) {
            return true;
        }
        RoleDefinition role = plugin.getConfigManager().getRole(island.getRoleId(viewer.getUniqueId()));
        return role != null && role.has(IslandPermission.MANAGE_UPGRADES);
    }
}
