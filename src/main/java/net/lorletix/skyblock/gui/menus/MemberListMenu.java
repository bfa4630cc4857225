/*
 * Lists an island's owner followed by its members as player heads, paged through PaginatedMenu's
 * page field. build rebuilds memberIds from the island on each draw. onClick maps a clicked inner
 * slot back into that list using the same page arithmetic, so clicks resolve against the list from
 * the latest build. A plain click opens the role editor and a shift click removes the member. Both
 * actions depend on the viewer's role permission, which the owner always has, and the owner is
 * never a target.
 */
package net.lorletix.skyblock.gui.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Salos narių sąrašo GUI. Kiekvienas žaidėjas rodomas kaip jo galva su rolės pavadinimu
 * lore'e. Owner visada pirmas.
 * Paprastas paspaudimas atidaro {@link RoleEditMenu}; shift+paspaudimas išmeta narį.
 */
public class MemberListMenu extends PaginatedMenu {

    /**
     * Taken from MenuFrame so that page counting and slot indexing use the same count.
     */
    private static final int PAGE_SIZE = MenuFrame.PAGE_SIZE;
    private final ShadowSkyBlockPlugin plugin;
    private final Island island;
    /**
     * The owner is at index 0 and members follow; onClick indexes into this list.
     */
    private List<UUID> memberIds = new ArrayList<>();

    public MemberListMenu(ShadowSkyBlockPlugin plugin, Island island, Player viewer) {
        super(viewer);
        this.plugin = plugin;
        this.island = island;
    }

    private MenuDefinition def() {
        return plugin.getConfigManager().getMenu("member-list");
    }

    @Override public String getTitle() {
        return plugin.getMessages().translate(def().title());
    }
    @Override public int getSize() {
        return def().size();
    }
    @Override protected int getTotalPages() {
        // Counts the owner plus the members: with a page size of 10, ten members give 11 entries
        // and 2 pages.
        int total = 1 + island.getMembers().size(); // owner + nariai
        return Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
    }

    @Override
    public void build(Inventory inv) {
        MenuFrame.draw(inv, plugin.getMessages(), plugin.getConfigManager(), "member-list");
        // Rebuilt on every draw so that kicks and other membership changes show after a refresh.
        memberIds = new ArrayList<>();
        memberIds.add(island.getOwner());
        memberIds.addAll(island.getMembers());

        // With a page size of 10 and 14 entries, page 1 covers indexes 10 to 13 and fills four
        // inner slots.
        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, memberIds.size());
        int slot = 0;
        for (int i = start; i < end; i++) {
            inv.setItem(MenuFrame.inner(getSize(), slot++), buildHead(memberIds.get(i)));
        }

        // Previous appears only after the first page and next only before the last; back is always
        // shown.
        placeNavItem(inv, "prev-page", page > 0);
        placeNavItem(inv, "next-page", page < getTotalPages() - 1);
        placeNavItem(inv, "back", true);
    }

    private ItemStack buildHead(UUID playerId) {
        OfflinePlayer op = Bukkit.getOfflinePlayer(playerId);
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        if (head.getItemMeta() instanceof SkullMeta sm) {
            sm.setOwningPlayer(op);
            boolean isOwner = island.isOwner(playerId);
            String roleName;
            if (isOwner) {
                roleName = plugin.getMessages().raw("gui.members.owner");
            } else {
                // The role is looked up by the member's role id; when no definition is found, the
                // unknown-role text is shown instead.
                RoleDefinition role = plugin.getConfigManager().getRole(island.getRoleId(playerId));
                roleName = role != null ? role.displayName() : plugin.getMessages().raw("gui.members.unknown-role");
            }
            // The name can be null for a player the server has no name for, so the UUID string is
            // shown in that case.
            String name = op.getName() != null ? op.getName() : playerId.toString();
            sm.setDisplayName(plugin.getMessages().translate("&f" + name));
            List<String> lore = new ArrayList<>();
            lore.add(plugin.getMessages().line("gui.members.role", Map.of("%role%", roleName)));
            // The owner's head gets no click hints because clicks on the owner are ignored.
            if (!isOwner) {
                lore.add(plugin.getMessages().line("gui.members.click-role"));
                lore.add(plugin.getMessages().line("gui.members.click-kick"));
            }
            sm.setLore(lore);
            head.setItemMeta(sm);
        }
        return head;
    }

    private void placeNavItem(Inventory inv, String key, boolean show) {
        if (!show) return;
        MenuSlotItem item = plugin.getConfigManager().getCommonItem(key);
        // Placed at the raw configured slot, the same value isNavSlot compares against.
        if (item != null) inv.setItem(item.slot(), ItemBuilder.build(plugin.getMessages(), item.template()));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        // Navigation slots are checked before member slots, so they take precedence.
        if (isNavSlot(slot, "next-page")) { nextPage(); return; }
        if (isNavSlot(slot, "prev-page")) { prevPage(); return; }
        if (isNavSlot(slot, "back")) {
            new IslandControlPanelMenu(plugin, island, viewer).open(plugin.getMenuManager());
            return;
        }

        // On page 2 with a page size of 10, inner position 3 maps to index 23.
        int index = page * PAGE_SIZE + MenuFrame.indexOf(slot, getSize());
        int inner = MenuFrame.indexOf(slot, getSize());
        // Clicks outside the inner area, or past the end of the list on the last page, do nothing.
        if (inner < 0 || index >= memberIds.size()) return;
        UUID target = memberIds.get(index);
        if (island.isOwner(target)) return; // owner'io keisti negalima

        // Only shift-left and shift-right kick the member; every other click type opens the role
        // editor.
        if (event.getClick() == ClickType.SHIFT_LEFT || event.getClick() == ClickType.SHIFT_RIGHT) {
            handleKick(target);
        } else {
            handleOpenRoleEdit(target);
        }
    }

    private boolean isNavSlot(int clicked, String key) {
        MenuSlotItem item = plugin.getConfigManager().getCommonItem(key);
        return item != null && item.slot() == clicked;
    }

    private boolean hasPermission(IslandPermission permission) {
        // The owner passes every check; anyone else needs a role that grants the permission, and a
        // missing role denies it.
        if (island.isOwner(viewer.getUniqueId())) return true;
        RoleDefinition role = plugin.getConfigManager().getRole(island.getRoleId(viewer.getUniqueId()));
        return role != null && role.has(permission);
    }

    private void handleKick(UUID target) {
        if (!hasPermission(IslandPermission.KICK_MEMBERS)) {
            plugin.getMessages().send(viewer, "general.no-permission");
            return;
        }
        // The member is removed first, then refresh rebuilds memberIds and the page count from the
        // island.
        plugin.getIslandManager().removeMember(island, target);
        refresh();
    }

    private void handleOpenRoleEdit(UUID target) {
        if (!hasPermission(IslandPermission.MANAGE_ROLES)) {
            plugin.getMessages().send(viewer, "general.no-permission");
            return;
        }
        new RoleEditMenu(plugin, island, viewer, target).open(plugin.getMenuManager());
    }
}
