/*
 * Shows one card per mission period and sends clicks on those cards to the matching mission list.
 * Each build draws the shared frame, clears and refills a map from slot to period while placing
 * the four cards, then adds an info card and the back item; onClick reads that map, so only slots
 * placed by the latest build open a list. The static key, iconOf and resetText helpers are also
 * used by the list menu for message paths, icons and countdowns.
 */
package net.lorletix.skyblock.gui.menus;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.ItemTemplate;
import net.lorletix.skyblock.config.MenuDefinition;
import net.lorletix.skyblock.config.MenuSlotItem;
import net.lorletix.skyblock.config.MissionDefinition;
import net.lorletix.skyblock.gui.ItemBuilder;
import net.lorletix.skyblock.gui.Menu;
import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.MissionPeriod;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Entry point of the missions system: shows the four categories (daily, weekly,
 * monthly, permanent). Clicking a category opens {@link MissionListMenu}.
 */
public class MissionsMenu extends Menu {

    /**
     * Order of the category cards; entry i uses FALLBACK_SLOTS[i] when no slot is configured, so
     * both arrays must keep the same length.
     */
    private static final MissionPeriod[] ORDER = {
            MissionPeriod.DAILY, MissionPeriod.WEEKLY, MissionPeriod.MONTHLY, MissionPeriod.PERMANENT
    };
    private static final int[] FALLBACK_SLOTS = {10, 12, 14, 16};
    private static final int FALLBACK_INFO_SLOT = 31;

    private final ShadowSkyBlockPlugin plugin;
    private final Island island;
    /**
     * Slot to period for the cards placed in the last build; cleared at the start of each build so
     * slots from an earlier layout stop routing.
     */
    private final Map<Integer, MissionPeriod> slotPeriods = new HashMap<>();

    public MissionsMenu(ShadowSkyBlockPlugin plugin, Island island, Player viewer) {
        super(viewer);
        this.plugin = plugin;
        this.island = island;
    }

    private MenuDefinition definition() {
        return plugin.getConfigManager().getMenu("missions");
    }

    @Override
    public String getTitle() {
        MenuDefinition def = definition();
        return plugin.getMessages().translate(def != null ? def.title() : plugin.getMessages().raw("menus.missions.title"));
    }

    @Override
    public int getSize() {
        MenuDefinition def = definition();
        // Falls back to 45 slots when no "missions" menu is configured.
        return def != null ? def.size() : 45;
    }

