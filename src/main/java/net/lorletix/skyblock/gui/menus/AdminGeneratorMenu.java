/*
 * Renders a 36-slot admin panel for one cobblestone generator prestige, chosen by the index held
 * in level, and turns clicks on it into config changes. build reads the GeneratorConfig again on
 * every draw and lays out navigation, a weights summary, cost, name, the global toggle, the
 * fallback material and the insert and delete buttons at the slot constants. onClick matches the
 * raw slot against the same constants. Changes go through the plugin's AdminConfigWriter, either
 * directly or from an AdminPrompt callback, and the weights and cost sub-menus receive the current
 * level so they edit the same prestige. The static helpers at the end are also used by
 * AdminGeneratorWeightsMenu.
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
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Panel para editar los prestigios del generador de cobblestone.
 *
 * El admin navega los prestigios por nivel con las flechas (slot 0 = anterior,
 * slot 8 = siguiente) y el panel muestra los datos del nivel actual, con dos
 * sub-menus para tocar los pesos y el coste sin salir.
 */
public class AdminGeneratorMenu extends Menu {

    /**
     * Raw slot positions in the 36-slot inventory of four rows of nine; build places items at
     * these values and onClick compares event.getRawSlot() against them, so moving a button only
     * needs its constant changed.
     */
    private static final int SLOT_PREV = 0;
    private static final int SLOT_INFO = 4;
    private static final int SLOT_NEXT = 8;
    private static final int SLOT_OPEN_WEIGHTS = 11;
    private static final int SLOT_OPEN_COST_ITEMS = 15;
    private static final int SLOT_RENAME = 19;
    private static final int SLOT_COST_MONEY = 20;
    private static final int SLOT_TOGGLE_ENABLED = 23;
    private static final int SLOT_FALLBACK = 24;
    private static final int SLOT_INSERT_AFTER = 28;
    private static final int SLOT_DELETE = 30;

    private final ShadowSkyBlockPlugin plugin;
    /**
     * Index passed to cfg.prestige; it is not final because the arrows, insert and delete move it,
     * and build clamps it into range.
     */
    private int level;

    public AdminGeneratorMenu(ShadowSkyBlockPlugin plugin, Player viewer, int level) {
        super(viewer);
        this.plugin = plugin;
        this.level = level;
    }

    @Override
    public String getTitle() {
        return plugin.getMessages().line("admin.generator.title");
    }

    @Override
    public int getSize() {
        return 36;
    }

    /**
     * Looked up on every call rather than stored, so build and onClick each use whatever config
     * the manager holds at that moment.
     */
    private GeneratorConfig config() {
        return plugin.getConfigManager().getGeneratorConfig();
    }

    @Override
    public void build(Inventory inventory) {
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(), "admin");

        GeneratorConfig cfg = config();
        // With no config or an empty prestige list, only a barrier at slot 13 and the back button
        // are drawn, and onClick returns early in the same case, so every other slot does nothing.
        if (cfg == null || cfg.prestiges().isEmpty()) {
            inventory.setItem(13, simple(plugin, Material.BARRIER,
                plugin.getMessages().line("admin.generator.no-prestiges"), List.of()));
            back(inventory);
            return;
        }

        // Clamp por si el nivel quedo fuera de rango.
        this.level = Math.max(0, Math.min(level, cfg.maxLevel()));
        // Example: with level 7 and maxLevel 5, the clamp above stores 5 back into the field, so
        // later clicks and prompts also use 5.
        GeneratorPrestige prestige = cfg.prestige(level);
        Messages messages = plugin.getMessages();

        // Navegacion entre prestigios.
        inventory.setItem(SLOT_PREV, simple(plugin, Material.ARROW,
            messages.line("admin.generator.prestige-prev"), List.of()));
        inventory.setItem(SLOT_NEXT, simple(plugin, Material.ARROW,
            messages.line("admin.generator.prestige-next"), List.of()));

        inventory.setItem(SLOT_INFO, simple(plugin, Material.BOOK,
            messages.line("admin.generator.info-name",
                Map.of("%level%", String.valueOf(level), "%max%", String.valueOf(cfg.maxLevel()))),
            messages.getList("admin.generator.info-lore", Map.of("%name%", prestige.displayName()))));

