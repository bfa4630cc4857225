/*
 * Builds and handles the island settings menu, whose layout comes from the "island-settings" menu
 * definition. build draws the frame, then places the scoreboard and visits toggles with an
 * appended on/off status line, the rules and delete items, and the shared back button. onClick
 * works out which item was hit by comparing the raw slot with each key's configured slot in the
 * same definition. The two toggles change state and call refresh to redraw. Rules and back open
 * other menus, and delete closes the inventory and asks for confirmation in chat.
 */
package net.lorletix.skyblock.gui.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.MenuDefinition;
import net.lorletix.skyblock.config.MenuSlotItem;
import net.lorletix.skyblock.gui.ItemBuilder;
import net.lorletix.skyblock.gui.Menu;
import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.scoreboard.ScoreboardService;
import net.lorletix.skyblock.util.ChatConfirm;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Salos nustatymų meniu: švieslentė, lankymai, taisyklės ir salos trynimas. */
public class IslandSettingsMenu extends Menu {

    private final ShadowSkyBlockPlugin plugin;
    /**
     * The island whose visit flag is toggled and saved; its owner check gates the visits and
     * delete actions.
     */
    private final Island island;

    public IslandSettingsMenu(ShadowSkyBlockPlugin plugin, Island island, Player viewer) {
        super(viewer);
        this.plugin = plugin;
        this.island = island;
    }

    /**
     * Looked up on every call rather than stored in a field, so title, size, layout and click
     * matching all read the definition for the same key.
     */
    private MenuDefinition def() {
        return plugin.getConfigManager().getMenu("island-settings");
    }

    @Override public String getTitle() { return plugin.getMessages().translate(def().title()); }
    @Override public int getSize() { return def().size(); }

    @Override
    public void build(Inventory inv) {
        MenuDefinition d = def();
        // The frame is drawn first, and the items below are then placed over it.
        MenuFrame.draw(inv, plugin.getMessages(), plugin.getConfigManager(), "island-settings");
        placeScoreboardItem(inv, d);
        placeVisitsItem(inv, d);
        placeItem(inv, d, "rules");
        placeItem(inv, d, "delete");
        placeBackButton(inv);
    }

    private void placeItem(Inventory inv, MenuDefinition d, String key) {
        MenuSlotItem item = d.item(key);
        // A key missing from the definition simply leaves its item out, and isSlot then never
        // matches it, so there is nothing to click.
        if (item == null) return;
        ItemBuilder.place(inv, item.slot(), ItemBuilder.build(plugin.getMessages(), item.template()));
    }

    /**
     * Grįžimo mygtukas, atidaro salos valdymo skydelį.
     */
    private void placeBackButton(Inventory inv) {
        placeCommonItem(inv, plugin.getMessages(), plugin.getConfigManager().getCommonItem("back"));
    }

    private void placeScoreboardItem(Inventory inv, MenuDefinition d) {
        MenuSlotItem item = d.item("scoreboard");
        if (item == null) return;
        // Shows enabled only when the service is active and the viewer's visibility flag is set;
        // an inactive service always shows disabled.
        boolean on = plugin.getScoreboardService().isActive()
                && plugin.getScoreboardService().isVisible(viewer.getUniqueId());
        ItemBuilder.place(inv, item.slot(), withStatusLore(item, on));
    }

