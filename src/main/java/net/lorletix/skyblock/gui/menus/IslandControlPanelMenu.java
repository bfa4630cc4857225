/*
 * Island control panel. It draws the "island-panel" frame, places up to eight configured buttons,
 * and on a click opens the matching submenu for the same island and viewer through the menu
 * manager. Missions and leaderboard first pass through the license's `require` check with the
 * viewer and a feature key, and nothing opens when it returns false. The leaderboard always opens
 * on the LEVEL type.
 */
package net.lorletix.skyblock.gui.menus;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.MenuDefinition;
import net.lorletix.skyblock.config.MenuSlotItem;
import net.lorletix.skyblock.gui.ItemBuilder;
import net.lorletix.skyblock.gui.Menu;
import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.leaderboard.LeaderboardType;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Hauptmenü mit Zugriff auf die Teilmenüs.
 */
public class IslandControlPanelMenu extends Menu {

    private final ShadowSkyBlockPlugin plugin;
    private final Island island;

    public IslandControlPanelMenu(ShadowSkyBlockPlugin plugin, Island island, Player viewer) {
        super(viewer);
        this.plugin = plugin;
        this.island = island;
    }

    private MenuDefinition definition() {
        return plugin.getConfigManager().getMenu("island-panel");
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
        MenuDefinition def = definition();
        // The same "island-panel" key selects both the frame and the button definitions read by
        // `definition()`.
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(), "island-panel");

        placeItem(inventory, def, "members");
        placeItem(inventory, def, "upgrades");
        placeItem(inventory, def, "player-upgrades");
        placeItem(inventory, def, "missions");
        placeItem(inventory, def, "bank");
        placeItem(inventory, def, "generator");
        placeItem(inventory, def, "leaderboard");
        placeItem(inventory, def, "settings");
    }

    private void placeItem(Inventory inventory, MenuDefinition def, String key) {
        MenuSlotItem item = def.item(key);
        // A key missing from the config places nothing, and that slot keeps what the frame drew.
        if (item == null) {
            return;
        }
        ItemBuilder.place(inventory, item.slot(), ItemBuilder.build(plugin.getMessages(), item.template()));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        MenuDefinition def = definition();
        // Raw slots cover the whole view, so clicks in the player's own inventory match no
        // configured button.
        int slot = event.getRawSlot();

        // Keys are tested in this order, so if two buttons share a slot the earlier key decides
        // which menu opens.
        if (isSlot(def, "members", slot)) {
            new MemberListMenu(plugin, island, viewer).open(plugin.getMenuManager());
        } else if (isSlot(def, "upgrades", slot)) {
            new UpgradesMenu(plugin, island, viewer).open(plugin.getMenuManager());
        } else if (isSlot(def, "player-upgrades", slot)) {
            new PlayerUpgradesMenu(plugin, island, viewer).open(plugin.getMenuManager());
        } else if (isSlot(def, "missions", slot)) {
            // `require` is given the viewer and a message key; a false result opens nothing.
            if (plugin.getLicense().require(viewer, "license.feature.missions")) {
                new MissionsMenu(plugin, island, viewer).open(plugin.getMenuManager());
            }
        } else if (isSlot(def, "bank", slot)) {
            new BankMenu(plugin, island, viewer).open(plugin.getMenuManager());
        } else if (isSlot(def, "generator", slot)) {
            new GeneratorMenu(plugin, island, viewer).open(plugin.getMenuManager());
        } else if (isSlot(def, "leaderboard", slot)) {
            if (plugin.getLicense().require(viewer, "license.feature.leaderboards")) {
                // Always starts on the LEVEL leaderboard whatever was shown before.
                new LeaderboardMenu(plugin, island, viewer, LeaderboardType.LEVEL).open(plugin.getMenuManager());
            }
        } else if (isSlot(def, "settings", slot)) {
            new IslandSettingsMenu(plugin, island, viewer).open(plugin.getMenuManager());
        }
    }

    private boolean isSlot(MenuDefinition def, String key, int slot) {
        MenuSlotItem item = def.item(key);
        // The configured slot is normalised with `safeSlot` against the current size before it is
        // compared, as in the other menus.
        return item != null && ItemBuilder.safeSlot(item.slot(), getSize()) == slot;
    }
}
