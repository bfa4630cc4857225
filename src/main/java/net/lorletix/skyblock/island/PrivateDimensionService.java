/*
 * Builds and finds each island's arrival point in the private Nether and End worlds named in the
 * config. A platform sits at x equal to slot times spacing, z 0, at the island height. The ensure
 * methods move work onto the thread that owns that spot through onOwner. They then either paste a
 * configured schematic or lay a flat square with a portal. The returned future holds where the
 * player should land. Config values are read again on every call, so reloads take effect without
 * rebuilding this service.
 */
package net.lorletix.skyblock.island;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.schematics.PasteResult;

import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.EndPortalFrame;
import org.bukkit.configuration.ConfigurationSection;

public class PrivateDimensionService {

    /**
     * Source of the config, the logger, the scheduler, the island spacing and the schematic
     * service.
     */
    private final ShadowSkyBlockPlugin plugin;

    public PrivateDimensionService(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    public String netherWorldName() {
        return plugin.getConfig().getString("island.private-nether-world-name", "skyblock_world_nether");
    }

    public String endWorldName() {
        return plugin.getConfig().getString("island.private-end-world-name", "skyblock_world_the_end");
    }

    /**
     * Clamped to at least 1, so a zero or negative value still gives a 3×3 square. A radius of 2
     * gives 5×5.
     */
    public int netherPlatformRadius() {
        return Math.max(1, plugin.getConfig().getInt("island.private-platform-radius-nether", 2));
    }

    public int endPlatformRadius() {
        return Math.max(1, plugin.getConfig().getInt("island.private-platform-radius-end", 4));
    }

    /**
     * Only the configured End world gets the End radius; a null world or any other world gets the
     * Nether radius.
     */
    public int platformRadiusFor(World world) {
        if (world != null && world.getName().equals(endWorldName())) {
            return endPlatformRadius();
        }
        return netherPlatformRadius();
    }

    /**
     * Uses the same key as island height, so private platforms sit at the overworld island's
     * height.
     */
    private int platformHeight() {
        return plugin.getConfig().getInt("island.height", 100);
    }

    /**
     * Because the config default is the fallback's own name, a missing key silently gives the
     * fallback. An unreadable value logs a warning on each call.
     */
    private Material configuredMaterial(String path, Material fallback) {
        Material material = Material.matchMaterial(plugin.getConfig().getString(path, fallback.name()));
        if (material == null) {
            plugin.getLogger().warning("'" + path + "' in config.yml is not a valid material: using " + fallback + ".");
            return fallback;
        }
        return material;
    }

    private Material netherPlatformMaterial() {
        return configuredMaterial("island.private-platform-material-nether", Material.NETHERRACK);
    }

    private Material endPlatformMaterial() {
        return configuredMaterial("island.private-platform-material-end", Material.END_STONE);
    }

    private Material portalFrameMaterial() {
        return configuredMaterial("island.private-portal-frame-material", Material.OBSIDIAN);
    }

    private int spacing() {
        return plugin.getIslandManager().getSpacing();
    }

    /**
     * Bukkit.getWorld gives null when no world of that name is loaded, and every caller here
     * checks for that.
     */
    public World netherWorld() {
        return Bukkit.getWorld(netherWorldName());
    }

    public World endWorld() {
        return Bukkit.getWorld(endWorldName());
    }

    /**
     * The cast turns the multiplication into double arithmetic. With slot 3 and spacing 1000 the
     * centre is x 3000.5, z 0.5: the middle of a block in the same column as the island's slot.
     */
    public Location platformCenter(World world, Island island) {
        double x = (double) island.getSlot() * spacing();
        return new Location(world, x + 0.5, platformHeight(), 0.5);
    }

    /**
     * A platform counts as present when any block in the radius square on the platform layer is
     * not air. With no world loaded it is absent.
     */
    public boolean netherPlatformExists(Island island) {
        World world = netherWorld();
        return world != null && !isAreaClear(platformCenter(world, island), netherPlatformRadius());
    }

    public boolean endPlatformExists(Island island) {
        World world = endWorld();
        return world != null && !isAreaClear(platformCenter(world, island), endPlatformRadius());
    }

    /**
     * Completes with null when the Nether world is not loaded, so callers must treat null as
     * having no destination.
     */
    public CompletableFuture<Location> ensureNetherPlatform(Island island) {
        World world = netherWorld();
        if (world == null) return CompletableFuture.completedFuture(null);

        Location center = platformCenter(world, island);
        return onOwner(center, () -> ensureNetherPlatformHere(world, center));
    }

    /**
     * A non-blank schematic name always takes the schematic path. Otherwise the flat platform is
     * laid only when its layer is still empty, so later trips reuse whatever is there and land at
     * the same offset.
     */
    private CompletableFuture<Location> ensureNetherPlatformHere(World world, Location center) {
        String schematicName = plugin.getConfig().getString("island.private-nether-schematic", "");
        if (schematicName != null && !schematicName.isBlank()) {
            return ensureNetherSchematic(world, center, schematicName);
        }

        int radius = netherPlatformRadius();
        if (isAreaClear(center, radius)) {
            buildFlatPlatform(center, radius, netherPlatformMaterial());
            buildNetherPortal(center.clone().add(0, 1, 0));
        }
        // The centre is already a block's middle, and the portal stands on it in the plane z 0: the
        // player lands on the middle of the block south of it, clear of the portal.
        return CompletableFuture.completedFuture(center.clone().add(0, 1, 1));
    }

    public CompletableFuture<Location> ensureEndPlatform(Island island) {
        World world = endWorld();
        if (world == null) return CompletableFuture.completedFuture(null);

        Location center = platformCenter(world, island);
        return onOwner(center, () -> ensureEndPlatformHere(world, center));
    }

    /**
     * Runs the work at once when the current thread already owns the centre. Otherwise it
     * schedules the work there and copies the inner future's value or failure into result. The try
     * block also routes an exception thrown by work.get itself into result, so the returned future
     * always completes.
     */
    private CompletableFuture<Location> onOwner(Location center, Supplier<CompletableFuture<Location>> work) {
        if (plugin.scheduler().owns(center)) return work.get();

        CompletableFuture<Location> result = new CompletableFuture<>();
        plugin.scheduler().region(center, () -> {
            try {
                work.get().whenComplete((value, error) -> {
                    if (error != null) result.completeExceptionally(error);
                    else result.complete(value);
                });
            } catch (Throwable throwable) {
                result.completeExceptionally(throwable);
            }
        });
        return result;
    }

    /**
     * Same shape as the Nether case, with the End radius and material and a flat End portal in
     * place of the upright Nether frame.
     */
    private CompletableFuture<Location> ensureEndPlatformHere(World world, Location center) {
        String schematicName = plugin.getConfig().getString("island.private-end-schematic", "");
        if (schematicName != null && !schematicName.isBlank()) {
            return ensureEndSchematic(world, center, schematicName);
        }

        int radius = endPlatformRadius();
        if (isAreaClear(center, radius)) {
            buildFlatPlatform(center, radius, endPlatformMaterial());
            buildEndPortal(center.clone().add(0, 1, 0));
        }
        // The portal fills the 3×3 square around the centre, so the player lands on the frame
        // block south of it, clear of the portal.
        return CompletableFuture.completedFuture(center.clone().add(0, 2, 2));
    }

    /**
     * The check area defaults to 15 but is never smaller than the platform radius. A non-empty
     * layer is taken as an earlier paste, so the player lands on the highest block over the
     * centre. A null or missing schematic file leads to the flat platform.
     */
    private CompletableFuture<Location> ensureNetherSchematic(World world, Location center, String schematicName) {
        int checkRadius = Math.max(netherPlatformRadius(),
                plugin.getConfig().getInt("island.private-nether-structure-radius", 15));
        if (!isAreaClear(center, checkRadius)) {
            return CompletableFuture.completedFuture(surfaceAbove(world, center));
        }

        File file = plugin.getSchematicService().worldEditSchematic(schematicName);
        if (file == null || !file.exists()) {
            plugin.getLogger().info(missingSchematic(file, schematicName, "the private Nether"));
            return CompletableFuture.completedFuture(fallbackNetherFlat(center));
        }

        return plugin.getSchematicService().pasteWithBounds(file, center).thenApply(result -> {
            if (!result.success()) {
                plugin.getLogger().warning("Pasting '" + schematicName + "' failed: using the plain platform for the private Nether.");
                return fallbackNetherFlat(center);
            }
            // Recolours the pasted blocks before the portal is placed, so the portal frame keeps
            // its configured material.
            applyNetherBlockMix(world, result);
            Location surface = surfaceAbove(world, center);
            // The frame's bottom row goes one block below the surface, replacing the top row of
            // the structure there, and the returned surface lies in the portal's lower middle
            // block.
            buildNetherPortal(surface);
            return surface;
        });
    }

    /**
     * Unlike the Nether path, a successful paste gets no block mix and no built portal; the player
     * lands on the highest block over the centre.
     */
    private CompletableFuture<Location> ensureEndSchematic(World world, Location center, String schematicName) {
        int checkRadius = Math.max(endPlatformRadius(),
                plugin.getConfig().getInt("island.private-end-structure-radius", 15));
        if (!isAreaClear(center, checkRadius)) {
            Location surface = surfaceAbove(world, center);
            // A flat fallback's portal fills the centre column: land on its frame, as the first trip does.
            if (world.getBlockAt(surface).getType() == Material.END_PORTAL) surface = center.clone().add(0, 2, 2);
            return CompletableFuture.completedFuture(surface);
        }

        File file = plugin.getSchematicService().worldEditSchematic(schematicName);
        if (file == null || !file.exists()) {
            plugin.getLogger().info(missingSchematic(file, schematicName, "the private End"));
            return CompletableFuture.completedFuture(fallbackEndFlat(center));
        }

        // A failed paste still gives a usable destination by laying the flat End platform in its
        // place.
        return plugin.getSchematicService().pasteWithBounds(file, center).thenApply(result -> {
            if (!result.success()) {
                plugin.getLogger().warning("Pasting '" + schematicName + "' failed: using the plain platform for the private End.");
                return fallbackEndFlat(center);
            }
            return surfaceAbove(world, center);
        });
    }

    /**
     * A null file is reported as the schematic plugin being absent; otherwise the message names
     * the folder the file was looked for in.
     */
    private static String missingSchematic(File file, String name, String what) {
        if (file == null) {
            return "'" + name + "': WorldEdit/FastAsyncWorldEdit is not installed, using the plain platform for " + what + ".";
        }
        return "'" + name + "' is not in " + file.getParent() + ": using the plain platform for " + what + ".";
    }

    /**
     * Builds without checking that the area is empty, overwriting whatever a failed paste left
     * there.
     */
    private Location fallbackNetherFlat(Location center) {
        int radius = netherPlatformRadius();
        buildFlatPlatform(center, radius, netherPlatformMaterial());
        buildNetherPortal(center.clone().add(0, 1, 0));
        // The portal stands in the block row z 0 of the centre, so one up and one south is on the
        // platform just south of it.
        return center.clone().add(0, 1, 1);
    }

    private Location fallbackEndFlat(Location center) {
        int radius = endPlatformRadius();
        buildFlatPlatform(center, radius, endPlatformMaterial());
        buildEndPortal(center.clone().add(0, 1, 0));
        // The frame ring lies one block above the platform, so two up and two south stands on the
        // southern middle frame block.
        return center.clone().add(0, 2, 2);
    }

    /**
     * Takes the highest block in the centre's column and returns the middle of the block above it.
     */
    private Location surfaceAbove(World world, Location center) {
        int x = center.getBlockX();
        int z = center.getBlockZ();
        int y = world.getHighestBlockYAt(x, z) + 1;
        return new Location(world, x + 0.5, y, z + 0.5);
    }

    /**
     * Only Material.AIR is skipped; any other block in the inclusive paste bounds, liquids
     * included, is replaced. Passing false to setType skips physics updates, so replaced blocks
     * don't fall or flow while the loop runs.
     */
    private void applyNetherBlockMix(World world, PasteResult result) {
        List<Material> palette = netherBlockMixPalette();
        if (palette.isEmpty()) return;

        Random random = new Random();
        for (int x = result.minX(); x <= result.maxX(); x++) {
            for (int y = result.minY(); y <= result.maxY(); y++) {
                for (int z = result.minZ(); z <= result.maxZ(); z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (block.getType() == Material.AIR) continue;
                    block.setType(palette.get(random.nextInt(palette.size())), false);
                }
            }
        }
    }

    /**
     * Each material is added as many times as its weight, so a uniform pick follows the weights.
     * NETHERRACK: 3 and BLACKSTONE: 1 give a list of four and a 3 in 4 chance of netherrack.
     * Negative weights count as 0, and a missing section gives an empty list, which turns the mix
     * off.
     */
    private List<Material> netherBlockMixPalette() {
        List<Material> weighted = new ArrayList<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("island.private-nether-block-mix");
        if (section == null) return weighted;

        for (String key : section.getKeys(false)) {
            Material material = Material.matchMaterial(key);
            if (material == null) {
                plugin.getLogger().warning("island.private-nether-block-mix: unknown material '" + key + "', ignored.");
                continue;
            }
            int weight = Math.max(0, section.getInt(key));
            for (int i = 0; i < weight; i++) {
                weighted.add(material);
            }
        }
        return weighted;
    }

    /**
     * Checks only the one layer at the centre's y, over a (2r+1)² square, and stops at the first
     * block that is not air.
     */
    private boolean isAreaClear(Location center, int radius) {
        World world = center.getWorld();
        int baseX = center.getBlockX();
        int baseY = center.getBlockY();
        int baseZ = center.getBlockZ();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (world.getBlockAt(baseX + dx, baseY, baseZ + dz).getType() != Material.AIR) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Lays a single layer of (2r+1)² blocks at the centre's y. A radius of 2 gives 25 blocks.
     */
    private void buildFlatPlatform(Location center, int radius, Material material) {
        World world = center.getWorld();
        int baseX = center.getBlockX();
        int baseY = center.getBlockY();
        int baseZ = center.getBlockZ();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                world.getBlockAt(baseX + dx, baseY, baseZ + dz).setType(material, false);
            }
        }
    }

