/*
 * Shows each schematic file returned by the schematic service as a grass block, page by page, and
 * on a click closes the menu and builds the player's island from the chosen file. applyChoice
 * creates the island if none was given, records the file name, then pastes asynchronously. The
 * follow-up runs on the scheduler region at the island center and either clears signs and
 * containers, lays a spawn anchor block and a starter chest, or generates the default island when
 * pasting failed. A final task bound to the viewer sets the home and teleports them there.
 */
package net.lorletix.skyblock.gui.menus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.MenuDefinition;
import net.lorletix.skyblock.config.MenuSlotItem;
import net.lorletix.skyblock.gui.ItemBuilder;
import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.gui.PaginatedMenu;
import net.lorletix.skyblock.island.ChestFiller;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandGenerator;
import net.lorletix.skyblock.island.SignCleaner;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Selector de esquema inicial. Cada esquema aparece como item; al clicar se
 * pega ese esquema en el centro de la isla del jugador y se le lleva allí.
 */
public class SchematicPickerMenu extends PaginatedMenu {

    private final ShadowSkyBlockPlugin plugin;
    /**
     * Not final because applyChoice fills it with a newly created island when the menu was opened
     * without one.
     */
    private Island island;

    private static final int PAGE_SIZE = MenuFrame.PAGE_SIZE;
    /**
     * File list from the last build; onClick maps click positions into it, so it has to match what
     * is on screen.
     */
    private List<File> schematics = new ArrayList<>();

    /** {@code island} puede ser {@code null}: entonces se crea la isla al elegir. */
    public SchematicPickerMenu(ShadowSkyBlockPlugin plugin, Island island, Player viewer) {
        super(viewer);
        this.plugin = plugin;
        this.island = island;
    }

    private MenuDefinition definition() {
        return plugin.getConfigManager().getMenu("schematic-picker");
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
        int total = plugin.getSchematicService().listSchematics().size();
        // Rounds up with a floor of one page: if the page size were 9, 19 files would give 3
        // pages, and an empty list still gives 1.
        return Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
    }

    @Override
    public void build(Inventory inventory) {
        MenuFrame.draw(inventory, plugin.getMessages(), plugin.getConfigManager(), "schematic-picker");

        schematics = plugin.getSchematicService().listSchematics();
        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, schematics.size());
        int slot = 0;
        for (int i = start; i < end; i++) {
            inventory.setItem(MenuFrame.inner(getSize(), slot++), buildSchematicItem(schematics.get(i)));
        }

