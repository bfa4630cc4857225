/*
 * Lists every configured player perk on pages and turns clicks into purchases. build() copies the
 * perk definitions from the config into a field and places one card per perk on the current page;
 * onClick maps the clicked slot back into that list using the same page size. Left click buys for
 * the viewer, shift click for the island team, and right click closes the menu and starts a chat
 * prompt for a gift recipient. A purchase refreshes the menu, and each answer to the gift prompt
 * reopens a fresh one.
 */
package net.lorletix.skyblock.gui.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.CostRequirement;
import net.lorletix.skyblock.config.MenuDefinition;
import net.lorletix.skyblock.config.PlayerUpgradeDefinition;
import net.lorletix.skyblock.gui.ItemBuilder;
import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.gui.PaginatedMenu;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.perks.PlayerPerkService;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Lists the player perks, which can be bought for oneself, for the team, or gifted. */
public class PlayerUpgradesMenu extends PaginatedMenu {

    /**
     * Page size shared by build(), getTotalPages() and onClick(): the frame's inner capacity at the
     * configured size. All three must agree for a click to map to the right perk.
     */
    private int pageSize() {
        // The floor of 1 keeps the page count division and the index math from ever using a page
        // size of zero.
        return Math.max(1, MenuFrame.capacity(getSize()));
    }

    private final ShadowSkyBlockPlugin plugin;
    private final Island island;
    /**
     * Perks in the iteration order of the config's values at the last build; onClick indexes into
     * this list, not into the live config.
     */
    private List<PlayerUpgradeDefinition> perks = new ArrayList<>();

    public PlayerUpgradesMenu(ShadowSkyBlockPlugin plugin, Island island, Player viewer) {
        super(viewer);
        this.plugin = plugin;
        this.island = island;
    }

    private MenuDefinition definition() {
        return plugin.getConfigManager().getMenu("player-upgrades");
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
        int count = plugin.getConfigManager().getPlayerUpgrades().size();
        // With a page size of 28 and 30 perks this is ceil(30 / 28) = 2; with no perks it still
        // reports one page.
        return Math.max(1, (int) Math.ceil(count / (double) pageSize()));
    }

    @Override
    public void build(Inventory inventory) {
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(), "player-upgrades");
        perks = new ArrayList<>(plugin.getConfigManager().getPlayerUpgrades().values());

        int start = page * pageSize();
        int end = Math.min(start + pageSize(), perks.size());
        // Counts positions inside the page from 0, which inner() maps to inventory slots.
        int slot = 0;
        for (int i = start; i < end; i++) {
            inventory.setItem(MenuFrame.inner(getSize(), slot++), buildPerkItem(perks.get(i)));
        }

