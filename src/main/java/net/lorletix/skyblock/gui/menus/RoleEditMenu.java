/*
 * Lists every configured role as a dye item for one island member, highest priority first, and
 * assigns the clicked role to that member. build copies and sorts the roles into the roles field,
 * and onClick indexes that same list with the current page, so a click maps to what the last build
 * drew. The page size comes from the frame's inner capacity for the configured menu size and is
 * used by both paging and click mapping. After a role change, or through the back button, control
 * returns to the member list menu.
 */
package net.lorletix.skyblock.gui.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.MenuDefinition;
import net.lorletix.skyblock.config.MenuSlotItem;
import net.lorletix.skyblock.config.RoleDefinition;
import net.lorletix.skyblock.gui.ItemBuilder;
import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.gui.PaginatedMenu;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandPermission;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Selector de roles de un miembro concreto. Permite cambiar el rol del miembro.
 */
public class RoleEditMenu extends PaginatedMenu {

    private final ShadowSkyBlockPlugin plugin;
    private final Island island;
    /**
     * UUID of the member whose role is edited, which need not be the viewer who clicks.
     */
    private final UUID targetId;

    /** Huecos interiores disponibles según el tamaño del menú (al menos uno). */
    private int pageSize() {
        // Floored at 1 so the page arithmetic in getTotalPages, build and onClick never works with
        // a zero page size.
        return Math.max(1, MenuFrame.capacity(getSize()));
    }

    /**
     * Snapshot from the latest build that onClick reads, so it stays empty until the menu has been
     * built once.
     */
    private List<RoleDefinition> roles = new ArrayList<>();

    public RoleEditMenu(ShadowSkyBlockPlugin plugin, Island island, Player viewer, UUID targetId) {
        super(viewer);
        this.plugin = plugin;
        this.island = island;
        this.targetId = targetId;
    }

    private MenuDefinition definition() {
        return plugin.getConfigManager().getMenu("role-edit");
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
        int total = plugin.getConfigManager().getRoles().size();
        // Rounds up and never returns fewer than one page: 10 roles with a page size of 7 give
        // ceil(10/7) = 2 pages, and 0 roles still give 1.
        return Math.max(1, (int) Math.ceil(total / (double) pageSize()));
    }

    @Override
    public void build(Inventory inventory) {
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(), "role-edit");

        roles = new ArrayList<>(plugin.getConfigManager().getRoles().values());
        // Descending priority, so a role with priority 5 is drawn before one with priority 1.
        roles.sort((a, b) -> Integer.compare(b.priority(), a.priority()));

        // Page 1 with a page size of 7 draws indices 7 to 13, clipped to the end of the list.
        int start = page * pageSize();
        int end = Math.min(start + pageSize(), roles.size());
        int slot = 0;
        for (int i = start; i < end; i++) {
            inventory.setItem(MenuFrame.inner(getSize(), slot++), buildRoleItem(roles.get(i)));
        }

        placeNavItem(inventory, "prev-page", page > 0);
        placeNavItem(inventory, "next-page", page < getTotalPages() - 1);
        placeNavItem(inventory, "back", true);
    }

    private ItemStack buildRoleItem(RoleDefinition role) {
        // Compares against the member's stored role id, so the lime dye marks the role the target
        // holds now.
        boolean current = role.id().equals(island.getRoleId(targetId));
        ItemStack item = new ItemStack(current ? Material.LIME_DYE : Material.GRAY_DYE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getMessages().translate(role.displayName()));
            List<String> lore = new ArrayList<>();
            for (IslandPermission perm : role.permissions()) {
                lore.add(plugin.getMessages().translate("&8- &7" + perm.name()));
            }
            // An empty permission set still gets a lore line, so the item is not blank above the
            // status line.
            if (lore.isEmpty()) lore.add(plugin.getMessages().line("gui.roles.no-permissions"));
            lore.add("");
            lore.add(plugin.getMessages().line(current ? "gui.roles.current" : "gui.roles.click-assign"));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private void placeNavItem(Inventory inventory, String key, boolean visible) {
        // Hidden buttons are simply not placed, so page 0 shows no previous arrow and the last
        // page shows no next arrow.
        if (!visible) return;
        MenuSlotItem nav = plugin.getConfigManager().getCommonItem(key);
        if (nav != null) ItemBuilder.place(inventory, nav.slot(), ItemBuilder.build(plugin.getMessages(), nav.template()));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();

        if (isNavSlot(slot, "next-page")) { nextPage(); return; }
        if (isNavSlot(slot, "prev-page")) { prevPage(); return; }
        if (isNavSlot(slot, "back")) {
            new MemberListMenu(plugin, island, viewer).open(plugin.getMenuManager());
            return;
        }

        // indexOf gives a negative value for border slots; checking inner as well as the list
        // bound stops border clicks and clicks past the last role on the final page from selecting
        // anything.
        int inner = MenuFrame.indexOf(slot, getSize());
        int clicked = page * pageSize() + inner;
        if (inner < 0 || clicked >= roles.size()) return;

        RoleDefinition selected = roles.get(clicked);
        plugin.getIslandManager().setMemberRole(island, targetId, selected.id());
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetId);
        String targetName = target.getName();
        // Falls back to the UUID text when the server knows no name for the member.
        if (targetName == null) targetName = targetId.toString();
        plugin.getMessages().send(viewer, "island.role-changed", "%player%", targetName);
        new MemberListMenu(plugin, island, viewer).open(plugin.getMenuManager());
    }

    private boolean isNavSlot(int slot, String key) {
        MenuSlotItem nav = plugin.getConfigManager().getCommonItem(key);
        // Compares the click with the configured slot after safeSlot adjusts it for this menu's
        // size.
        return nav != null && ItemBuilder.safeSlot(nav.slot(), getSize()) == slot;
    }
}
