/*
 * Renders a 54-slot admin editor for one upgrade and one of its levels at a time, and turns clicks
 * into edits written through the admin config writer. build and onClick each re-read the upgrades
 * from the config manager and sort the chosen upgrade's level numbers. The two int cursors are
 * therefore positions in those lists, not level numbers. Navigation clicks move the cursors and
 * refresh. Edit clicks either write at once and refresh, or start an AdminPrompt whose reopen
 * callback builds a fresh menu at the same cursors. build clamps the cursors into range before
 * drawing.
 */
package net.lorletix.skyblock.gui.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lorletix.skyblock.Messages;
import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.CostRequirement;
import net.lorletix.skyblock.config.UpgradeDefinition;
import net.lorletix.skyblock.config.UpgradeLevel;
import net.lorletix.skyblock.gui.Menu;
import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.island.UpgradeEffectType;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * In-game editor for all island upgrades and all their levels
 *
 * <p>Two-dimensional navigation: the arrows in the top row page through
 * upgrades, the arrows in the second row page through that upgrade's levels.
 * Every change is written through the admin config writer; the money/item
 * costs of the shown level get their own slots in the lower part of the panel
 */
public class AdminUpgradesMenu extends Menu {

    /**
     * Top row, slots 0 to 8: previous arrow at the left edge, upgrade info in the centre, next
     * arrow at the right edge.
     */
    private static final int SLOT_PREV_UPGRADE = 0;
    private static final int SLOT_UPGRADE_INFO = 4;
    private static final int SLOT_NEXT_UPGRADE = 8;

    /**
     * Second row, slots 9 to 17, laid out the same way for levels.
     */
    private static final int SLOT_PREV_LEVEL = 9;
    private static final int SLOT_LEVEL_INFO = 13;
    private static final int SLOT_NEXT_LEVEL = 17;

    /**
     * Third row: edits that apply to the whole upgrade or to its level list.
     */
    private static final int SLOT_RENAME = 19;
    private static final int SLOT_MATERIAL = 20;
    private static final int SLOT_TYPE = 21;
    private static final int SLOT_INSERT_LEVEL = 23;
    private static final int SLOT_DELETE_LEVEL = 24;

    /**
     * Fourth row: editors for the level currently shown.
     */
    private static final int SLOT_AMOUNT = 28;
    private static final int SLOT_COST_MONEY = 29;
    private static final int SLOT_ADD_COST_ITEM = 30;
    private static final int SLOT_REWARD = 31;

    /**
     * Cost items fill the fifth row, slots 36 to 44, one per item, so at most nine are drawn or
     * clickable.
     */
    private static final int ITEMS_START = 36;
    private static final int ITEMS_END = 44;

    private final ShadowSkyBlockPlugin plugin;

    /**
     * Positions in the upgrade list and in the chosen upgrade's sorted level numbers. They may be
     * out of range when passed to the constructor and are clamped in build.
     */
    private int upgradeIndex;
    private int levelIndex;

    /**
     * Creates the upgrades menu optionally jumping to a given upgrade/level
     *
     * @param plugin       main plugin
     * @param viewer       admin viewer
     * @param upgradeIndex zero-based upgrade index to display
     * @param levelIndex   zero-based level index of that upgrade
     */
    public AdminUpgradesMenu(ShadowSkyBlockPlugin plugin, Player viewer,
                             int upgradeIndex, int levelIndex) {
        super(viewer);
        this.plugin = plugin;
        this.upgradeIndex = upgradeIndex;
        this.levelIndex = levelIndex;
    }

    @Override
    public String getTitle() {
        return plugin.getMessages().line("admin.upgrades.title");
    }

    @Override
    public int getSize() {
        // Six rows of nine slots, which the slot constants above assume.
        return 54;
    }

    private List<UpgradeDefinition> upgrades() {
        // Copies the map's values into a new list so upgrades can be addressed by position. The
        // order is whatever values() yields, and upgradeIndex only points at the same upgrade in
        // build and onClick while that order holds.
        return new ArrayList<>(plugin.getConfigManager().getUpgrades().values());
    }

