/*
 * Root of the admin tools: a 27-slot menu with four buttons, three of which open the generator,
 * upgrade and perk editors. The inspect button looks up the island at the viewer's current
 * location and hands it to the island inspect menu, or sends a message when the viewer is not
 * standing on one.
 */
package net.lorletix.skyblock.gui.menus;

import java.util.List;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.gui.Menu;
import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.island.Island;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Menu raiz do painel de admin: tem o botao de visao completa da ilha em que o admin
 * esta (ver {@link AdminIslandInspectMenu}) e os botoes dos editores de gerador,
 * upgrades e perks.
 */
public class AdminPanelMenu extends Menu {

    /**
     * The four buttons sit side by side in the middle row, slots 11 to 14, with inspect at 13.
     */
    private static final int SLOT_INSPECT = 13;
    private static final int SLOT_GENERATOR = 11;
    private static final int SLOT_UPGRADES = 12;
    private static final int SLOT_PERKS = 14;

    private final ShadowSkyBlockPlugin plugin;

    public AdminPanelMenu(ShadowSkyBlockPlugin plugin, Player viewer) {
        super(viewer);
        this.plugin = plugin;
    }

    @Override
    public String getTitle() {
        return plugin.getMessages().line("admin.panel.title");
    }

    @Override
    public int getSize() {
        return 27;
    }

    @Override
    public void build(Inventory inventory) {
        // The frame is drawn first, so the buttons below replace whatever it put in their slots.
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(), "admin");
        // Unlike the editor menus, no back item is placed here.
        inventory.setItem(SLOT_INSPECT, simple(Material.SPYGLASS,
                plugin.getMessages().line("admin.panel.inspect-name"),
                plugin.getMessages().getList("admin.panel.inspect-lore")));
        inventory.setItem(SLOT_GENERATOR, simple(Material.COBBLESTONE,
                plugin.getMessages().line("admin.panel.generator-name"),
                plugin.getMessages().getList("admin.panel.generator-lore")));
        inventory.setItem(SLOT_UPGRADES, simple(Material.ANVIL,
                plugin.getMessages().line("admin.panel.upgrades-name"),
                plugin.getMessages().getList("admin.panel.upgrades-lore")));
        inventory.setItem(SLOT_PERKS, simple(Material.POTION,
                plugin.getMessages().line("admin.panel.perks-name"),
                plugin.getMessages().getList("admin.panel.perks-lore")));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // The editors open on their first entry. Every other slot but the inspect button is
        // ignored, including the frame.
        switch (event.getRawSlot()) {
            case SLOT_GENERATOR -> new AdminGeneratorMenu(plugin, viewer, 0).open(plugin.getMenuManager());
            case SLOT_UPGRADES -> new AdminUpgradesMenu(plugin, viewer, 0, 0).open(plugin.getMenuManager());
            case SLOT_PERKS -> new AdminPerksMenu(plugin, viewer, 0).open(plugin.getMenuManager());
            default -> { }
        }
        // An editor click has already opened its menu by this point, so it returns here along with
        // every other non-inspect slot.
        if (event.getRawSlot() != SLOT_INSPECT) {
            return;
        }
        // Uses the viewer's position, not an island they own, so an admin must stand inside an
        // island to inspect it.
        Island island = plugin.getIslandManager().getIslandAt(viewer.getLocation());
        if (island == null) {
            viewer.sendMessage(plugin.getMessages().line("admin.panel.inspect-not-on-island"));
            return;
        }
        // The inspect menu opens only from its perk-load callback, so the panel is closed now
        // rather than left on screen until then.
        viewer.closeInventory();
        AdminIslandInspectMenu.openFor(plugin, viewer, island);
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
