/*
 * Edits player perk definitions one at a time. build shows the perk at index with its current
 * settings, and onClick turns each button into a prompt or a direct call to the admin config
 * writer. The perk list is read again from the config manager on every build and click. index is
 * the only state: build clamps it into the list, the arrows move it, and add and delete reposition
 * it. Prompts are given reopen, which builds a new menu at the current index.
 */
package net.lorletix.skyblock.gui.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lorletix.skyblock.Messages;
import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.PlayerUpgradeDefinition;
import net.lorletix.skyblock.gui.Menu;
import net.lorletix.skyblock.gui.MenuFrame;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;

/**
 * Menu de edicao de perks de jogador: navega perk por perk (prev/next) e tem botoes para
 * renomear, trocar material, efeito, amplificador, duracao, custo proprio e custo da equipe,
 * alem de adicionar e remover perks. As alteracoes sao gravadas pelo AdminConfigWriter.
 */
public class AdminPerksMenu extends Menu {

    /**
     * Navigation sits in the top row (prev 0, info 4, next 8), perk fields in slots 10 to 14,
     * costs at 20 and 21, and add and delete at 23 and 24.
     */
    private static final int SLOT_PREV = 0;
    private static final int SLOT_INFO = 4;
    private static final int SLOT_NEXT = 8;
    private static final int SLOT_RENAME = 10;
    private static final int SLOT_MATERIAL = 11;
    private static final int SLOT_EFFECT = 12;
    private static final int SLOT_AMPLIFIER = 13;
    private static final int SLOT_DURATION = 14;
    private static final int SLOT_COST_SELF = 20;
    private static final int SLOT_COST_TEAM = 21;
    private static final int SLOT_ADD_PERK = 23;
    private static final int SLOT_DELETE_PERK = 24;

    private final ShadowSkyBlockPlugin plugin;
    /**
     * Position in the perk list. Clicks change it, build clamps it, and reopen carries it into a
     * new menu.
     */
    private int index;

    public AdminPerksMenu(ShadowSkyBlockPlugin plugin, Player viewer, int index) {
        super(viewer);
        this.plugin = plugin;
        this.index = index;
    }

    @Override
    public String getTitle() {
        return plugin.getMessages().line("admin.perks.title");
    }

    @Override
    public int getSize() {
        return 54;
    }

    /**
     * Returns a new list each call in the config map's iteration order, and index is a position in
     * that order.
     */
    private List<PlayerUpgradeDefinition> perks() {
        return new ArrayList<>(plugin.getConfigManager().getPlayerUpgrades().values());
    }

    @Override
    public void build(Inventory inventory) {
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(), "admin");
        List<PlayerUpgradeDefinition> perks = perks();
        Messages messages = plugin.getMessages();
        // With no perks, only a notice at slot 22 and the back item are drawn, and onClick then
        // ignores every slot except back.
        if (perks.isEmpty()) {
            inventory.setItem(22, simple(Material.BARRIER, messages.line("admin.perks.no-perks"), List.of()));
            placeCommonItem(inventory, messages, plugin.getConfigManager().getCommonItem("back"));
            return;
        }
        // Clamps an out-of-range index after the list changes: 7 with three perks becomes 2, and
        // -1 becomes 0.
        index = Math.max(0, Math.min(index, perks.size() - 1));
        PlayerUpgradeDefinition perk = perks.get(index);

        inventory.setItem(SLOT_PREV, simple(Material.ARROW, messages.line("admin.perks.prev"), List.of()));
        inventory.setItem(SLOT_NEXT, simple(Material.ARROW, messages.line("admin.perks.next"), List.of()));

        // Shown 1-based, so index 0 of five perks reads "1" of "5".
        inventory.setItem(SLOT_INFO, simple(perk.display().material(),
                messages.line("admin.perks.info-name", Map.of(
                        "%index%", String.valueOf(index + 1),
                        "%total%", String.valueOf(perks.size()),
                        "%name%", perk.display().name())),
                messages.getList("admin.perks.info-lore", Map.of("%id%", perk.id()))));