    @Override
    public void build(Inventory inventory) {
        // The frame is drawn first so the setItem calls below overwrite any frame item in the same
        // slots.
        MenuFrame.draw(inventory, plugin.getMessages(),
            plugin.getConfigManager(), "admin");
        List<UpgradeDefinition> upgrades = upgrades();
        Messages messages = plugin.getMessages();

        // With no upgrades, only a barrier in slot 22 and the back button are drawn. onClick
        // returns early in the same case.
        if (upgrades.isEmpty()) {
            inventory.setItem(22, simple(Material.BARRIER,
                messages.line("admin.upgrades.no-upgrades"), List.of()));
            placeCommonItem(inventory, messages, plugin.getConfigManager().getCommonItem("back"));
            return;
        }

        // Example: with 3 upgrades, upgradeIndex 7 becomes 2 and -1 becomes 0. The clamped value
        // is stored so onClick, which indexes the lists directly, uses the same position.
        upgradeIndex = Math.max(0, Math.min(upgradeIndex, upgrades.size() - 1));
        UpgradeDefinition upgrade = upgrades.get(upgradeIndex);
        // Level numbers are config keys and need not be contiguous, so they are sorted and
        // levelIndex picks among them. Keys {1, 2, 5} with levelIndex 2 select level 5.
        List<Integer> levelNumbers = new ArrayList<>(upgrade.levels().keySet());
        levelNumbers.sort(Integer::compareTo);
        // With no levels, min gives -1 and max lifts it to 0. levelNumber 0 and a null level then
        // mark the empty case.
        levelIndex = Math.max(0, Math.min(levelIndex, levelNumbers.size() - 1));
        int levelNumber = levelNumbers.isEmpty() ? 0 : levelNumbers.get(levelIndex);
        UpgradeLevel level = levelNumbers.isEmpty() ? null : upgrade.levels().get(levelNumber);

        // Row 1: upgrade navigation
        inventory.setItem(SLOT_PREV_UPGRADE, simple(Material.ARROW,
            messages.line("admin.upgrades.upgrade-prev"), List.of()));
        inventory.setItem(SLOT_NEXT_UPGRADE, simple(Material.ARROW,
            messages.line("admin.upgrades.upgrade-next"), List.of()));
        // %index% is shown one-based, so cursor 0 displays as 1 of %total%.
        inventory.setItem(SLOT_UPGRADE_INFO, simple(upgrade.display().material(),
            messages.line("admin.upgrades.upgrade-info-name", Map.of(
                "%index%", String.valueOf(upgradeIndex + 1),
                "%total%", String.valueOf(upgrades.size()),
                "%name%", upgrade.display().name())),
            messages.getList("admin.upgrades.upgrade-info-lore", Map.of(
                "%id%", upgrade.id(),
                "%type%", upgrade.type().toString()))));

        // Row 2: level navigation
        inventory.setItem(SLOT_PREV_LEVEL, simple(Material.ARROW,
            messages.line("admin.upgrades.level-prev"), List.of()));
        inventory.setItem(SLOT_NEXT_LEVEL, simple(Material.ARROW,
            messages.line("admin.upgrades.level-next"), List.of()));
        // %total% is at least 1, so an upgrade with no levels shows 1 rather than 0.
        inventory.setItem(SLOT_LEVEL_INFO, simple(Material.BOOK,
            messages.line("admin.upgrades.level-info-name", Map.of(
                "%index%", String.valueOf(levelIndex + 1),
                "%total%", String.valueOf(Math.max(1, levelNumbers.size())))),
            List.of()));

        // Row: upgrade-level edits
        inventory.setItem(SLOT_RENAME, simple(Material.NAME_TAG,
            messages.line("admin.upgrades.rename-name"),
            messages.getList("admin.upgrades.rename-lore", Map.of("%name%", upgrade.display().name()))));
        inventory.setItem(SLOT_MATERIAL, simple(Material.ITEM_FRAME,
            messages.line("admin.upgrades.material-name"),
            messages.getList("admin.upgrades.material-lore", Map.of(
                "%value%", upgrade.display().material().toString()))));
        inventory.setItem(SLOT_TYPE, simple(Material.COMMAND_BLOCK,
            messages.line("admin.upgrades.type-name"),
            messages.getList("admin.upgrades.type-lore", Map.of("%value%", upgrade.type().toString()))));
        inventory.setItem(SLOT_INSERT_LEVEL, simple(Material.EMERALD,
            messages.line("admin.upgrades.insert-level-name"), List.of()));
        // The lore switches to the "last level" text when one level or none remains, matching the
        // delete guard in onClick.
        inventory.setItem(SLOT_DELETE_LEVEL, simple(Material.BARRIER,
            messages.line("admin.upgrades.delete-level-name"),
            List.of(messages.line(levelNumbers.size() <= 1
                ? "admin.upgrades.delete-level-lore-last"
                : "admin.upgrades.delete-level-lore-ok"))));

        // Row: level-specific editors
        if (level != null) {
            // The level editors and cost items appear only when a level exists; onClick ignores
            // their slots when level is null.
            inventory.setItem(SLOT_AMOUNT, simple(Material.GOLDEN_SHOVEL,
                messages.line("admin.upgrades.amount-name"),
                messages.getList("admin.upgrades.amount-lore", Map.of("%value%", String.valueOf(level.amount())))));
            inventory.setItem(SLOT_COST_MONEY, simple(Material.GOLD_INGOT,
                messages.line("admin.upgrades.cost-money-name"),
                messages.getList("admin.upgrades.cost-money-lore", Map.of(
                    "%value%", String.valueOf(level.cost().money())))));
            inventory.setItem(SLOT_ADD_COST_ITEM, simple(Material.CHEST,
                messages.line("admin.upgrades.add-cost-item-name"),
                messages.getList("admin.upgrades.add-cost-item-lore")));
            // Shows either the "none" text or the number of reward entries for this level.
            String reward = level.rewards().isEmpty()
                ? messages.line("admin.upgrades.reward-none")
                : messages.line("admin.upgrades.reward-count",
                    Map.of("%count%", String.valueOf(level.rewards().size())));
            inventory.setItem(SLOT_REWARD, simple(Material.PAPER,
                messages.line("admin.upgrades.reward-name"),
                messages.getList("admin.upgrades.reward-lore", Map.of("%value%", reward))));

            // Row: cost items (click = change amount, shift-click = remove)
            int slot = ITEMS_START;
            // Items are placed in config order starting at slot 36. Entries past the ninth are not
            // drawn, and onClick maps a slot back to the same list index.
            for (CostRequirement.ItemCost item : level.cost().items()) {
                if (slot > ITEMS_END) {
                    break;
                }
                // Names read as amount then prettified material, e.g. "9x Diamond".
                inventory.setItem(slot++, simple(item.material(),
                    messages.translate("&f" + item.amount() + "x " + pretty(item.material())),
                    messages.getList("admin.upgrades.item-lore")));
            }
        }

        placeCommonItem(inventory, messages, plugin.getConfigManager().getCommonItem("back"));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // Raw slots number the top inventory from 0, matching the constants. Clicks in the
        // player's own inventory get numbers from 54 upward and match none of the menu slots here.
        int slot = event.getRawSlot();
        if (isCommonSlot(plugin.getConfigManager().getCommonItem("back"), slot)) {
            new AdminPanelMenu(plugin, viewer).open(plugin.getMenuManager());
            return;
        }

        List<UpgradeDefinition> upgrades = upgrades();
        if (upgrades.isEmpty()) {
            return;
        }
        // Repeats build's lookup without clamping, relying on the in-range cursors build stored
        // for the screen being clicked.
        UpgradeDefinition upgrade = upgrades.get(upgradeIndex);
        List<Integer> levelNumbers = new ArrayList<>(upgrade.levels().keySet());
        levelNumbers.sort(Integer::compareTo);
        int levelNumber = levelNumbers.isEmpty() ? 0 : levelNumbers.get(levelIndex);
        UpgradeLevel level = levelNumbers.isEmpty() ? null : upgrade.levels().get(levelNumber);

        // Upgrade navigation
        if (slot == SLOT_PREV_UPGRADE) {
            // Switching upgrade resets to its first level, because the old level position may not
            // exist in the other upgrade.
            if (upgradeIndex > 0) {
                upgradeIndex--;
                levelIndex = 0;
                refresh();
            }
            return;
        }
        if (slot == SLOT_NEXT_UPGRADE) {
            if (upgradeIndex < upgrades.size() - 1) {
                upgradeIndex++;
                levelIndex = 0;
                refresh();
            }
            return;
        }
        if (slot == SLOT_PREV_LEVEL) {
            if (levelIndex > 0) {
                levelIndex--;
                refresh();
            }
            return;
        }
        if (slot == SLOT_NEXT_LEVEL) {
            if (levelIndex < levelNumbers.size() - 1) {
                levelIndex++;
                refresh();
            }
            return;
        }

        // Upgrade-level actions
        if (slot == SLOT_RENAME) {
            // Every prompt here passes this::reopen, so after confirm, cancel or an input error
            // the editor comes back at the same upgrade and level.
            AdminPrompt.text(plugin, viewer,
                plugin.getMessages().raw("admin.upgrades.prompt-rename"),
                input -> plugin.getAdminConfigWriter().setUpgradeName(upgrade.id(), input),
                this::reopen);
            return;
        }
        if (slot == SLOT_MATERIAL) {
            AdminPrompt.text(plugin, viewer,
                plugin.getMessages().raw("admin.upgrades.prompt-material"),
                input -> {
                    // The material is checked inside the confirmed callback. An unknown name is
                    // reported only after confirmation, nothing is written, and reopen still runs.
                    Material material = Material.matchMaterial(input.toUpperCase());
                    if (material != null) {
                        plugin.getAdminConfigWriter().setUpgradeMaterial(upgrade.id(), material);
                    } else {
                        viewer.sendMessage(plugin.getMessages().line(
                            "admin.prompt.error-unknown-material", Map.of("%value%", input)));
                    }
                },
                this::reopen);
            return;
        }
        if (slot == SLOT_TYPE) {
            AdminPrompt.text(plugin, viewer,
                plugin.getMessages().raw("admin.upgrades.prompt-type"),
                input -> {
                    try {
                        // valueOf throws IllegalArgumentException for any name that is not an
                        // UpgradeEffectType constant; upper-casing lets lower-case input match.
                        plugin.getAdminConfigWriter().setUpgradeType(upgrade.id(),
                            UpgradeEffectType.valueOf(input.toUpperCase()));
                    } catch (IllegalArgumentException ex) {
                        viewer.sendMessage(plugin.getMessages().line(
                            "admin.upgrades.error-unknown-type", Map.of("%value%", input)));
                    }
                },
                this::reopen);
            return;
        }
        if (slot == SLOT_INSERT_LEVEL) {
            // The cursor advances one position so the refreshed view shows the level after the
            // current one. build clamps it if the list did not grow.
            plugin.getAdminConfigWriter().insertLevelAfter(upgrade.id(), levelNumber);
            levelIndex++;
            refresh();
            return;
        }
        if (slot == SLOT_DELETE_LEVEL) {
            if (levelNumbers.size() <= 1) {
                return; // an upgrade must keep at least one level
            }
            plugin.getAdminConfigWriter().deleteLevel(upgrade.id(), levelNumber);
            // Steps back one position, floored at 0. Deleting at index 0 of three levels stays at
            // 0, and deleting at index 2 shows index 1.
            levelIndex = Math.max(0, levelIndex - 1);
            refresh();
            return;
        }

        // Everything below needs a level; this returns when the upgrade has none.
        if (level == null) {
            return;
        }

        // Level-specific editors
        if (slot == SLOT_AMOUNT) {
            // The typed amount is rounded to an int, so 2.5 becomes 3 and 2.4 becomes 2.
            AdminPrompt.number(plugin, viewer,
                plugin.getMessages().raw("admin.upgrades.prompt-amount"),
                value -> plugin.getAdminConfigWriter().setLevelAmount(
                    upgrade.id(), levelNumber, (int) Math.round(value)),
                this::reopen);
            return;
        }
        if (slot == SLOT_COST_MONEY) {
            AdminPrompt.number(plugin, viewer,
                plugin.getMessages().raw("admin.upgrades.prompt-cost-money"),
                value -> plugin.getAdminConfigWriter().setLevelCostMoney(
                    upgrade.id(), levelNumber, value),
                this::reopen);
            return;
        }
        if (slot == SLOT_ADD_COST_ITEM) {
            // The cast truncates toward zero, so an amount of 2.9 is stored as 2.
            AdminPrompt.materialAmount(plugin, viewer,
                plugin.getMessages().raw("admin.upgrades.prompt-add-cost-item"),
                (material, amount) -> plugin.getAdminConfigWriter().addLevelCostItem(
                    upgrade.id(), levelNumber, material, (int) amount),
                this::reopen);
            return;
        }
        if (slot == SLOT_REWARD) {
            // Typing "none", in any letter case, stores an empty string instead of the word.
            AdminPrompt.text(plugin, viewer,
                plugin.getMessages().raw("admin.upgrades.prompt-reward"),
                input -> plugin.getAdminConfigWriter().setLevelRewardMessage(upgrade.id(),
                    levelNumber, input.equalsIgnoreCase("none") ? "" : input),
                this::reopen);
            return;
        }
        if (slot >= ITEMS_START && slot <= ITEMS_END) {
            // cost items map onto consecutive slots, in config order
            int index = slot - ITEMS_START;
            List<CostRequirement.ItemCost> items = level.cost().items();
            if (index >= items.size()) {
                return;
            }
            CostRequirement.ItemCost item = items.get(index);
            // Shift-click removes the item by index at once, with no prompt. A plain click asks
            // for a new amount, and the cast truncates it, e.g. 4.7 becomes 4.
            if (event.getClick().isShiftClick()) {
                plugin.getAdminConfigWriter().removeLevelCostItem(
                    upgrade.id(), levelNumber, index);
                refresh();
            } else {
                String question = plugin.getMessages().line(
                    "admin.upgrades.prompt-edit-item",
                    Map.of("%material%", pretty(item.material())));
                AdminPrompt.number(plugin, viewer, question,
                    value -> plugin.getAdminConfigWriter().setLevelCostItemAmount(
                        upgrade.id(), levelNumber, index, (int) value),
                    this::reopen);
            }
        }
    }

    private void reopen() {
        // A new menu is built carrying the current cursors, because the prompt closed the
        // inventory.
        new AdminUpgradesMenu(plugin, viewer, upgradeIndex, levelIndex).open(plugin.getMenuManager());
    }

    private String pretty(Material material) {
        // Keeps the first letter upper-case, lower-cases the rest and turns underscores into
        // spaces, so GOLD_INGOT becomes "Gold ingot".
        return material.name().charAt(0)
            + material.name().substring(1).toLowerCase().replace('_', ' ');
    }

    /**
     * Callers pass already translated text. The meta check covers materials whose stack has no
     * item meta, such as AIR.
     */
    private ItemStack simple(Material material, String translatedName, List<String> translatedLore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(translatedName);
            meta.setLore(translatedLore);
            item.setItemMeta(meta);
        }
        return item;
    }
}