    /**
     * The frame is 4 wide and 5 high in the x–y plane at the base's z, with its bottom row one
     * block below the base. That leaves a 2×3 interior of portal blocks at dx 0–1 and dy 0–2. On
     * the flat platform the bottom row replaces platform blocks.
     */
    private void buildNetherPortal(Location base) {
        World world = base.getWorld();
        int x = base.getBlockX();
        int y = base.getBlockY();
        int z = base.getBlockZ();
        for (int dy = -1; dy <= 3; dy++) {
            for (int dx = -1; dx <= 2; dx++) {
                boolean border = dy == -1 || dy == 3 || dx == -1 || dx == 2;
                Block block = world.getBlockAt(x + dx, y + dy, z);
                if (border) {
                    block.setType(portalFrameMaterial(), false);
                } else {
                    block.setType(Material.NETHER_PORTAL, false);
                    if (block.getBlockData() instanceof Orientable orientable) {
                        // Axis X lines the portal blocks up with a frame that runs along x.
                        orientable.setAxis(Axis.X);
                        block.setBlockData(orientable, false);
                    }
                }
            }
        }
    }

    /**
     * A 5×5 square without its corners gives 12 frame blocks around a 3×3 End portal on the base
     * layer. Each frame gets an eye, so the ring reads as filled.
     */
    private void buildEndPortal(Location base) {
        World world = base.getWorld();
        int x = base.getBlockX();
        int y = base.getBlockY();
        int z = base.getBlockZ();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                boolean corner = Math.abs(dx) == 2 && Math.abs(dz) == 2;
                boolean ring = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                if (corner) continue;
                Block block = world.getBlockAt(x + dx, y, z + dz);
                if (ring) {
                    block.setType(Material.END_PORTAL_FRAME, false);
                    if (block.getBlockData() instanceof EndPortalFrame frame) {
                        frame.setEye(true);
                        block.setBlockData(frame, false);
                    }
                } else {
                    block.setType(Material.END_PORTAL, false);
                }
            }
        }
    }
}