    private void placeVisitsItem(Inventory inv, MenuDefinition d) {
        MenuSlotItem item = d.item("visits");
        if (item == null) return;
        ItemStack stack = withStatusLore(item, island.isVisitsAllowed());
        // Papildoma warp taško lore eilutė — po bazinių.
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            // getLore may return null, so the lore is copied into a mutable list before the warp
            // line is appended after the status lines.
            List<String> lore = new ArrayList<>(meta.getLore() != null ? meta.getLore() : List.of());
            // The warp line depends only on whether the island has a warp: a null warp gives the
            // lore-unset text.
            lore.add(plugin.getMessages().line(island.getWarp() != null
                    ? "warp.lore-set" : "warp.lore-unset"));
            meta.setLore(lore);
            stack.setItemMeta(meta);
        }
        ItemBuilder.place(inv, item.slot(), stack);
    }

    /** Prideda tuščią ir ĮJUNGTA/IŠJUNGTA eilutes prie šablono lore. */
    private ItemStack withStatusLore(MenuSlotItem item, boolean enabled) {
        // The stack is built fresh from the template on each call, so repeated refreshes never
        // pile up extra status lines.
        ItemStack stack = ItemBuilder.build(plugin.getMessages(), item.template());
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            List<String> lore = new ArrayList<>(meta.getLore() != null ? meta.getLore() : List.of());
            // A blank separator, then the status line: a template with two lore lines ends up with
            // four.
            lore.add("");
            lore.add(plugin.getMessages().line(enabled ? "gui.settings.enabled" : "gui.settings.disabled"));
            meta.setLore(lore);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        MenuDefinition d = def();
        // Raw slots number the top inventory from 0, which makes them comparable with configured
        // menu slots.
        int slot = event.getRawSlot();
        if (isSlot(d, "scoreboard", slot)) {
            handleToggleScoreboard();
        } else if (isSlot(d, "visits", slot)) {
            handleToggleVisits();
        } else if (isSlot(d, "rules", slot)) {
            new IslandRulesMenu(plugin, island, viewer).open(plugin.getMenuManager());
        } else if (isSlot(d, "delete", slot)) {
            handleDelete();
        } else if (isBackSlot(slot)) {
            new IslandControlPanelMenu(plugin, island, viewer).open(plugin.getMenuManager());
        }
    }

    private void handleToggleScoreboard() {
        ScoreboardService scoreboard = plugin.getScoreboardService();
        // When the service is inactive, the viewer only gets a message with the reason, and
        // nothing is toggled or saved.
        if (!scoreboard.isActive()) {
            viewer.sendMessage(plugin.getMessages().line("scoreboard.inactive",
                    Map.of("%reason%", scoreboard.inactiveReason())));
            return;
        }
        // The new state is the inverse of the current visibility: a visible board is hidden, and
        // false is saved.
        boolean nowOn = !plugin.getScoreboardService().isVisible(viewer.getUniqueId());
        if (nowOn) plugin.getScoreboardService().show(viewer);
        else        plugin.getScoreboardService().hide(viewer);
        // The in-game show or hide has already been applied; only the stored preference goes
        // through the database writer, with nowOn captured for the lambda.
        plugin.getDatabaseWriter().submit(() ->
                plugin.getPlayerRepository().saveScoreboardEnabled(viewer.getUniqueId(), nowOn));
        // Redraws the menu so the status line matches the new state.
        refresh();
    }

    private void handleToggleVisits() {
        // Only the owner may change visits; anyone else gets the not-owner message and the flag
        // stays unchanged.
        if (!island.isOwner(viewer.getUniqueId())) {
            plugin.getMessages().send(viewer, "island.not-owner");
            return;
        }
        island.setVisitsAllowed(!island.isVisitsAllowed());
        plugin.getIslandManager().save(island);
        refresh();
    }

    private void handleDelete() {
        if (!island.isOwner(viewer.getUniqueId())) {
            plugin.getMessages().send(viewer, "island.not-owner");
            return;
        }
        // The inventory is closed so the chat prompt can be seen; the actual decision is left to
        // the "island delete confirm" and "delete cancel" commands passed below.
        viewer.closeInventory();
        ChatConfirm.ask(viewer,
                plugin.getMessages().get("island.delete-confirm"),
                ChatConfirm.command(plugin.getName(), "island", "delete confirm"),
                ChatConfirm.command(plugin.getName(), "island", "delete cancel"),
                plugin.getMessages().raw("island.delete-confirm-hover"),
                plugin.getMessages().raw("island.delete-cancel-hover"));
    }

    private boolean isSlot(MenuDefinition d, String key, int clicked) {
        MenuSlotItem item = d.item(key);
        // The configured slot is passed through safeSlot against the menu size before comparing; a
        // missing item never matches.
        return item != null && ItemBuilder.safeSlot(item.slot(), getSize()) == clicked;
    }

    private boolean isBackSlot(int clicked) {
        // The back position comes from the common items config rather than this menu's definition.
        return isCommonSlot(plugin.getConfigManager().getCommonItem("back"), clicked);
    }
}
