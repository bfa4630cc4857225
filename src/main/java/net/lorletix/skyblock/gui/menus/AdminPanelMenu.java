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
 * esta (ver {@link AdminIslandInspectMenu}).
 */
public class AdminPanelMenu extends Menu {

    /**
     * Slot 13 is the centre of the 27-slot inventory.
     */
    private static final int SLOT_INSPECT = 13;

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
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(), "admin");
        inventory.setItem(SLOT_INSPECT, simple(Material.SPYGLASS,
                plugin.getMessages().line("admin.panel.inspect-name"),
                plugin.getMessages().getList("admin.panel.inspect-lore")));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // Every slot other than the inspect button is ignored, including the frame.
        if (event.getRawSlot() != SLOT_INSPECT) {
            return;
        }
        // This inspects the island the admin is standing in, not an island the admin belongs to.
        Island island = plugin.getIslandManager().getIslandAt(viewer.getLocation());
        if (island == null) {
            viewer.sendMessage(plugin.getMessages().line("admin.panel.inspect-not-on-island"));
            return;
        }
        // The panel is closed first because the inspect menu only opens after its asynchronous
        // load finishes.
        viewer.closeInventory();
        AdminIslandInspectMenu.openFor(plugin, viewer, island);
    }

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