        placeNavItem(inventory, "prev-page", page > 0);
        placeNavItem(inventory, "next-page", page < getTotalPages() - 1);
    }

    private ItemStack buildSchematicItem(File file) {
        // Strips a trailing .schem or .schematic in any letter case, so "Tower.SCHEM" is shown as
        // Tower; other extensions stay in the name.
        String name = file.getName().replaceAll("(?i)\\.(schem|schematic)$", "");
        ItemStack item = new ItemStack(Material.GRASS_BLOCK);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getMessages().translate("&a" + name));
            meta.setLore(List.of(plugin.getMessages().line("gui.schematics.click")));
            item.setItemMeta(meta);
        }
        return item;
    }

    private void placeNavItem(Inventory inventory, String key, boolean visible) {
        if (!visible) return;
        MenuSlotItem nav = plugin.getConfigManager().getCommonItem(key);
        if (nav != null) inventory.setItem(nav.slot(), ItemBuilder.build(plugin.getMessages(), nav.template()));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();

        if (isNavSlot(slot, "next-page")) { nextPage(); return; }
        if (isNavSlot(slot, "prev-page")) { prevPage(); return; }

        int inner = MenuFrame.indexOf(slot, getSize());
        // Border clicks give a negative inner index and are rejected before the list is read.
        int clicked = page * PAGE_SIZE + inner;
        if (inner < 0 || clicked >= schematics.size()) return;

        File chosen = schematics.get(clicked);
        // Closes the menu first; the block work happens later, in the paste callback.
        viewer.closeInventory();
        applyChoice(chosen);
    }

    /**
     * Aplica el esquema elegido: lo pega en el centro de la isla o, si falla,
     * genera la isla por defecto; después fija el hogar y teletransporta.
     */
    private void applyChoice(File chosen) {
        // The island is created here, at click time, only for viewers who opened the menu without
        // one.
        if (island == null) island = plugin.getIslandManager().createIsland(viewer.getUniqueId());
        // The schematic id is stored and saved before the paste, so it is recorded even when
        // pasting fails and the default island is generated instead.
        island.setSchematicId(chosen.getName());
        plugin.getIslandManager().save(island);

        Location center = island.getCenter();
        // Read now, on the clicking thread, and captured for the callback.
        List<ItemStack> chestItems = plugin.getConfigManager().getStarterChestItems();
        plugin.getSchematicService().paste(chosen, center)
                .thenAccept(ok -> plugin.scheduler().region(center, () -> {
                    Location spawn;
                    if (ok) {
                        // Quita los letreros dentro del radio de la isla.
                        World world = center.getWorld();
                        // Vertical extents are given relative to the center: with a minimum height
                        // of -64, a maximum height of 320 and a center at y 100, signs are cleared
                        // 164 blocks down and 219 blocks up within radius r.
                        int r = island.getRadius();
                        int bottom = world.getMinHeight();
                        int top = world.getMaxHeight() - 1;
                        SignCleaner.removeAllSigns(world, center, r,
                                center.getBlockY() - bottom, top - center.getBlockY());
                        // Vacía los contenedores del área pegada antes de poner el cofre inicial.
                        ChestFiller.clearContainersIn(world,
                                center.getBlockX() - r, bottom, center.getBlockZ() - r,
                                center.getBlockX() + r, top, center.getBlockZ() + r);
                        // Runs after sign and container clearing, so the anchor and starter chest
                        // placed next are neither stripped nor emptied.
                        spawn = findSurfaceAbove(center);
                        handleChest(center.getWorld(), spawn, chestItems);
                    } else {
                        // Without a pasted schematic the generator builds the default island, and
                        // the spawn is one block above the center, centered on that block.
                        IslandGenerator.generate(center, chestItems, plugin);
                        spawn = center.clone().add(0.5, 1.0, 0.5);
                    }
                    // Yaw and pitch are copied from where the viewer is looking so the teleport
                    // keeps their facing; the second runnable given to runFor only stores the
                    // home, with no teleport or message.
                    plugin.scheduler().runFor(viewer, () -> {
                        spawn.setYaw(viewer.getLocation().getYaw());
                        spawn.setPitch(viewer.getLocation().getPitch());
                        plugin.getIslandManager().setHome(island, spawn, false);
                        viewer.teleportAsync(spawn);
                        plugin.getMessages().send(viewer, "island.create-success");
                    }, () -> plugin.getIslandManager().setHome(island, spawn, false));
                }));
    }

    /**
     * Busca el bloque más alto sobre el centro (sin contar hojas), lo convierte
     * en el bloque de anclaje del spawn y devuelve la posición justo encima.
     */
    private Location findSurfaceAbove(Location center) {
        World world = center.getWorld();
        int x = center.getBlockX();
        int z = center.getBlockZ();
        int groundY = world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
        // Placed with physics off, so the anchor does not trigger neighbour block updates.
        world.getBlockAt(x, groundY, z).setType(spawnAnchorMaterial(), false);
        // Adding 0.5 to x and z centers the spawn on the block; for a top block at y 70 the player
        // stands at y 71.
        return new Location(world, x + 0.5, groundY + 1, z + 0.5);
    }

    private Material spawnAnchorMaterial() {
        // Configurable in config.yml, with dirt when the key is missing or names no material.
        return configuredMaterial("island.spawn-anchor-material", Material.DIRT);
    }

    private void handleChest(World world, Location spawnSurface, List<ItemStack> chestItems) {
        Material chestMaterial = configuredMaterial("island.starter-platform.chest-material", Material.CHEST);
        Material signMaterial = configuredMaterial("island.starter-platform.sign-material", Material.OAK_SIGN);

        ChestFiller.createFallbackChest(world, spawnSurface, chestItems,
                plugin.getConfigManager().getFallbackChestSignLines(),
                chestMaterial, signMaterial, spawnAnchorMaterial());
    }

    private boolean isNavSlot(int slot, String key) {
        MenuSlotItem nav = plugin.getConfigManager().getCommonItem(key);
        return nav != null && nav.slot() == slot;
    }

    private Material configuredMaterial(String path, Material fallback) {
        // The fallback's enum name is the default string, so a missing key yields the fallback
        // silently, while an unknown name logs a warning and also yields the fallback.
        Material material = Material.matchMaterial(plugin.getConfig().getString(path, fallback.name()));
        if (material == null) {
            plugin.getLogger().warning("'" + path + "' in config.yml is not a valid material: using "
                    + fallback + ".");
            return fallback;
        }
        return material;
    }
}