        // Resumen de pesos + boton a la lista editable.
        double total = prestige.totalWeight();
        List<String> weightsPreview = new ArrayList<>();
        weightsPreview.add(messages.line("admin.generator.weights-intro"));
        weightsPreview.add("");
        // shown is tested before it is incremented, so only four entries get a line and the fifth
        // iteration adds the "more" line with size minus 4 and stops; six materials give four
        // lines and a count of 2, exactly four give no "more" line.
        int shown = 0;
        for (Map.Entry<Material, Double> entry : prestige.weights().entrySet()) {
            if (shown++ >= 4) {
                weightsPreview.add(messages.line("admin.generator.weights-more",
                    Map.of("%count%", String.valueOf(prestige.weights().size() - 4))));
                break;
            }
            // Percentage of the total weight, or 0 when the total is not positive so there is no
            // division by zero; weights 3 and 1 give a total of 4, so 75 and 25.
            double pct = total > 0 ? entry.getValue() / total * 100D : 0D;
            weightsPreview.add(messages.line("admin.generator.weights-line",
                Map.of("%material%", pretty(entry.getKey()), "%percent%", fmt(pct))));
        }
        weightsPreview.add("");
        weightsPreview.add(messages.line("admin.generator.weights-footer"));
        inventory.setItem(SLOT_OPEN_WEIGHTS, glowing(simple(plugin, Material.HOPPER,
            messages.line("admin.generator.weights-name"), weightsPreview)));

        List<String> costPreview = new ArrayList<>();
        costPreview.add(messages.line("admin.generator.cost-lore",
            Map.of("%count%", String.valueOf(prestige.cost().items().size()))));
        costPreview.add("");
        costPreview.add(messages.line("admin.generator.cost-footer"));
        inventory.setItem(SLOT_OPEN_COST_ITEMS, glowing(simple(plugin, Material.CHEST,
            messages.line("admin.generator.cost-name"), costPreview)));

        // Ajustes del prestigio: nombre y coste monetario.
        inventory.setItem(SLOT_RENAME, simple(plugin, Material.NAME_TAG,
            messages.line("admin.generator.rename-name"),
            messages.getList("admin.generator.rename-lore", Map.of("%name%", prestige.displayName()))));
        inventory.setItem(SLOT_COST_MONEY, simple(plugin, Material.GOLD_INGOT,
            messages.line("admin.generator.cost-money-name"),
            messages.getList("admin.generator.cost-money-lore", Map.of("%value%", fmt(prestige.cost().money())))));

        // Global del generador: toggle y material por defecto.
        inventory.setItem(SLOT_TOGGLE_ENABLED, simple(plugin,
            cfg.enabled() ? Material.LIME_DYE : Material.GRAY_DYE,
            messages.line(cfg.enabled() ? "admin.generator.enabled-on" : "admin.generator.enabled-off"),
            messages.getList(cfg.enabled() ? "admin.generator.enabled-lore-on" : "admin.generator.enabled-lore-off")));
        inventory.setItem(SLOT_FALLBACK, simple(plugin, Material.COBBLESTONE,
            messages.line("admin.generator.fallback-name"),
            messages.getList("admin.generator.fallback-lore", Map.of("%value%", String.valueOf(cfg.fallbackMaterial())))));

        // Reorganizacion de prestigios.
        inventory.setItem(SLOT_INSERT_AFTER, simple(plugin, Material.EMERALD,
            messages.line("admin.generator.insert-name"), messages.getList("admin.generator.insert-lore")));
        inventory.setItem(SLOT_DELETE, simple(plugin, Material.BARRIER,
            messages.line("admin.generator.delete-name"),
            List.of(messages.line(cfg.prestiges().size() <= 1
                ? "admin.generator.delete-lore-last" : "admin.generator.delete-lore-ok"))));

