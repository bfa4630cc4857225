/*
 * Lists the material weights of one generator prestige in a 45-slot admin inventory and edits them
 * on click. The prestige index is fixed at construction, and build and onClick both read the
 * prestige again from the config manager. build places one item per material in slots 9 to 34 in
 * the map's iteration order, and onClick turns a slot back into a material by its position in the
 * key set. Writes go through AdminConfigWriter, either directly on shift-click or from AdminPrompt
 * callbacks, and reopen and the back button return to this menu or to AdminGeneratorMenu at the
 * same level.
 */
package net.lorletix.skyblock.gui.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lorletix.skyblock.Messages;
import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.GeneratorConfig;
import net.lorletix.skyblock.config.GeneratorPrestige;
import net.lorletix.skyblock.gui.Menu;
import net.lorletix.skyblock.gui.MenuFrame;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Sub-menu de pesos de un prestigio del generador.
 *
 * Cada slot de material renderiza con su peso y porcentaje. Shift-click
 * elimina el material directamente; cualquier otro click abre un prompt con
 * el nuevo peso. El ultimo slot tiene el boton para anadir uno nuevo via
 * prompt de material y peso.
 */
public class AdminGeneratorWeightsMenu extends Menu {

    private static final int SLOT_INFO = 4;
    /**
     * Slots 9 to 34 hold at most 26 materials; any beyond that are not drawn and cannot be clicked
     * here.
     */
    private static final int WEIGHTS_START = 9;
    private static final int WEIGHTS_END = 34;
    private static final int SLOT_ADD = 35;

    private final ShadowSkyBlockPlugin plugin;
    private final int level;

    public AdminGeneratorWeightsMenu(ShadowSkyBlockPlugin plugin, Player viewer, int level) {
        super(viewer);
        this.plugin = plugin;
        this.level = level;
    }

    @Override
    public String getTitle() {
        return plugin.getMessages().line("admin.generator-weights.title", Map.of("%level%", String.valueOf(level)));
    }

    @Override
    public int getSize() {
        return 45;
    }

    /**
     * Returns null when no generator config is loaded; build then draws only the frame and the
     * back button, and onClick ignores every slot except back.
     */
    private GeneratorPrestige prestige() {
        GeneratorConfig cfg = plugin.getConfigManager().getGeneratorConfig();
        return cfg != null ? cfg.prestige(level) : null;
    }

    @Override
    public void build(Inventory inventory) {
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(), "admin");
        GeneratorPrestige prestige = prestige();
        if (prestige == null) {
            back(inventory);
            return;
        }

        Messages messages = plugin.getMessages();
        inventory.setItem(SLOT_INFO, AdminGeneratorMenu.simple(plugin, Material.HOPPER,
            messages.line("admin.generator-weights.info-name", Map.of("%level%", String.valueOf(level))),
            messages.getList("admin.generator-weights.info-lore", Map.of("%name%", prestige.displayName()))));

        double total = prestige.totalWeight();
        int slot = WEIGHTS_START;
        for (Map.Entry<Material, Double> entry : prestige.weights().entrySet()) {
            if (slot > WEIGHTS_END) {
                break;
            }
            // Same percentage rule as the main panel; a weight of 1 out of a total of 3 gives
            // 33.33.
            double pct = total > 0 ? entry.getValue() / total * 100D : 0D;
            List<String> lore = messages.getList("admin.generator-weights.weight-lore",
                Map.of("%weight%", AdminGeneratorMenu.fmt(entry.getValue()),
                    "%percent%", AdminGeneratorMenu.fmt(pct)));
            // The name is built here rather than taken from messages, with "&f" ahead of the
            // formatted material, and translated here as simple expects.
            inventory.setItem(slot++, AdminGeneratorMenu.simple(plugin, entry.getKey(),
                messages.translate("&f" + AdminGeneratorMenu.pretty(entry.getKey())), lore));
        }

        inventory.setItem(SLOT_ADD, AdminGeneratorMenu.simple(plugin, Material.LIME_DYE,
            messages.line("admin.generator-weights.add-name"), messages.getList("admin.generator-weights.add-lore")));

        back(inventory);
    }

    private void back(Inventory inventory) {
        placeCommonItem(inventory, plugin.getMessages(), plugin.getConfigManager().getCommonItem("back"));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();

        if (isCommonSlot(plugin.getConfigManager().getCommonItem("back"), slot)) {
            new AdminGeneratorMenu(plugin, viewer, level).open(plugin.getMenuManager());
            return;
        }

        GeneratorPrestige prestige = prestige();
        if (prestige == null) {
            return;
        }

        // Adding uses the same setPrestigeWeight call as editing, with the material and the weight
        // taken from a single prompt.
        if (slot == SLOT_ADD) {
            AdminPrompt.materialAmount(plugin, viewer,
                plugin.getMessages().raw("admin.generator-weights.prompt-add"),
                (material, weight) -> plugin.getAdminConfigWriter().setPrestigeWeight(level, material, weight),
                this::reopen);
            return;
        }

        if (slot >= WEIGHTS_START && slot <= WEIGHTS_END) {
            // The index only points at the right material while the keySet order matches the entry
            // order build used; slot 11 is index 2, the third material, and a slot past the last
            // material returns without action.
            int index = slot - WEIGHTS_START;
            List<Material> materials = new ArrayList<>(prestige.weights().keySet());
            if (index >= materials.size()) {
                return;
            }
            Material material = materials.get(index);
            // Shift-click removes the material at once, without a prompt; any other click asks for
            // a new weight for that material.
            if (event.getClick().isShiftClick()) {
                plugin.getAdminConfigWriter().removePrestigeWeight(level, material);
                refresh();
                return;
            }
            String question = plugin.getMessages().line("admin.generator-weights.prompt-edit",
                Map.of("%material%", AdminGeneratorMenu.pretty(material)));
            // material is a local captured now and level is final, so the answer is written for
            // the material that was clicked.
            AdminPrompt.number(plugin, viewer, question,
                value -> plugin.getAdminConfigWriter().setPrestigeWeight(level, material, value), this::reopen);
        }
    }

    private void reopen() {
        new AdminGeneratorWeightsMenu(plugin, viewer, level).open(plugin.getMenuManager());
    }
}
