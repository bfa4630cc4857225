/*
 * Renders one mission period as a paged list for the viewing player. Each build draws the shared
 * frame, re-reads that period's missions into a field, puts a completion summary in the header
 * slot and one card per mission on the current page, then adds navigation items that show or hide
 * depending on the page. The header and every card ask the mission service for the viewer's
 * progress, so the numbers reflect the moment of the build. Clicks only handle paging and the back
 * button, which reopens the category menu.
 */
package net.lorletix.skyblock.gui.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.skyblock.Messages;
import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.MenuDefinition;
import net.lorletix.skyblock.config.MenuSlotItem;
import net.lorletix.skyblock.config.MissionDefinition;
import net.lorletix.skyblock.gui.ItemBuilder;
import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.gui.PaginatedMenu;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.MissionPeriod;
import net.lorletix.skyblock.missions.MissionProgress;
import net.lorletix.skyblock.missions.MissionService;
import net.lorletix.skyblock.rewards.Reward;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Lists the missions of a single period.
 *
 * Every mission is rendered by resolving the progress for the viewer
 * ({@link MissionService#getProgress(Player, MissionDefinition)}) and showing:
 * objective, progress bar, current tier and its rewards, status and time to the
 * next reset. Completed missions glow so they stand out.
 */
public class MissionListMenu extends PaginatedMenu {

    /**
     * Number of squares in the lore progress bar; the filled count is scaled to this, so each
     * square stands for 5 percent.
     */
    private static final int BAR_SEGMENTS = 20;

    private final ShadowSkyBlockPlugin plugin;
    private final Island island;
    private final MissionPeriod period;
    /**
     * Snapshot of the period's missions taken in build(); header() counts completions over it, so
     * build must assign it before calling header().
     */
    private List<MissionDefinition> missions = new ArrayList<>();

    public MissionListMenu(ShadowSkyBlockPlugin plugin, Island island, Player viewer, MissionPeriod period) {
        super(viewer);
        this.plugin = plugin;
        this.island = island;
        this.period = period;
    }

    /**
     * May return null when no "missions-list" menu is configured; getTitle and getSize then fall
     * back to the message file and 54 slots.
     */
    private MenuDefinition definition() {
        return plugin.getConfigManager().getMenu("missions-list");
    }

    /** Localized category name, reused for the title and the header card. */
    private String categoryName() {
        return plugin.getMessages().line("missions.category." + MissionsMenu.key(period));
    }

    @Override
    public String getTitle() {
        MenuDefinition def = definition();
        String raw = def != null ? def.title() : plugin.getMessages().raw("missions.list-title");
        // The category name is substituted before translation, so colour codes inside the
        // localized name are converted as well.
        return plugin.getMessages().translate(raw.replace("%category%", categoryName()));
    }

    @Override
    public int getSize() {
        MenuDefinition def = definition();
        return def != null ? def.size() : 54;
    }

    @Override
    protected int getTotalPages() {
        // Math.max keeps the divisor at least 1 even if the frame has no inner slots. With a
        // capacity of 28 and 30 missions, ceil(30 / 28) gives 2 pages; with no missions the outer
        // max still reports one page, so page 0 stays valid.
        int perPage = Math.max(1, MenuFrame.capacity(getSize()));
        return Math.max(1, (int) Math.ceil((double) plugin.getMissionService().missions(period).size() / perPage));
    }

    @Override
    public void build(Inventory inventory) {
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(), "missions-list");
        // Re-read on every build so a page change or refresh picks up the current mission list.
        missions = plugin.getMissionService().missions(period);
        inventory.setItem(HEADER_SLOT, header());

        int perPage = Math.max(1, MenuFrame.capacity(getSize()));
        // Slice for this page: with 28 slots per page, page 1 covers indices 28 up to the smaller
        // of 56 and the list size. i - start is the position inside the page, which inner() turns
        // into an inventory slot.
        int start = page * perPage;
        int end = Math.min(start + perPage, missions.size());
        for (int i = start; i < end; i++) {
            inventory.setItem(MenuFrame.inner(getSize(), i - start), buildMissionItem(missions.get(i)));
        }
        // An empty period gets a barrier card with the "none" message instead of a blank page.
        if (missions.isEmpty()) {
            inventory.setItem(MenuFrame.inner(getSize(), perPage / 2 + 3),
                    simple(Material.BARRIER, plugin.getMessages().line("missions.none-in-category"), List.of()));
        }

        // Previous is shown only past the first page and next only before the last one; back is
        // always placed.
        placeNavItem(inventory, "prev-page", page > 0);
        placeNavItem(inventory, "next-page", page < getTotalPages() - 1);
        placeNavItem(inventory, "back", true);
    }

    private static final int HEADER_SLOT = 4; // Top-centre slot.

    /** Header card: a summary of completion for this category plus the reset timer. */
    private ItemStack header() {
        int done = 0;
        for (MissionDefinition def : missions) {
            if (plugin.getMissionService().getProgress(viewer, def).completed()) {
                done++;
            }
        }
        // %reset% and %time% carry the same countdown text, so message lines may use either
        // placeholder.
        Map<String, String> placeholders = Map.of(
                "%done%", String.valueOf(done),
                "%total%", String.valueOf(missions.size()),
                "%reset%", MissionsMenu.resetText(plugin, period),
                "%time%", MissionsMenu.resetText(plugin, period));
        List<String> lore = new ArrayList<>(plugin.getMessages().getList("missions.header-lore", placeholders));
        // Periodic categories end with the countdown line; permanent ones get a hint line instead.
        lore.add(plugin.getMessages().line(
                period.periodic() ? "missions.lore.resets-in" : "missions.lore.permanent-hint", placeholders));
        return simple(MissionsMenu.iconOf(period), categoryName(), lore);
    }

    private ItemStack buildMissionItem(MissionDefinition def) {
        ItemStack item = ItemBuilder.build(plugin.getMessages(), def.display());
        ItemMeta meta = item.getItemMeta();
        // Without item meta there is nowhere to write lore, so the configured display is returned
        // unchanged.
        if (meta == null) {
            return item;
        }

        Messages messages = plugin.getMessages();
        MissionService service = plugin.getMissionService();
        MissionProgress progress = service.getProgress(viewer, def);
        // The target is looked up with the progress record, so it can differ from one level to the
        // next.
        int target = service.targetOf(def, progress);
        // A completed mission shows a full count, and an ongoing one is capped at the target:
        // progress 30 against a target of 25 shows 25.
        int current = progress.completed() ? target : Math.min(progress.progress(), target);
        // Shows the tier being worked on: at level 2 and not completed this is 3, while a
        // completed mission keeps its reached level. The cap at maxLevel keeps the shown tier from
        // passing the last one.
        int shownLevel = Math.min(def.maxLevel(), progress.level() + (progress.completed() ? 0 : 1));

        List<String> lore = new ArrayList<>(meta.getLore() != null ? meta.getLore() : List.of());

        // Tier — only worth showing when the mission actually has several levels.
        if (def.tiered()) {
            lore.add("");
            lore.add(messages.line("missions.lore.level",
                    Map.of("%level%", String.valueOf(shownLevel), "%max%", String.valueOf(def.maxLevel()))));
        } else {
            lore.add("");
        }

        // Objective, named after the material when there is one.
        Material material = def.objective().material();
        if (material != null) {
            lore.add(messages.line("missions.lore.objective-material",
                    Map.of("%amount%", String.valueOf(target), "%material%", pretty(material))));
        } else {
            lore.add(messages.line("missions.lore.objective", Map.of("%amount%", String.valueOf(target))));
        }

        // Visual progress bar plus the numeric progress.
        lore.add(messages.translate(progressBar(current, target)));
        lore.add(messages.line("missions.lore.progress",
                Map.of("%current%", String.valueOf(current), "%target%", String.valueOf(target))));

        // Rewards for the tier currently being worked on.
        List<String> rewardLines = new ArrayList<>();
        // Rewards come from the shown level, so they match the tier in the level line; rewards
        // whose description is null or blank are left out.
        for (Reward reward : def.level(shownLevel).rewards()) {
            String text = reward.describe();
            if (text != null && !text.isBlank()) {
                rewardLines.add(messages.line("missions.lore.reward-line", Map.of("%reward%", text)));
            }
        }
        if (!rewardLines.isEmpty()) {
            lore.add("");
            lore.add(messages.line("missions.lore.rewards-title"));
            lore.addAll(rewardLines);
        }

        // Status footer.
        lore.add("");
        lore.add(messages.line(progress.completed() ? "missions.lore.completed" : "missions.lore.in-progress"));
        if (period.periodic()) {
            lore.add(messages.line("missions.lore.resets-in",
                    Map.of("%time%", MissionsMenu.resetText(plugin, period))));
        }

        meta.setLore(lore);

        // Finished missions glow so the player can tell them apart at a glance.
        if (progress.completed()) {
            // An enchantment plus the flag that hides enchantment text gives the item the
            // enchanted glint with no visible enchant line; the true argument ignores the
            // enchantment's level restriction.
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
        }

        item.setItemMeta(meta);
        return item;
    }

    /** Builds a coloured progress bar of {@link #BAR_SEGMENTS} segments, green for the filled part. */
    private String progressBar(int current, int max) {
        // A target of zero or less draws a full bar. Otherwise the ratio is rounded and capped: 7
        // of 20 gives round(20 * 0.35) = 7 green squares followed by 13 grey ones.
        int filled = max <= 0 ? BAR_SEGMENTS : Math.min(BAR_SEGMENTS,
                (int) Math.round(BAR_SEGMENTS * ((double) current / max)));
        // &a and &8 are colour codes, converted by the translate() call that wraps this string.
        return "&a" + "■".repeat(filled) + "&8" + "■".repeat(BAR_SEGMENTS - filled);
    }

    /** Turns a material name (e.g. {@code DIAMOND_ORE}) into a readable one (e.g. "Diamond Ore"). */
    static String pretty(Material material) {
        // DIAMOND_ORE becomes "diamond_ore", splits into "diamond" and "ore", and joins as
        // "Diamond Ore"; empty parts from leading or doubled underscores are skipped so no extra
        // spaces appear.
        String[] parts = material.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    /**
     * Builds a plain item with translated name and lore; if the material has no meta, the bare
     * item is returned.
     */
    private ItemStack simple(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getMessages().translate(name));
            List<String> translated = new ArrayList<>();
            for (String line : lore) {
                translated.add(plugin.getMessages().translate(line));
            }
            meta.setLore(translated);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Hidden items are simply not placed, and a key with no common item configured is ignored.
     */
    private void placeNavItem(Inventory inventory, String key, boolean visible) {
        if (!visible) {
            return;
        }
        MenuSlotItem item = plugin.getConfigManager().getCommonItem(key);
        if (item != null) {
            ItemBuilder.place(inventory, item.slot(), ItemBuilder.build(plugin.getMessages(), item.template()));
        }
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // Raw slots are compared with the configured common item slots; a click anywhere else,
        // including on a mission card, does nothing.
        int slot = event.getRawSlot();
        if (isNavSlot(slot, "next-page")) {
            nextPage();
        } else if (isNavSlot(slot, "prev-page")) {
            prevPage();
        } else if (isNavSlot(slot, "back")) {
            new MissionsMenu(plugin, island, viewer).open(plugin.getMenuManager());
        }
    }

    private boolean isNavSlot(int slot, String key) {
        return isCommonSlot(plugin.getConfigManager().getCommonItem(key), slot);
    }
}