        back(inventory);
    }

    private void back(Inventory inventory) {
        placeCommonItem(inventory, plugin.getMessages(), plugin.getConfigManager().getCommonItem("back"));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        // Back is checked first, before the config test, so it still works when no prestiges
        // exist.
        if (isCommonSlot(plugin.getConfigManager().getCommonItem("back"), slot)) {
            new AdminPanelMenu(plugin, viewer).open(plugin.getMenuManager());
            return;
        }
        GeneratorConfig cfg = config();
        if (cfg == null || cfg.prestiges().isEmpty()) {
            return;
        }
        if (slot == SLOT_PREV) {
            // The arrows stop at 0 and at maxLevel; a click past either end changes nothing and
            // skips the refresh.
            if (level > 0) {
                level--;
                refresh();
            }
            return;
        }
        if (slot == SLOT_NEXT) {
            if (level < cfg.maxLevel()) {
                level++;
                refresh();
            }
            return;
        }
        if (slot == SLOT_OPEN_WEIGHTS) {
            new AdminGeneratorWeightsMenu(plugin, viewer, level).open(plugin.getMenuManager());
            return;
        }
        if (slot == SLOT_OPEN_COST_ITEMS) {
            new AdminGeneratorCostMenu(plugin, viewer, level).open(plugin.getMenuManager());
            return;
        }
        if (slot == SLOT_TOGGLE_ENABLED) {
            // Writes the inverse of the enabled value read at click time.
            plugin.getAdminConfigWriter().setGeneratorEnabled(!cfg.enabled());
            refresh();
            return;
        }
        if (slot == SLOT_FALLBACK) {
            AdminPrompt.text(plugin, viewer,
                plugin.getMessages().raw("admin.generator.prompt-fallback"),
                input -> {
                    // The input is upper-cased before matching, so "stone" is looked up as
                    // "STONE"; an unknown name only sends the error with the raw input and writes
                    // nothing.
                    Material material = Material.matchMaterial(input.toUpperCase());
                    if (material == null) {
                        viewer.sendMessage(plugin.getMessages().line("admin.prompt.error-unknown-material",
                            Map.of("%value%", input)));
                        return;
                    }
                    plugin.getAdminConfigWriter().setGeneratorFallback(material);
                },
                this::reopen);
            return;
        }
        if (slot == SLOT_RENAME) {
            // The lambda reads the level field when it runs, not a copy taken at click time.
            AdminPrompt.text(plugin, viewer,
                plugin.getMessages().raw("admin.generator.prompt-rename"),
                input -> plugin.getAdminConfigWriter().setPrestigeName(level, input),
                this::reopen);
            return;
        }
        if (slot == SLOT_COST_MONEY) {
            AdminPrompt.number(plugin, viewer,
                plugin.getMessages().raw("admin.generator.prompt-cost-money"),
                value -> plugin.getAdminConfigWriter().setPrestigeCostMoney(level, value),
                this::reopen);
            return;
        }
        if (slot == SLOT_INSERT_AFTER) {
            plugin.getAdminConfigWriter().insertPrestigeAfter(level);
            // Tras insertar saltamos al nuevo prestigio (indice nivel+1).
            level++;
            refresh();
            return;
        }
        if (slot == SLOT_DELETE) {
            // The delete is refused while one or fewer prestiges remain, so this button never
            // empties the list.
            if (cfg.prestiges().size() <= 1) {
                return;
            }
            // Example: deleting at level 3 moves the panel to level 2, while deleting at level 0
            // leaves it at 0.
            plugin.getAdminConfigWriter().deletePrestige(level);
            // Retrocedemos un nivel para no quedar fuera de rango.
            level = Math.max(0, level - 1);
            refresh();
        }
    }

    /**
     * A fresh instance carrying the current level is handed to every prompt as its last callback,
     * so the admin comes back to the same prestige.
     */
    private void reopen() {
        new AdminGeneratorMenu(plugin, viewer, level).open(plugin.getMenuManager());
    }

    // ---- utilidades compartidas con los sub-menus ----

    static String pretty(Material material) {
        // The first letter of the enum name is kept as it is, and the rest is lowercased with
        // spaces for underscores, so DIAMOND_ORE becomes "Diamond ore".
        return material.name().charAt(0) + material.name().substring(1).toLowerCase().replace('_', ' ');
    }

    static String fmt(double value) {
        // Whole numbers print without decimals and others with two, through String.format in the
        // default locale; 75.0 gives "75" and 33.3333 gives "33.33".
        return value == Math.floor(value) ? String.valueOf((long) value) : String.format("%.2f", value);
    }

    static ItemStack simple(ShadowSkyBlockPlugin plugin, Material material, String translatedName,
                            List<String> translatedLore) {
        // Name and lore are set as given, with no colour translation; if the item has no meta, it
        // is returned without a name or lore.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Ya vienen traducidos desde el llamador.
            meta.setDisplayName(translatedName);
            meta.setLore(translatedLore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private static ItemStack glowing(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // A hidden enchantment gives the enchanted glint without an enchantment line; true
            // allows the level regardless of the enchantment's normal limits.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
        }
        return item;
    }
}
