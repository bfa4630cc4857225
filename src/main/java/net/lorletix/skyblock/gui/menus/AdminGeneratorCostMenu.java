/*
 * Admin screen for editing the item costs of one generator prestige level. Each build and each
 * click re-reads that prestige from the live generator config, so the screen always reflects the
 * latest writes. Edits go through the admin config writer. Shift-click removals refresh this
 * inventory in place. Add and amount edits go through a chat prompt, after which a fresh copy of
 * the menu is opened.
 */
package net.lorletix.skyblock.gui.menus;

import java.util.List;
import java.util.Map;

import net.lorletix.skyblock.Messages;
import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.CostRequirement;
import net.lorletix.skyblock.config.GeneratorConfig;
import net.lorletix.skyblock.config.GeneratorPrestige;
import net.lorletix.skyblock.gui.Menu;
import net.lorletix.skyblock.gui.MenuFrame;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Drill-down for one prestige's upgrade cost. Each slot from {@link #ITEMS_START}
 * to {@link #ITEMS_END} is one {@link CostRequirement.ItemCost}: click to edit the
 * amount (prompt), shift-click to remove. {@link #SLOT_ADD} adds a new stack.
 */
public class AdminGeneratorCostMenu extends Menu {

    private static final int SLOT_INFO = 4;
    /**
     * Slots 9 to 34 give 26 item positions, and any cost items beyond the 26th are neither shown
     * nor editable here.
     */
    private static final int ITEMS_START = 9;
    private static final int ITEMS_END = 34;
    /**
     * Slot 35 sits in the right border column, so the add button replaces that frame pane.
     */
    private static final int SLOT_ADD = 35;

    private final ShadowSkyBlockPlugin plugin;
    private final int level;

    public AdminGeneratorCostMenu(ShadowSkyBlockPlugin plugin, Player viewer, int level) {
        super(viewer);
        this.plugin = plugin;
        this.level = level;
    }

    @Override
    public String getTitle() {
        return plugin.getMessages().line("admin.generator-cost.title",
                Map.of("%level%", String.valueOf(level)));
    }

    @Override
    public int getSize() {
        return 45;
    }

    private GeneratorPrestige prestige() {
        GeneratorConfig cfg = plugin.getConfigManager().getGeneratorConfig();
        return cfg != null ? cfg.prestige(level) : null;
    }

    @Override
    public void build(Inventory inventory) {
        // The frame is drawn first because draw only fills empty slots. The content set afterwards
        // then replaces border panes in slots such as 9, 17 and 35.
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(), "admin");
        GeneratorPrestige prestige = prestige();
        // If this level no longer has a prestige, for example after the config changed, only the
        // frame and back button are shown.
        if (prestige == null) {
            back(inventory);
            return;
        }
        Messages messages = plugin.getMessages();
        Map<String, String> levelPh = Map.of("%level%", String.valueOf(level));
        inventory.setItem(SLOT_INFO, AdminGeneratorMenu.simple(plugin, Material.CHEST,
                messages.line("admin.generator-cost.info-name", levelPh),
                messages.getList("admin.generator-cost.info-lore", Map.of("%name%", prestige.displayName()))));

        int slot = ITEMS_START;
        for (CostRequirement.ItemCost ic : prestige.cost().items()) {
            if (slot > ITEMS_END) break;
            inventory.setItem(slot++, AdminGeneratorMenu.simple(plugin, ic.material(),
                    messages.translate("&f" + ic.amount() + "x " + AdminGeneratorMenu.pretty(ic.material())),
                    messages.getList("admin.generator-cost.item-lore")));
        }
        inventory.setItem(SLOT_ADD, AdminGeneratorMenu.simple(plugin, Material.LIME_DYE,
                messages.line("admin.generator-cost.add-name"),
                messages.getList("admin.generator-cost.add-lore")));
        back(inventory);
    }

    private void back(Inventory inventory) {
        placeCommonItem(inventory, plugin.getMessages(), plugin.getConfigManager().getCommonItem("back"));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        if (isCommonSlot(plugin.getConfigManager().getCommonItem("back"), slot)) {
            // Goes back to the generator menu, handing over the same level.
            new AdminGeneratorMenu(plugin, viewer, level).open(plugin.getMenuManager());
            return;
        }
        GeneratorPrestige prestige = prestige();
        // Without a prestige, every click apart from back is ignored.
        if (prestige == null) return;

        if (slot == SLOT_ADD) {
            AdminPrompt.materialAmount(plugin, viewer,
                    plugin.getMessages().raw("admin.generator-cost.prompt-add"),
                    (mat, amt) -> plugin.getAdminConfigWriter().addPrestigeCostItem(level, mat, (int) amt),
                    this::reopen);
            return;
        }
        if (slot < ITEMS_START || slot > ITEMS_END) return;
        // Slot positions map directly to list indexes: slot 12 is cost item 3.
        int idx = slot - ITEMS_START;
        List<CostRequirement.ItemCost> items = prestige.cost().items();
        // Clicks on empty item slots past the end of the list do nothing.
        if (idx >= items.size()) return;
        CostRequirement.ItemCost ic = items.get(idx);

        if (event.getClick().isShiftClick()) {
            // Removes by index and then rebuilds, so the items after it move one slot left.
            plugin.getAdminConfigWriter().removePrestigeCostItem(level, idx);
            refresh();
            return;
        }
        String question = plugin.getMessages().line("admin.generator-cost.prompt-edit",
                Map.of("%material%", AdminGeneratorMenu.pretty(ic.material())));
        // The index captured here is the one the prompt's answer is written to.
        AdminPrompt.number(plugin, viewer, question,
                amt -> plugin.getAdminConfigWriter().setPrestigeCostItemAmount(level, idx, (int) amt),
                this::reopen);
    }

    /**
     * Opens a new instance, which rebuilds from current config and is tracked again by the menu
     * manager.
     */
    private void reopen() {
        new AdminGeneratorCostMenu(plugin, viewer, level).open(plugin.getMenuManager());
    }
}