        inventory.setItem(SLOT_RENAME, simple(Material.NAME_TAG,
                messages.line("admin.perks.rename-name"),
                messages.getList("admin.perks.rename-lore", Map.of("%name%", perk.display().name()))));

        inventory.setItem(SLOT_MATERIAL, simple(Material.ITEM_FRAME,
                messages.line("admin.perks.material-name"),
                messages.getList("admin.perks.material-lore", Map.of("%value%", perk.display().material().toString()))));

        inventory.setItem(SLOT_EFFECT, simple(Material.POTION,
                messages.line("admin.perks.effect-name"),
                messages.getList("admin.perks.effect-lore", Map.of("%value%", perk.effectType().getName()))));

        inventory.setItem(SLOT_AMPLIFIER, simple(Material.BLAZE_POWDER,
                messages.line("admin.perks.amplifier-name"),
                messages.getList("admin.perks.amplifier-lore", Map.of("%value%", String.valueOf(perk.amplifier())))));

        // Hours use integer division, so 5400 seconds shows 1.
        inventory.setItem(SLOT_DURATION, simple(Material.CLOCK,
                messages.line("admin.perks.duration-name"),
                messages.getList("admin.perks.duration-lore", Map.of(
                        "%seconds%", String.valueOf(perk.durationSeconds()),
                        "%hours%", String.valueOf(perk.durationSeconds() / 3600L)))));

        // Only the money part of each cost is shown.
        inventory.setItem(SLOT_COST_SELF, simple(Material.EMERALD,
                messages.line("admin.perks.cost-self-name"),
                messages.getList("admin.perks.cost-lore", Map.of("%value%", String.valueOf(perk.costSelf().money())))));

        inventory.setItem(SLOT_COST_TEAM, simple(Material.EMERALD_BLOCK,
                messages.line("admin.perks.cost-team-name"),
                messages.getList("admin.perks.cost-lore", Map.of("%value%", String.valueOf(perk.costTeam().money())))));

        inventory.setItem(SLOT_ADD_PERK, simple(Material.LIME_DYE,
                messages.line("admin.perks.add-name"),
                messages.getList("admin.perks.add-lore")));
        // The lore warns when this is the only perk left, which the delete button refuses to
        // remove.
        inventory.setItem(SLOT_DELETE_PERK, simple(Material.BARRIER,
                messages.line("admin.perks.delete-name"),
                List.of(messages.line(perks.size() <= 1 ? "admin.perks.delete-lore-last" : "admin.perks.delete-lore-ok"))));

        placeCommonItem(inventory, messages, plugin.getConfigManager().getCommonItem("back"));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        if (isCommonSlot(plugin.getConfigManager().getCommonItem("back"), slot)) {
            new AdminPanelMenu(plugin, viewer).open(plugin.getMenuManager());
            return;
        }
        // Read again on every click; index was last clamped by build.
        List<PlayerUpgradeDefinition> perks = perks();
        if (perks.isEmpty()) {
            return;
        }
        // Captured now, so the prompt callbacks below edit this perk's id even if index moves
        // before the answer arrives.
        PlayerUpgradeDefinition perk = perks.get(index);

