/*
 * Shows an island's bank transactions a page at a time, in a menu laid out by the "bank-history"
 * menu definition. The first build shows a loading clock and asks the bank service to load up to
 * the configured history size asynchronously. The callback stores the list, sets loaded and
 * refreshes if the viewer still has this inventory open. Later builds draw one item per
 * transaction on the current page. Paging and back go through common items, and back opens the
 * bank menu.
 */
package net.lorletix.skyblock.gui.menus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.bank.BankTransaction;
import net.lorletix.skyblock.config.MenuDefinition;
import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.gui.PaginatedMenu;
import net.lorletix.skyblock.island.Island;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The current page and the page moves come from PaginatedMenu; this class supplies the page count
 * and draws each page.
 */
public class BankHistoryMenu extends PaginatedMenu {

    /**
     * Uses the frame's page size so the slots returned by MenuFrame.inner line up with one page of
     * entries.
     */
    private static final int PAGE_SIZE = MenuFrame.PAGE_SIZE;

    private final ShadowSkyBlockPlugin plugin;
    private final Island island;
    /**
     * Day/month/year with 24-hour time, formatted in the JVM default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    /**
     * Stays empty until the load callback replaces it with the loaded result.
     */
    private List<BankTransaction> transactions = new ArrayList<>();
    /**
     * Decides whether build shows the loading screen and starts a load or draws the list; only the
     * load callback sets it.
     */
    private boolean loaded = false;

    public BankHistoryMenu(ShadowSkyBlockPlugin plugin, Island island, Player viewer) {
        super(viewer);
        this.plugin = plugin;
        this.island = island;
    }

    private MenuDefinition definition() {
        return plugin.getConfigManager().getMenu("bank-history");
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
        // Ceiling of entries over page size, with a minimum of 1. Zero entries give 1 page, and
        // PAGE_SIZE + 1 entries give 2.
        return Math.max(1, (int) Math.ceil(transactions.size() / (double) PAGE_SIZE));
    }

    @Override
    public void build(Inventory inventory) {
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(), "bank-history");
        if (!loaded) {
            // Slot 22 holds the loading placeholder and is reused later for the empty-history
            // barrier.
            inventory.setItem(22, simpleItem(Material.CLOCK, plugin.getMessages().line("gui.bank-history.loading")));
            // The callback overwrites the list and sets loaded, so the next build draws entries
            // instead of the placeholder.
            plugin.getBankService().loadHistoryAsync(island.getId(), plugin.getConfigManager().getBankHistorySize(), viewer, result -> {
                transactions = result;
                loaded = true;
                // Only redraws while the viewer still sees this inventory, so a menu the viewer
                // has already left is not rebuilt.
                if (inventory.getViewers().contains(viewer)) {
                    refresh();
                }
            });
            // While loading, only the back button is placed; paging items wait for the data.
            placeCommonItem(inventory, plugin.getMessages(), plugin.getConfigManager().getCommonItem("back"));
            return;
        }
        if (transactions.isEmpty()) {
            inventory.setItem(22, simpleItem(Material.BARRIER, plugin.getMessages().line("gui.bank-history.empty")));
        } else {
            // Page p covers indexes p*PAGE_SIZE up to the next page start or the list end. The
            // slot counter restarts at 0 in the inner area on every page.
            int start = page * PAGE_SIZE;
            int end = Math.min(start + PAGE_SIZE, transactions.size());
            int slot = 0;
            for (int i = start; i < end; i++) {
                // i + 1 is the entry's overall number across pages, not its place on the page.
                inventory.setItem(MenuFrame.inner(getSize(), slot++), buildTransactionItem(transactions.get(i), i + 1));
            }
        }
        // Paging buttons appear only when a previous or further page exists; page 0 of 1 shows
        // neither.
        if (page > 0) {
            placeCommonItem(inventory, plugin.getMessages(), plugin.getConfigManager().getCommonItem("prev-page"));
        }
        if (page < getTotalPages() - 1) {
            placeCommonItem(inventory, plugin.getMessages(), plugin.getConfigManager().getCommonItem("next-page"));
        }
        placeCommonItem(inventory, plugin.getMessages(), plugin.getConfigManager().getCommonItem("back"));
    }

    private ItemStack buildTransactionItem(BankTransaction transaction, int position) {
        boolean deposit = transaction.type() == BankTransaction.Type.DEPOSIT;
        // Deposits get lime dye and a green "+"; every other type is shown as a withdrawal with
        // red dye and "-".
        ItemStack item = new ItemStack(deposit ? Material.LIME_DYE : Material.RED_DYE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String sign = deposit ? "&a+" : "&c-";
            meta.setDisplayName(plugin.getMessages().translate("&8#" + position + " " + sign
                + plugin.getEconomyService().format(transaction.amount())));
            meta.setLore(plugin.getMessages().getList("gui.bank-history.entry-lore", Map.of(
                "%type%", plugin.getMessages().raw(deposit ? "gui.bank-history.deposit" : "gui.bank-history.withdrawal"),
                "%player%", safe(transaction.playerName()),
                "%balance%", plugin.getEconomyService().format(transaction.balanceAfter()),
                "%date%", dateFormat.format(new Date(transaction.timestamp())))));
            item.setItemMeta(meta);
        }
        return item;
    }

    private String safe(String playerName) {
        // A missing name shows as "?". '&' is replaced by '*' so a player name cannot carry '&'
        // colour codes into the message text.
        return playerName == null ? "?" : playerName.replace('&', '*');
    }

    private ItemStack simpleItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getMessages().translate(name));
            item.setItemMeta(meta);
        }
        return item;
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // Clicks that match none of the three common items are ignored.
        int slot = event.getRawSlot();
        if (isCommonSlot(plugin.getConfigManager().getCommonItem("next-page"), slot)) {
            nextPage();
        } else if (isCommonSlot(plugin.getConfigManager().getCommonItem("prev-page"), slot)) {
            prevPage();
        } else if (isCommonSlot(plugin.getConfigManager().getCommonItem("back"), slot)) {
            new BankMenu(plugin, island, viewer).open(plugin.getMenuManager());
        }
    }
}
