/*
 * Shows the top list for one leaderboard type. The first build shows a clock placeholder and
 * starts a fetch. Its callback stores the entries, sets loaded and calls refresh when an inventory
 * exists, so the next build shows either a barrier for an empty list or ranked entries in the
 * inner frame slots. Tab buttons in fixed slots 45–48 open a new menu instance for the chosen
 * type, and that instance fetches again. The back button is drawn and handled only when an island
 * was given.
 */
package net.lorletix.skyblock.gui.menus;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.MenuDefinition;
import net.lorletix.skyblock.config.MenuSlotItem;
import net.lorletix.skyblock.gui.Menu;
import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.leaderboard.LeaderboardService;
import net.lorletix.skyblock.leaderboard.LeaderboardType;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Reitingų meniu. 4 skirtukų mygtukai perjungia {@link LeaderboardType}.
 * Kol reikšmės neįkeltos, rodomas "loading" elementas.
 */
public class LeaderboardMenu extends Menu {

    private final ShadowSkyBlockPlugin plugin;
    /** Jei != null, rodomas grįžimo į salos valdymo skydelį mygtukas. */
    private final Island island;
    /**
     * Fixed for the instance; switching tabs creates a new menu rather than changing this value.
     */
    private final LeaderboardType type;
    /**
     * Starts empty and is replaced as a whole by the list the fetch callback delivers.
     */
    private List<LeaderboardService.Entry> entries = List.of();
    /**
     * Selects the placeholder branch in build; it is set to true only by the fetch callback.
     */
    private boolean loaded = false;

    public LeaderboardMenu(ShadowSkyBlockPlugin plugin, Player viewer, LeaderboardType type) {
        // Passes a null island, so this menu shows no back button.
        this(plugin, null, viewer, type);
    }

    public LeaderboardMenu(ShadowSkyBlockPlugin plugin, Island island, Player viewer, LeaderboardType type) {
        super(viewer);
        this.plugin = plugin;
        this.island = island;
        this.type = type;
    }

    private MenuDefinition def() {
        return plugin.getConfigManager().getMenu("leaderboard");
    }

    @Override
    public String getTitle() {
        // Pavadinimas dinaminis: prie pagrindinio pavadinimo prijungiamas tipo pavadinimas.
        return plugin.getMessages().translate(def().title()
                + " &8- &f" + plugin.getMessages().raw(typeKey(type, "type")));
    }
    @Override public int getSize() { return def().size(); }

    @Override
    public void build(Inventory inv) {
        MenuFrame.draw(inv, plugin.getMessages(), plugin.getConfigManager(), "leaderboard");
        // These hard-coded slots must match the ones checked in onClick.
        placeTabButton(inv, LeaderboardType.LEVEL, 45, Material.EXPERIENCE_BOTTLE);
        placeTabButton(inv, LeaderboardType.BANK,  46, Material.GOLD_INGOT);
        placeTabButton(inv, LeaderboardType.MONEY, 47, Material.EMERALD);
        placeTabButton(inv, LeaderboardType.LIKES, 48, Material.PAPER);
        // Back mygtukas rodomas TIK jei meniu atidarytas iš salos (`island != null`).
        if (island != null) placeCommonItem(inv, plugin.getMessages(),
                plugin.getConfigManager().getCommonItem("back"));

        // Puts the placeholder in slot 22, starts the fetch and returns; the callback's refresh
        // calls build again, this time with loaded true.
        if (!loaded) {
            ItemStack loading = new ItemStack(Material.CLOCK);
            ItemMeta m = loading.getItemMeta();
            if (m != null) { m.setDisplayName(plugin.getMessages().line("gui.leaderboard.loading")); loading.setItemMeta(m); }
            inv.setItem(22, loading);
            fetchAndRefresh();
            return;
        }
        if (entries.isEmpty()) {
            ItemStack empty = new ItemStack(Material.BARRIER);
            ItemMeta m = empty.getItemMeta();
            if (m != null) { m.setDisplayName(plugin.getMessages().line("gui.leaderboard.empty")); empty.setItemMeta(m); }
            inv.setItem(22, empty);
            return;
        }

        int slot = 0;
        int rank = 1;
        for (LeaderboardService.Entry e : entries) {
            // Stops once the inner capacity is used up; any entries beyond that are not shown,
            // since there is no paging here.
            if (slot >= MenuFrame.capacity(getSize())) break;
            // slot counts inner positions and is mapped through MenuFrame.inner, while rank rises
            // with it, so the fifth entry shown gets rank 5.
            inv.setItem(MenuFrame.inner(getSize(), slot++), buildEntryItem(rank++, e));
        }
    }