        // The arrows stop at either end and redraw only when index actually moves.
        if (slot == SLOT_PREV) {
            if (index > 0) {
                index--;
                refresh();
            }
            return;
        }
        if (slot == SLOT_NEXT) {
            if (index < perks.size() - 1) {
                index++;
                refresh();
            }
            return;
        }
        if (slot == SLOT_RENAME) {
            AdminPrompt.text(plugin, viewer, plugin.getMessages().raw("admin.perks.prompt-rename"),
                    input -> plugin.getAdminConfigWriter().setPerkName(perk.id(), input), this::reopen);
            return;
        }
        if (slot == SLOT_MATERIAL) {
            AdminPrompt.text(plugin, viewer, plugin.getMessages().raw("admin.perks.prompt-material"),
                    input -> {
                        // The input is upper-cased before matching. An unknown name only sends an
                        // error and leaves the perk unchanged.
                        Material material = Material.matchMaterial(input.toUpperCase());
                        if (material != null) {
                            plugin.getAdminConfigWriter().setPerkMaterial(perk.id(), material);
                        } else {
                            viewer.sendMessage(plugin.getMessages().line("admin.prompt.error-unknown-material", Map.of("%value%", input)));
                        }
                    }, this::reopen);
            return;
        }
        if (slot == SLOT_EFFECT) {
            AdminPrompt.text(plugin, viewer, plugin.getMessages().raw("admin.perks.prompt-effect"),
                    input -> {
                        // The effect is looked up by its upper-cased name. An unknown name sends
                        // an error and changes nothing.
                        PotionEffectType effect = PotionEffectType.getByName(input.toUpperCase());
                        if (effect != null) {
                            plugin.getAdminConfigWriter().setPerkEffect(perk.id(), effect);
                        } else {
                            viewer.sendMessage(plugin.getMessages().line("admin.perks.error-unknown-effect", Map.of("%value%", input)));
                        }
                    }, this::reopen);
            return;
        }
        if (slot == SLOT_AMPLIFIER) {
            // The amplifier is rounded to an int, so 1.5 becomes 2.
            AdminPrompt.number(plugin, viewer, plugin.getMessages().raw("admin.perks.prompt-amplifier"),
                    value -> plugin.getAdminConfigWriter().setPerkAmplifier(perk.id(), (int) Math.round(value)), this::reopen);
            return;
        }
        if (slot == SLOT_DURATION) {
            // The duration is rounded to whole seconds, while the two costs below are passed
            // unrounded.
            AdminPrompt.number(plugin, viewer, plugin.getMessages().raw("admin.perks.prompt-duration"),
                    value -> plugin.getAdminConfigWriter().setPerkDuration(perk.id(), Math.round(value)), this::reopen);
            return;
        }
        if (slot == SLOT_COST_SELF) {
            AdminPrompt.number(plugin, viewer, plugin.getMessages().raw("admin.perks.prompt-cost-self"),
                    value -> plugin.getAdminConfigWriter().setPerkCostSelf(perk.id(), value), this::reopen);
            return;
        }
        if (slot == SLOT_COST_TEAM) {
            AdminPrompt.number(plugin, viewer, plugin.getMessages().raw("admin.perks.prompt-cost-team"),
                    value -> plugin.getAdminConfigWriter().setPerkCostTeam(perk.id(), value), this::reopen);
            return;
        }
        if (slot == SLOT_ADD_PERK) {
            AdminPrompt.text(plugin, viewer, plugin.getMessages().raw("admin.perks.prompt-add-id"),
                    input -> {
                        // The id is lower-cased with spaces turned into underscores, so "Night
                        // Vision" becomes "night_vision". Only empty input is rejected; no other
                        // character check happens here.
                        String id = input.toLowerCase().replace(' ', '_');
                        if (id.isEmpty()) {
                            viewer.sendMessage(plugin.getMessages().line("admin.perks.error-invalid-id"));
                            return;
                        }
                        plugin.getAdminConfigWriter().addPerk(id);
                        // Points index at the last position of the re-read list, and build clamps
                        // it if needed.
                        index = perks().size() - 1;
                    }, this::reopen);
            return;
        }
        if (slot == SLOT_DELETE_PERK) {
            // The last remaining perk can't be deleted, so this button never leaves the list
            // empty.
            if (perks.size() <= 1) {
                return;
            }
            plugin.getAdminConfigWriter().deletePerk(perk.id());
            // Steps back one so the perk before the deleted one is shown. Deleting at index 0
            // stays at 0.
            index = Math.max(0, index - 1);
            refresh();
        }
    }

    /**
     * Builds a new menu carrying the current index, so a prompt returns to the same position.
     */
    private void reopen() {
        new AdminPerksMenu(plugin, viewer, index).open(plugin.getMenuManager());
    }

    /**
     * An item with no meta is returned without a name or lore.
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
