package net.lorletix.skyblock.gui;

import java.util.HashMap;
import java.util.Map;

import net.lorletix.skyblock.Messages;
import net.lorletix.skyblock.config.ConfigManager;
import net.lorletix.skyblock.config.MenuDefinition;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Shared menu decoration.
 *
 * Inventories are drawn as a bordered frame (an outer ring of glass panes), and
 * the content area sits inside it. With a 6-row inventory the inner grid is
 * 4 rows × 7 columns = 28 content slots.
 *
 * The border colour is per-menu so the user can tell screens apart at a glance.
 */
public final class MenuFrame {

    /** Inner content slots per page in a 6-row paginated menu. */
    public static final int PAGE_SIZE = 28;

    /** Border and accent colours for one menu. */
    public record Theme(Material border, Material accent) {}

    // Built-in fallback themes by menu id.
    private static final Theme DEFAULT = new Theme(Material.GRAY_STAINED_GLASS_PANE, Material.BLACK_STAINED_GLASS_PANE);
    /**
     * The map is filled once in the static block below. Ids not listed fall back to DEFAULT.
     */
    private static final Map<String, Theme> PALETTE = new HashMap<>();

    static {
        PALETTE.put("island-panel", new Theme(Material.LIGHT_BLUE_STAINED_GLASS_PANE, Material.BLUE_STAINED_GLASS_PANE));
        PALETTE.put("island-settings", new Theme(Material.LIGHT_GRAY_STAINED_GLASS_PANE, Material.GRAY_STAINED_GLASS_PANE));
        PALETTE.put("island-rules", new Theme(Material.ORANGE_STAINED_GLASS_PANE, Material.RED_STAINED_GLASS_PANE));
        PALETTE.put("bank", new Theme(Material.YELLOW_STAINED_GLASS_PANE, Material.ORANGE_STAINED_GLASS_PANE));
        PALETTE.put("bank-history", new Theme(Material.YELLOW_STAINED_GLASS_PANE, Material.ORANGE_STAINED_GLASS_PANE));
        PALETTE.put("generator", new Theme(Material.LIGHT_GRAY_STAINED_GLASS_PANE, Material.BLACK_STAINED_GLASS_PANE));
        PALETTE.put("member-list", new Theme(Material.LIME_STAINED_GLASS_PANE, Material.GREEN_STAINED_GLASS_PANE));
        PALETTE.put("role-edit", new Theme(Material.LIME_STAINED_GLASS_PANE, Material.GREEN_STAINED_GLASS_PANE));
        PALETTE.put("upgrades", new Theme(Material.ORANGE_STAINED_GLASS_PANE, Material.YELLOW_STAINED_GLASS_PANE));
        PALETTE.put("player-upgrades", new Theme(Material.MAGENTA_STAINED_GLASS_PANE, Material.PURPLE_STAINED_GLASS_PANE));
        PALETTE.put("missions", new Theme(Material.PURPLE_STAINED_GLASS_PANE, Material.MAGENTA_STAINED_GLASS_PANE));
        PALETTE.put("missions-list", new Theme(Material.PURPLE_STAINED_GLASS_PANE, Material.MAGENTA_STAINED_GLASS_PANE));
        PALETTE.put("schematic-picker", new Theme(Material.CYAN_STAINED_GLASS_PANE, Material.LIGHT_BLUE_STAINED_GLASS_PANE));
        PALETTE.put("leaderboard", new Theme(Material.GREEN_STAINED_GLASS_PANE, Material.LIME_STAINED_GLASS_PANE));
        PALETTE.put("admin", new Theme(Material.RED_STAINED_GLASS_PANE, Material.BLACK_STAINED_GLASS_PANE));
    }

    private MenuFrame() {
    }

    /**
     * The theme for {@code menuId}: the {@code frame:}/{@code accent:} keys in
     * menus.yml win over the built-in {@link #PALETTE}, which wins over the default.
     */
    public static Theme theme(ConfigManager config, String menuId) {
        Theme palette = PALETTE.getOrDefault(menuId, DEFAULT);
        // A null config is treated as having no overrides.
        MenuDefinition def = config == null ? null : config.getMenu(menuId);
        if (def == null) return palette;
        // frame and accent override the palette independently, so a menu may set only one of them.
        Material border = def.frame() != null ? def.frame() : palette.border();
        Material accent = def.accent() != null ? def.accent() : palette.accent();
        return new Theme(border, accent);
    }

    /** Draws the frame around a menu's configured theme (palette fallback, so it is always safe to call). */
    public static void draw(Inventory inv, Messages messages, ConfigManager config, String menuId) {
        draw(inv, messages, theme(config, menuId));
    }

    /**
     * Draws the frame: a one-pane outer ring in {@code theme.border}, with the
     * corners and the centre pane of the top and bottom rows in
     * {@code theme.accent} so the frame isn't a uniform block. Call this BEFORE
     * drawing content so it never clobbers an item; it only writes to slots
     * that are still empty.
     */
    public static void draw(Inventory inv, Messages messages, Theme theme) {
        int size = inv.getSize();
        // For example, 54 slots give 6 rows. A 9-slot inventory has one row that is both top and
        // bottom, so the whole row is frame.
        int rows = size / 9;
        ItemStack border = pane(theme.border(), messages);
        ItemStack accent = pane(theme.accent(), messages);
        for (int slot = 0; slot < size; slot++) {
            int row = slot / 9;
            int col = slot % 9;
            boolean edgeRow = row == 0 || row == rows - 1;
            boolean ring = edgeRow || col == 0 || col == 8;
            if (!ring) continue;
            if (inv.getItem(slot) != null) continue; // never clobber content
            // Accent at a few focal points breaks up the solid block.
            boolean accentSlot = edgeRow && (col == 0 || col == 4 || col == 8); // corners and centres
            inv.setItem(slot, accentSlot ? accent : border);
        }
    }

    private static ItemStack pane(Material material, Messages messages) {
        // A null material still gives a gray pane.
        ItemStack item = new ItemStack(material == null ? Material.GRAY_STAINED_GLASS_PANE : material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The translated single space is used as the display name, so the pane shows no item
            // name.
            meta.setDisplayName(messages.translate(" "));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Raw slot of the {@code ordinal}-th inner content position, advancing
     * left-to-right and wrapping to the next row at the right wall.
     */
    public static int inner(int size, int ordinal) {
        // For example, ordinal 8 gives row 2, column 2, which is slot 20. Callers must keep
        // ordinal below capacity(size), or the slot falls into the bottom border or past the end.
        int row = 1 + ordinal / 7;
        int col = 1 + ordinal % 7;
        return row * 9 + col;
    }

    /** Capacity of the inner content area on a paginated menu of the given size. */
    public static int capacity(int size) {
        int rows = size / 9;
        // For example, 54 slots give 4 × 7 = 28, which equals PAGE_SIZE. Sizes of 18 or less give
        // 0.
        return Math.max(0, (rows - 2) * 7);
    }

    /** Maps a raw slot to its ordinal in the inner grid, or {@code -1} if it is in the border. */
    public static int indexOf(int slot, int size) {
        if (slot < 0 || slot >= size) return -1;
        int rows = size / 9;
        int row = slot / 9;
        int col = slot % 9;
        // This is the inverse of inner: slot 20 maps back to ordinal 8.
        if (row == 0 || row == rows - 1 || col == 0 || col == 8) return -1;
        return (row - 1) * 7 + (col - 1);
    }
}
