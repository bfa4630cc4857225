/*
 * Island rules menu. It shows one toggle per IslandFlag that has a config entry, plus time and
 * weather cycle buttons, each with lore showing the current state. Clicking a flag toggles it
 * through the island rules service, and clicking time or weather sets the mode to its `next()`
 * value. Each change is followed by `refresh`. Back returns to island settings without a
 * permission check. Every other click needs the owner or MANAGE_SETTINGS. KEEP_INVENTORY is
 * neither shown nor clickable when "island.allow-keep-inventory-choice" is false; it defaults to
 * true.
 */
package net.lorletix.skyblock.gui.menus;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.MenuDefinition;
import net.lorletix.skyblock.config.MenuSlotItem;
import net.lorletix.skyblock.config.RoleDefinition;
import net.lorletix.skyblock.gui.ItemBuilder;
import net.lorletix.skyblock.gui.Menu;
import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandFlag;
import net.lorletix.skyblock.island.IslandPermission;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Insel-Regeln (Schalter und Mehrfachschalter). Ein Klick schaltet um,
 * danach baut sich die GUI neu auf.
 */
public class IslandRulesMenu extends Menu {

    private final ShadowSkyBlockPlugin plugin;
    private final Island island;

    public IslandRulesMenu(ShadowSkyBlockPlugin plugin, Island island, Player viewer) {
        super(viewer);
        this.plugin = plugin;
        this.island = island;
    }

    private MenuDefinition definition() {
        return plugin.getConfigManager().getMenu("island-rules");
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
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(), "island-rules");

        for (IslandFlag flag : IslandFlag.values()) {
            // The same condition is repeated in `onClick`. Both must change together, or a hidden
            // flag could still be toggled through its configured slot.
            if (flag == IslandFlag.KEEP_INVENTORY
                    && !plugin.getConfig().getBoolean("island.allow-keep-inventory-choice", true)) {
                continue;
            }
            // Each flag is looked up by its config key. Flags without an entry in this menu are
            // left out.
            MenuSlotItem item = definition().item(flag.configKey());
            if (item == null) {
                continue;
            }
            ItemBuilder.place(inventory, item.slot(), buildFlagItem(item, flag));
        }

        // The current mode's display key is resolved to a message line and appended after the
        // "current" label.
        placeCycleItem(inventory, "time", plugin.getMessages().line(island.getTimeMode().displayKey()));
        placeCycleItem(inventory, "weather", plugin.getMessages().line(island.getWeatherMode().displayKey()));

        placeCommonItem(inventory, plugin.getMessages(), plugin.getConfigManager().getCommonItem("back"));
    }

    /** Toggle item with its active state substituted in. */
    private ItemStack buildFlagItem(MenuSlotItem item, IslandFlag flag) {
        ItemStack stack = ItemBuilder.build(plugin.getMessages(), item.template());

        // `enabled` is the effective value from the rules service. `isDefault` is true when the
        // island has no explicit entry for the flag, which adds the server-default line.
        boolean enabled = plugin.getIslandRulesService().isEnabled(island, flag);
        boolean isDefault = !island.getExplicitFlags().containsKey(flag);

        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            // Copied into a new list because `getLore` can return null and the state lines are
            // appended below.
            List<String> lore = new ArrayList<>(meta.getLore() != null ? meta.getLore() : List.of());
            lore.add("");
            lore.add(plugin.getMessages().line(enabled ? "gui.rules.enabled" : "gui.rules.disabled"));
            if (isDefault) {
                lore.add(plugin.getMessages().line("gui.rules.server-default"));
            }
            lore.add("");
            lore.add(plugin.getMessages().line("gui.rules.click-toggle"));
            meta.setLore(lore);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /** Mehrfachschalter: Anzeige des aktuellen Wertes, Klick schaltet weiter. */
    private void placeCycleItem(Inventory inventory, String key, String currentLabel) {
        MenuSlotItem item = definition().item(key);
        if (item == null) {
            return;
        }
        ItemStack stack = ItemBuilder.build(plugin.getMessages(), item.template());
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            List<String> lore = new ArrayList<>(meta.getLore() != null ? meta.getLore() : List.of());
            lore.add("");
            // The label is appended directly to the "gui.rules.current" line without a separator.
            lore.add(plugin.getMessages().line("gui.rules.current") + currentLabel);
            lore.add("");
            lore.add(plugin.getMessages().line("gui.rules.click-cycle"));
            meta.setLore(lore);
            stack.setItemMeta(meta);
        }
        ItemBuilder.place(inventory, item.slot(), stack);
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();

        // Back is handled before the permission check, so any member can always leave the menu.
        if (isCommonSlot(plugin.getConfigManager().getCommonItem("back"), slot)) {
            new IslandSettingsMenu(plugin, island, viewer).open(plugin.getMenuManager());
            return;
        }

        // Any other click from a viewer who cannot manage, even on an empty frame slot, sends the
        // no-permission message.
        if (!canManage()) {
            plugin.getMessages().send(viewer, "general.no-permission");
            return;
        }

        // Boolesche Regeln: ein Klick schaltet um und baut die GUI neu auf
        for (IslandFlag flag : IslandFlag.values()) {
            // Must stay the same as the filter in `build`.
            if (flag == IslandFlag.KEEP_INVENTORY
                    && !plugin.getConfig().getBoolean("island.allow-keep-inventory-choice", true)) {
                continue;
            }
            if (isSlot(flag.configKey(), slot)) {
                plugin.getIslandRulesService().toggle(island, flag);
                refresh();
                // Returning after the first matching flag means a flag slot shared with time or
                // weather never cycles them.
                return;
            }
        }

        if (isSlot("time", slot)) {
            // The new mode is the current mode's `next()`, applied through the rules service
            // before the rebuild.
            plugin.getIslandRulesService().setTimeMode(island, island.getTimeMode().next());
            refresh();
        } else if (isSlot("weather", slot)) {
            plugin.getIslandRulesService().setWeatherMode(island, island.getWeatherMode().next());
            refresh();
        }
    }

    private boolean isSlot(String key, int slot) {
        MenuSlotItem item = definition().item(key);
        // The definition is re-read and the configured slot normalised with `safeSlot` against the
        // current size before comparing.
        return item != null && ItemBuilder.safeSlot(item.slot(), getSize()) == slot;
    }

    private boolean canManage() {
        // The owner skips the role lookup. An unknown role id yields null and is refused.
        if (island.isOwner(viewer.getUniqueId())) {
            return true;
        }
        RoleDefinition role =
                plugin.getConfigManager().getRole(island.getRoleId(viewer.getUniqueId()));
        return role != null && role.has(IslandPermission.MANAGE_SETTINGS);
    }
}