    @Override
    public void build(Inventory inventory) {
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(), "missions");
        slotPeriods.clear();
        for (int i = 0; i < ORDER.length; i++) {
            placeCategory(inventory, ORDER[i], FALLBACK_SLOTS[i]);
        }
        placeInfo(inventory);
        placeCommonItem(inventory, plugin.getMessages(), plugin.getConfigManager().getCommonItem("back"));
    }

    /**
     * Lower-case key of a period, used for menu items and message paths. Shared with
     * {@link MissionListMenu}.
     */
    static String key(MissionPeriod period) {
        // The returned string becomes part of config item keys and message paths such as
        // missions.category.daily.
        return switch (period) {
            case DAILY -> "daily";
            case WEEKLY -> "weekly";
            case MONTHLY -> "monthly";
            case PERMANENT -> "permanent";
        };
    }

    /** Default icon of a period's category. */
    static Material iconOf(MissionPeriod period) {
        return switch (period) {
            case DAILY -> Material.CLOCK;
            case WEEKLY -> Material.WRITABLE_BOOK;
            case MONTHLY -> Material.ENCHANTED_BOOK;
            case PERMANENT -> Material.NETHER_STAR;
        };
    }

    /** Localized countdown to the next reset, or the "never" label for permanent missions. */
    static String resetText(ShadowSkyBlockPlugin plugin, MissionPeriod period) {
        ZonedDateTime next = period.nextReset(plugin.getMissionService().now());
        // A null next reset is how a period without resets is recognized.
        if (next == null) {
            return plugin.getMessages().line("missions.never");
        }
        // Clamped at zero so a reset time that has already passed shows no negative countdown; the
        // milliseconds are then formatted by UpgradesMenu.duration.
        long millis = Math.max(0L, Duration.between(plugin.getMissionService().now(), next).toMillis());
        return UpgradesMenu.duration(plugin.getMessages(), millis);
    }

    private void placeCategory(Inventory inventory, MissionPeriod period, int fallbackSlot) {
        MenuDefinition def = definition();
        MenuSlotItem slotItem = def != null ? def.item(key(period)) : null;
        // A configured item keeps its own slot, passed through safeSlot against the menu size;
        // otherwise the fixed fallback slot and a default template with the period icon and
        // localized name are used.
        int slot = slotItem != null ? ItemBuilder.safeSlot(slotItem.slot(), getSize()) : fallbackSlot;
        ItemTemplate template = slotItem != null ? slotItem.template() : new ItemTemplate(
                iconOf(period), plugin.getMessages().raw("missions.category." + key(period)), List.of());

        List<MissionDefinition> missions = plugin.getMissionService().missions(period);
        // Counts the missions this viewer has completed, for %done% in the template and in the
        // category lore.
        int done = 0;
        for (MissionDefinition mission : missions) {
            if (plugin.getMissionService().getProgress(viewer, mission).completed()) {
                done++;
            }
        }

        Map<String, String> placeholders = Map.of(
                "%done%", String.valueOf(done),
                "%total%", String.valueOf(missions.size()),
                "%reset%", resetText(plugin, period));
        ItemStack item = ItemBuilder.build(plugin.getMessages(), template, placeholders);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = new ArrayList<>(meta.getLore() != null ? meta.getLore() : List.of());
            // The blank separator is added only when the template already has lore, so an empty
            // template starts directly with the generated lines.
            if (!lore.isEmpty()) {
                lore.add("");
            }
            // Permanent categories use their own lore list because there is no reset to show.
            lore.addAll(plugin.getMessages().getList(
                    period.periodic() ? "missions.category-lore" : "missions.category-lore-permanent",
                    placeholders));
            if (missions.isEmpty()) {
                lore.add(plugin.getMessages().line("missions.none-in-category"));
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        inventory.setItem(slot, item);
        // Recorded after placing so onClick can map this slot back to its period.
        slotPeriods.put(slot, period);
    }

    /** Static card explaining the system. */
    private void placeInfo(Inventory inventory) {
        MenuDefinition def = definition();
        MenuSlotItem slotItem = def != null ? def.item("info") : null;
        // Same slot rules as the category cards, falling back to a book in slot 31.
        int slot = slotItem != null ? ItemBuilder.safeSlot(slotItem.slot(), getSize()) : FALLBACK_INFO_SLOT;
        ItemTemplate template = slotItem != null ? slotItem.template() : new ItemTemplate(
                Material.BOOK, plugin.getMessages().raw("missions.info-name"), List.of());

        ItemStack item = ItemBuilder.build(plugin.getMessages(), template);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            List<String> lore = new ArrayList<>(meta.getLore() != null ? meta.getLore() : List.of());
            if (!lore.isEmpty()) {
                lore.add("");
            }
            lore.addAll(plugin.getMessages().getList("missions.info-lore"));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        inventory.setItem(slot, item);
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        MissionPeriod period = slotPeriods.get(slot);
        // Category cards are checked first; a matching slot opens the list for that period and
        // ends the click. Back returns to the island control panel.
        if (period != null) {
            new MissionListMenu(plugin, island, viewer, period).open(plugin.getMenuManager());
            return;
        }
        if (isCommonSlot(plugin.getConfigManager().getCommonItem("back"), slot)) {
            new IslandControlPanelMenu(plugin, island, viewer).open(plugin.getMenuManager());
        }
    }
}