    private void fetchAndRefresh() {
        plugin.getLeaderboardService().getTop(type, viewer, list -> {
            this.entries = list;
            this.loaded = true;
            // Refreshes only when the menu's inventory exists; otherwise the entries are just
            // stored.
            if (inventory != null) refresh();
        });
    }

    private ItemStack buildEntryItem(int rank, LeaderboardService.Entry e) {
        // Pirmos trys vietos rodomos kaip spalvoti blokai, kitos — kaip galva.
        ItemStack item;
        switch (rank) {
            case 1 -> item = new ItemStack(Material.GOLD_BLOCK);
            case 2 -> item = new ItemStack(Material.IRON_BLOCK);
            case 3 -> item = new ItemStack(Material.COPPER_BLOCK);
            default -> item = new ItemStack(Material.PLAYER_HEAD);
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Rank 4 for player "<name>" becomes "&e#4 &f<name>" before translation.
            meta.setDisplayName(plugin.getMessages().translate("&e#" + rank + " &f" + e.name()));
            // A single lore line, with %value% replaced by the entry's formatted value.
            meta.setLore(List.of(plugin.getMessages().line("gui.leaderboard.value",
                    Map.of("%value%", e.formattedValue()))));
            item.setItemMeta(meta);
        }
        return item;
    }

    private void placeTabButton(Inventory inv, LeaderboardType tab, int slot, Material baseMat) {
        // The active tab is drawn as a lime pane and gets the active suffix on its name; the other
        // tabs show their base material.
        boolean active = tab == type;
        ItemStack item = new ItemStack(active ? Material.LIME_STAINED_GLASS_PANE : baseMat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getMessages().translate(plugin.getMessages().raw(typeKey(tab, "tab"))
                    + (active ? plugin.getMessages().raw("gui.leaderboard.active") : "")));
            item.setItemMeta(meta);
        }
        inv.setItem(slot, item);
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        // Back is matched only when an island exists, the same condition build uses to draw it.
        if (island != null) {
            MenuSlotItem backItem = plugin.getConfigManager().getCommonItem("back");
            if (isCommonSlot(backItem, slot)) {
                new IslandControlPanelMenu(plugin, island, viewer).open(plugin.getMenuManager());
                return;
            }
        }
        LeaderboardType next = null;
        if      (slot == 45) next = LeaderboardType.LEVEL;
        else if (slot == 46) next = LeaderboardType.BANK;
        else if (slot == 47) next = LeaderboardType.MONEY;
        else if (slot == 48) next = LeaderboardType.LIKES;
        // Clicking the current tab does nothing; any other tab opens a new instance, which starts
        // unloaded and fetches again.
        if (next != null && next != type) {
            new LeaderboardMenu(plugin, island, viewer, next).open(plugin.getMenuManager());
        }
    }

    /** Konstruoja `gui.leaderboard.{tab|type}.<name>` raktą iš enum'o reikšmės. */
    public static String typeKey(LeaderboardType t, String kind) {
        // LIKES with kind "tab" gives "gui.leaderboard.tab.likes"; Locale.ROOT keeps the
        // lowercasing independent of the server locale.
        return "gui.leaderboard." + kind + "." + t.name().toLowerCase(Locale.ROOT);
    }
}
