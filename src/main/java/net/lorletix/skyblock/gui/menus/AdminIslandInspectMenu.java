/*
 * Shows an admin one island's full state in a 54-slot inventory and lets them change upgrade and
 * generator levels from it. openFor collects the owner and members, waits for their active player
 * perks to load, and only then builds the menu with that map, which build reads to draw one head
 * per member. build also draws the header, up to eight upgrade items, the generator item and the
 * economy item. onClick maps a clicked slot back to the same upgrade list and sends level changes
 * to the upgrade or generator service. A plain click redraws with the perk map already held, while
 * a prompt reopens through openFor, which loads the perks again.
 */
package net.lorletix.skyblock.gui.menus;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorletix.skyblock.Messages;
import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.GeneratorConfig;
import net.lorletix.skyblock.config.GeneratorPrestige;
import net.lorletix.skyblock.config.PlayerUpgradeDefinition;
import net.lorletix.skyblock.config.RoleDefinition;
import net.lorletix.skyblock.config.UpgradeDefinition;
import net.lorletix.skyblock.gui.Menu;
import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.island.Island;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Menu de admin com a visao completa de uma ilha: upgrades da ilha, nivel do gerador
 * (e prestigio atual), economia (banco/pontos/nivel) e membros com as suas perks de
 * jogador ativas. Em cada upgrade/gerador, clique esquerdo sobe um nivel, shift+clique
 * desce um nivel e clique direito pede o nivel exato.
 *
 * Aberto via {@link #openFor(ShadowSkyBlockPlugin, Player, Island)}, chamado pelo painel de admin.
 */
public class AdminIslandInspectMenu extends Menu {

    /**
     * Fixed slot layout: upgrades fill slots 9 to 16 (eight items) and members fill 27 to 44
     * (eighteen heads). Anything beyond those counts is not drawn.
     */
    private static final int SLOT_HEADER = 4;
    private static final int UPGRADES_START = 9;
    private static final int UPGRADES_END = 16;
    private static final int SLOT_GENERATOR = 20;
    private static final int SLOT_ECONOMY = 24;
    private static final int MEMBERS_START = 27;
    private static final int MEMBERS_END = 44;

    private final ShadowSkyBlockPlugin plugin;
    private final Island island;
    /** memberId -> perk ativa -> instante de expiracao (epoch segundos). */
    private final Map<UUID, Map<String, Long>> activePerksByMember;

    /**
     * Private so that every instance is created through openFor with its perk map already loaded.
     */
    private AdminIslandInspectMenu(ShadowSkyBlockPlugin plugin, Player viewer, Island island,
                                    Map<UUID, Map<String, Long>> activePerksByMember) {
        super(viewer);
        this.plugin = plugin;
        this.island = island;
        this.activePerksByMember = activePerksByMember;
    }

    /**
     * Carrega as perks de jogador ativas de todos os membros da ilha (owner + membros) e
     * so entao abre o menu.
     */
    public static void openFor(ShadowSkyBlockPlugin plugin, Player viewer, Island island) {
        // The owner comes first, then the members, and this order decides the head slots in build.
        List<UUID> members = allMembersOf(island);
        // The menu is built inside the callback, so nothing opens until perk data for the listed
        // members has arrived.
        plugin.getPlayerPerkService().loadActiveForMembersAsync(members, viewer,
                activePerks -> new AdminIslandInspectMenu(plugin, viewer, island, activePerks).open(plugin.getMenuManager()));
    }

    private static List<UUID> allMembersOf(Island island) {
        List<UUID> ids = new ArrayList<>();
        // The owner is added separately from getMembers, which is why the header counts 1 +
        // getMembers().size().
        ids.add(island.getOwner());
        ids.addAll(island.getMembers());
        return ids;
    }

    /**
     * Returns a fresh list each call, in the config map's iteration order. build and onClick both
     * use it, so slot 9 + i and index i name the same upgrade as long as the config isn't changed
     * between drawing and clicking.
     */
    private List<UpgradeDefinition> upgradeDefinitions() {
        return new ArrayList<>(plugin.getConfigManager().getUpgrades().values());
    }

    @Override
    public String getTitle() {
        return plugin.getMessages().line("admin.inspect.title");
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build(Inventory inventory) {
        // The frame is drawn first, so the items placed below replace it in any slot where they
        // overlap.
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(), "admin");
        Messages messages = plugin.getMessages();

        // The member count includes the owner, so an owner with three members shows 4. The world
        // name falls back to "-" when the island center has no world.
        inventory.setItem(SLOT_HEADER, headItem(island.getOwner(),
                messages.line("admin.inspect.header-name", Map.of("%owner%", offlineName(island.getOwner()))),
                messages.getList("admin.inspect.header-lore", Map.of(
                        "%members%", String.valueOf(1 + island.getMembers().size()),
                        "%max_members%", String.valueOf(island.getMaxMembers()),
                        "%world%", island.getCenter().getWorld() != null ? island.getCenter().getWorld().getName() : "-"))));

        // Stops at slot 16 even if more upgrades are configured, so extra definitions get no item
        // and can't be clicked.
        int slot = UPGRADES_START;
        for (UpgradeDefinition def : upgradeDefinitions()) {
            if (slot > UPGRADES_END) break;
            inventory.setItem(slot++, upgradeItem(def));
        }

        inventory.setItem(SLOT_GENERATOR, generatorItem());

        // When the economy service is available it formats the bank balance; otherwise the raw
        // number is printed. The level is derived from the island's points by the island level
        // config.
        inventory.setItem(SLOT_ECONOMY, simple(Material.GOLD_INGOT,
                messages.line("admin.inspect.economy-name"),
                messages.getList("admin.inspect.economy-lore", Map.of(
                        "%bank%", plugin.getEconomyService().isAvailable()
                                ? plugin.getEconomyService().format(island.getBankBalance())
                                : String.valueOf(island.getBankBalance()),
                        "%points%", String.valueOf(island.getPoints()),
                        "%level%", String.valueOf(plugin.getConfigManager().getIslandLevelConfig().levelFor(island.getPoints()))))));

        // Uses the same order as allMembersOf, so the owner takes slot 27 and at most eighteen
        // heads fit.
        slot = MEMBERS_START;
        for (UUID memberId : allMembersOf(island)) {
            if (slot > MEMBERS_END) break;
            inventory.setItem(slot++, memberItem(memberId));
        }

        // The back item goes last, and onClick checks its slot before any other.
        placeCommonItem(inventory, messages, plugin.getConfigManager().getCommonItem("back"));
    }

    private ItemStack upgradeItem(UpgradeDefinition def) {
        Messages messages = plugin.getMessages();
        int level = island.getUpgradeLevel(def.id());
        int max = def.maxLevel();
        // A switch expression over an enum with no default must cover every constant, so a new
        // upgrade type won't compile until it gets a case here.
        String value = switch (def.type()) {
            case RADIUS -> messages.line("admin.inspect.value-blocks",
                    Map.of("%amount%", String.valueOf(island.getRadius())));
            case MEMBER_LIMIT -> String.valueOf(island.getMaxMembers());
            // Used blocks are summed over every material the upgrade covers, and the limit is
            // baseLimit plus the cumulative upgrade amount. For example, 12 placed blocks with
            // base 20 and cumulative 30 shows "12/50".
            case BLOCK_LIMIT -> {
                int used = 0;
                for (Material material : def.materials()) {
                    used += island.getBlockCount(material);
                }
                int limit = def.baseLimit() + plugin.getUpgradeService().cumulativeAmount(def, level);
                yield messages.line("admin.inspect.value-blocks",
                        Map.of("%amount%", used + "/" + limit));
            }
            // The boost types show the cumulative amount as a percentage, so 15 becomes "+15%".
            case CROP_BOOST, XP_BOOST, MOB_DROP_BOOST, SPAWNER_BOOST ->
                    "+" + plugin.getUpgradeService().cumulativeAmount(def, level) + "%";
        };
        return simple(def.display().material(),
                messages.line("admin.inspect.upgrade-name", Map.of("%name%", def.display().name())),
                messages.getList("admin.inspect.upgrade-lore", Map.of(
                        "%level%", String.valueOf(level),
                        "%max%", String.valueOf(max),
                        "%value%", value)));
    }

    /**
     * A missing or disabled generator config gives a lore-only item with no level data. Otherwise
     * the item shows the level, the max level and the current prestige name, or "-" when there is
     * no prestige.
     */
    private ItemStack generatorItem() {
        Messages messages = plugin.getMessages();
        GeneratorConfig generatorConfig = plugin.getGeneratorService().config();
        if (generatorConfig == null || !generatorConfig.enabled()) {
            return simple(Material.HOPPER, messages.line("admin.inspect.generator-name"),
                    messages.getList("admin.inspect.generator-disabled-lore"));
        }
        GeneratorPrestige prestige = plugin.getGeneratorService().currentPrestige(island);
        return simple(Material.HOPPER, messages.line("admin.inspect.generator-name"),
                messages.getList("admin.inspect.generator-lore", Map.of(
                        "%level%", String.valueOf(island.getGeneratorLevel()),
                        "%max%", String.valueOf(generatorConfig.maxLevel()),
                        "%name%", prestige != null ? prestige.displayName() : "-")));
    }

    /**
     * The owner gets its own name line with no role, while others show name and role. Each active
     * perk line uses the configured display name, or the raw perk id when the config has no
     * definition for it.
     */
    private ItemStack memberItem(UUID memberId) {
        Messages messages = plugin.getMessages();
        boolean isOwner = island.isOwner(memberId);
        String name = isOwner
                ? messages.line("admin.inspect.member-owner-name", Map.of("%name%", offlineName(memberId)))
                : messages.line("admin.inspect.member-name", Map.of("%name%", offlineName(memberId),
                "%role%", roleName(memberId)));
        List<String> lore = new ArrayList<>();
        lore.add(messages.line("admin.inspect.member-lore-header"));
        // Members missing from the loaded map are shown as having no active perks.
        Map<String, Long> active = activePerksByMember.getOrDefault(memberId, Map.of());
        if (active.isEmpty()) {
            lore.add(messages.line("admin.inspect.member-lore-none"));
        } else {
            // A single timestamp is taken so that every remaining time is measured from the same
            // moment.
            long now = Instant.now().getEpochSecond();
            for (Map.Entry<String, Long> entry : active.entrySet()) {
                PlayerUpgradeDefinition def = plugin.getConfigManager().getPlayerUpgrade(entry.getKey());
                String perkName = def != null ? messages.translate(def.display().name()) : entry.getKey();
                // Expiry is in epoch seconds, and a perk already past it shows 0 rather than a
                // negative time.
                long remaining = Math.max(0L, entry.getValue() - now);
                lore.add(messages.line("admin.inspect.member-lore-perk",
                        Map.of("%name%", perkName, "%remaining%", formatDuration(remaining))));
            }
        }
        return headItem(memberId, name, lore);
    }

    /**
     * Falls back to "?" when the member's role id has no role definition.
     */
    private String roleName(UUID memberId) {
        RoleDefinition role = plugin.getConfigManager().getRole(island.getRoleId(memberId));
        return role != null ? plugin.getMessages().translate(role.displayName()) : "?";
    }

    /**
     * Shows only the largest whole unit, truncated: 5400 gives "1h", 90 gives "1m" and 45 gives
     * "45s".
     */
    private String formatDuration(long seconds) {
        if (seconds >= 3600) return (seconds / 3600) + "h";
        if (seconds >= 60) return (seconds / 60) + "m";
        return seconds + "s";
    }

    /**
     * When the server has no name for a player, the first eight characters of the UUID string are
     * shown instead.
     */
    private String offlineName(UUID id) {
        OfflinePlayer offline = Bukkit.getOfflinePlayer(id);
        return offline.getName() != null ? offline.getName() : id.toString().substring(0, 8);
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // This is a raw slot, so clicks in the viewer's own inventory below the 54 slots fall
        // outside every range checked here.
        int slot = event.getRawSlot();
        if (isCommonSlot(plugin.getConfigManager().getCommonItem("back"), slot)) {
            new AdminPanelMenu(plugin, viewer).open(plugin.getMenuManager());
            return;
        }
        if (slot >= UPGRADES_START && slot <= UPGRADES_END) {
            List<UpgradeDefinition> defs = upgradeDefinitions();
            // Slot 11 gives index 2, the third upgrade. Slots past the number of upgrades are
            // ignored.
            int index = slot - UPGRADES_START;
            if (index < defs.size()) {
                handleUpgradeClick(event, defs.get(index));
            }
            return;
        }
        if (slot == SLOT_GENERATOR) {
            handleGeneratorClick(event);
        }
    }

    /**
     * A right click asks for an exact level. Otherwise a left click adds one level and a
     * shift-left click removes one.
     */
    private void handleUpgradeClick(InventoryClickEvent event, UpgradeDefinition def) {
        int currentLevel = island.getUpgradeLevel(def.id());
        if (event.isRightClick()) {
            String question = plugin.getMessages().line("admin.inspect.prompt-set-level",
                    Map.of("%max%", String.valueOf(def.maxLevel()), "%name%",
                            plugin.getMessages().translate(def.display().name())));
            // The input is rounded to an int (2.6 becomes 3) and passed to the service as is. The
            // reopen callback goes through openFor, so member perks reload.
            AdminPrompt.number(plugin, viewer, question,
                    value -> plugin.getUpgradeService().setLevelDirectly(island, def, (int) Math.round(value)),
                    this::reopen);
            return;
        }
        // Shift-right clicks already took the prompt branch above, so only shift-left lowers the
        // level. Current level plus or minus one is passed without any bound check here.
        int delta = event.isShiftClick() ? -1 : 1;
        plugin.getUpgradeService().setLevelDirectly(island, def, currentLevel + delta);
        // refresh redraws using the perk map loaded when the menu was opened.
        refresh();
    }

    private void handleGeneratorClick(InventoryClickEvent event) {
        // Does nothing when the generator service reports that it is disabled.
        if (!plugin.getGeneratorService().isEnabled()) return;
        int currentLevel = island.getGeneratorLevel();
        if (event.isRightClick()) {
            String question = plugin.getMessages().line("admin.inspect.prompt-set-level",
                    Map.of("%max%", String.valueOf(plugin.getGeneratorService().config().maxLevel()),
                            "%name%", plugin.getMessages().line("admin.inspect.generator-name")));
            // Same prompt flow as for upgrades, but the max level in the question comes from the
            // generator config.
            AdminPrompt.number(plugin, viewer, question,
                    value -> plugin.getGeneratorService().setLevelDirectly(island, (int) Math.round(value)),
                    this::reopen);
            return;
        }
        int delta = event.isShiftClick() ? -1 : 1;
        plugin.getGeneratorService().setLevelDirectly(island, currentLevel + delta);
        refresh();
    }

    /**
     * Goes through openFor so member perks are loaded again, unlike refresh.
     */
    private void reopen() {
        openFor(plugin, viewer, island);
    }

    /**
     * Sets owner, name and lore only when the meta is a SkullMeta; otherwise a bare head is
     * returned.
     */
    private ItemStack headItem(UUID playerId, String translatedName, List<String> translatedLore) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        if (item.getItemMeta() instanceof SkullMeta meta) {
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(playerId));
            meta.setDisplayName(translatedName);
            meta.setLore(translatedLore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * An item whose type has no meta is returned without a name or lore.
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