        placeNavItem(inventory, "prev-page", page > 0);
        placeNavItem(inventory, "next-page", page < getTotalPages() - 1);
        placeNavItem(inventory, "back", true);
    }

    private ItemStack buildPerkItem(PlayerUpgradeDefinition def) {
        ItemStack item = ItemBuilder.build(plugin.getMessages(), def.display());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        List<String> lore = new ArrayList<>(meta.getLore() != null ? meta.getLore() : List.of());
        lore.add("");
        lore.add(plugin.getMessages().line("gui.perks.cost-self", Map.of("%cost%", costLabel(def.costSelf()))));
        lore.add(plugin.getMessages().line("gui.perks.cost-team", Map.of("%cost%", costLabel(def.costTeam()))));
        lore.add("");
        lore.add(plugin.getMessages().line("gui.perks.click-self"));
        lore.add(plugin.getMessages().line("gui.perks.click-team"));
        lore.add(plugin.getMessages().line("gui.perks.click-gift"));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private String costLabel(CostRequirement cost) {
        // A free cost shows the localized free label instead of a formatted amount of 0.
        if (cost.isFree()) {
            return plugin.getMessages().raw("gui.free");
        }
        return plugin.getEconomyService().format(cost.money());
    }

    private void placeNavItem(Inventory inventory, String key, boolean visible) {
        if (!visible) {
            return;
        }
        placeCommonItem(inventory, plugin.getMessages(), plugin.getConfigManager().getCommonItem(key));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        // Navigation slots are checked before the perk lookup, so a nav item placed inside the
        // content area is never treated as a perk.
        if (isNavSlot(slot, "next-page")) {
            nextPage();
            return;
        }
        if (isNavSlot(slot, "prev-page")) {
            prevPage();
            return;
        }
        if (isNavSlot(slot, "back")) {
            new IslandControlPanelMenu(plugin, island, viewer).open(plugin.getMenuManager());
            return;
        }

        // indexOf gives the position inside the page, negative for slots outside the content area.
        // With a page size of 28, page 1 and position 3 address perk 31; positions past the end of
        // the list on the last page are ignored.
        int inner = MenuFrame.indexOf(slot, getSize());
        int index = page * pageSize() + inner;
        if (inner < 0 || index >= perks.size()) {
            return;
        }
        PlayerUpgradeDefinition def = perks.get(index);
        // Right click only opens the gift prompt; nothing is bought here.
        if (event.getClick() == ClickType.RIGHT) {
            startGiftFlow(def);
            return;
        }
        // Shift with either mouse button buys for the island team; every other click type buys for
        // the viewer alone.
        PlayerPerkService.PurchaseResult result = (event.getClick() == ClickType.SHIFT_LEFT
                || event.getClick() == ClickType.SHIFT_RIGHT)
                ? plugin.getPlayerPerkService().purchaseForTeam(viewer, island, def)
                : plugin.getPlayerPerkService().purchaseForSelf(viewer, def);
        // Results other than these three send no message.
        switch (result) {
            case SUCCESS -> viewer.sendMessage(plugin.getMessages().line("perks.activated"));
            case CANNOT_AFFORD -> viewer.sendMessage(plugin.getMessages().line("general.cannot-afford"));
            case PAYMENT_FAILED -> viewer.sendMessage(plugin.getMessages().line("economy.payment-failed"));
            default -> {
            }
        }
        // Rebuilds the menu so its contents follow the purchase.
        refresh();
    }

    private void startGiftFlow(PlayerUpgradeDefinition def) {
        // The inventory is closed so the player can type the recipient's name in chat; the answer
        // arrives in the callback below.
        viewer.closeInventory();
        viewer.sendMessage(plugin.getMessages().line("perks.gift-ask", Map.of(
                "%perk%", plugin.getMessages().translate(def.display().name()))));
        plugin.getChatInputPrompt().await(viewer, name -> {
            // Typing cancel in any letter case aborts and reopens the perk menu.
            if (name.equalsIgnoreCase("cancel")) {
                viewer.sendMessage(plugin.getMessages().line("perks.gift-cancelled"));
                new PlayerUpgradesMenu(plugin, island, viewer).open(plugin.getMenuManager());
                return;
            }
            // Keep '&' colour codes typed by the player out of the echoed name.
            String safeName = name.replace('&', '*');
            // The lookup uses the name as typed, not safeName, so the real characters are matched.
            OfflinePlayer target = Bukkit.getOfflinePlayer(name);
            // Reject gifts to oneself and to names that have never joined the server.
            if (target.getUniqueId().equals(viewer.getUniqueId())
                    || (!target.hasPlayedBefore() && !target.isOnline())) {
                viewer.sendMessage(plugin.getMessages().line(
                        "perks.gift-invalid-player", Map.of("%player%", safeName)));
                new PlayerUpgradesMenu(plugin, island, viewer).open(plugin.getMenuManager());
                return;
            }
            UUID targetId = target.getUniqueId();
            // The recipient is identified by UUID and need not be online, since the check above
            // accepts offline players who have played before.
            PlayerPerkService.PurchaseResult result = plugin.getPlayerPerkService().giftTo(viewer, targetId, def);
            switch (result) {
                case SUCCESS -> {
                    viewer.sendMessage(plugin.getMessages().line("perks.gift-sent",
                            Map.of("%player%", safeName)));
                    // The recipient is told only if they are online at this moment.
                    Player online = Bukkit.getPlayer(targetId);
                    if (online != null) {
                        online.sendMessage(plugin.getMessages().line("perks.gift-received",
                                Map.of("%player%", viewer.getName())));
                    }
                }
                case CANNOT_AFFORD -> viewer.sendMessage(plugin.getMessages().line("general.cannot-afford"));
                case PAYMENT_FAILED -> viewer.sendMessage(plugin.getMessages().line("economy.payment-failed"));
                default -> {
                }
            }
            // Every result, including failures, ends by opening a new perk menu.
            new PlayerUpgradesMenu(plugin, island, viewer).open(plugin.getMenuManager());
        });
    }

    private boolean isNavSlot(int slot, String key) {
        // Missing common items never match, so the click falls through to the perk handling. The
        // slot is brought inside this menu's size, as it was placed.
        return isCommonSlot(plugin.getConfigManager().getCommonItem(key), slot);
    }
}
