/*
 * Tests schematic pasting through WorldEdit: the admin pasteschem command from a player and from
 * the console, and its error replies. It also covers the hub pasted at the spawn, removing signs
 * within a box, and the design picker used at island creation. Schematics are written as plain
 * text lines of x y z and a material, and blocks are read back on the main thread. The start
 * override lets a test restart the server without WorldEdit by clearing withWorldEdit first.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.lorletix.skyblock.gui.MenuFrame;
import net.lorletix.skyblock.gui.menus.SchematicPickerMenu;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.SignCleaner;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.PlaceholderAPIPlugin;
import standin.StandInServer;
import standin.VaultPlugin;

class SchematicTest extends PluginTest {

    /** Off: the next start leaves the WorldEdit stand-in out. */
    private boolean withWorldEdit = true;

    @Override
    protected void start(String... suite) throws Exception {
        if (withWorldEdit) {
            super.start(suite);
            return;
        }
        server = new StandInServer(folder.toFile());
        server.addStandInPlugin(new VaultPlugin(), "Vault", "1.7.3");
        server.addStandInPlugin(new PlaceholderAPIPlugin(), "PlaceholderAPI", "2.11.6");
        plugin = (ShadowSkyBlockPlugin) server.loadPluginFromClassPath();
        server.enablePlugin(plugin);
    }

    /** A schematic in the stand-in's text format: three stones in a row along X, a glass above the middle one. */
    private static void writeHut(File folder, String name) throws Exception {
        // Creates the folder when needed so a first schematic can be written into it.
        folder.mkdirs();
        // The hut spans X 2 to 4 at Z 2, so its X centre is 3 and the glass sits over the middle
        // stone; centred on a point, the stones land at x-1, x and x+1.
        Files.writeString(new File(folder, name).toPath(), "2 0 2 STONE\n3 0 2 STONE\n4 0 2 STONE\n3 1 2 GLASS\n");
    }

    private File worldEditSchematics() {
        // WorldEdit's own schematics folder, where pasteschem and the hub look for their files.
        return new File(Bukkit.getPluginManager().getPlugin("WorldEdit").getDataFolder(), "schematics");
    }

    private Material at(World world, int x, int y, int z) {
        // Block reads go through onMain so they run on the server thread.
        return onMain(() -> world.getBlockAt(x, y, z).getType());
    }

    /** The content is centred on the point in X and Z, and its bottom sits at the point's Y. */
    private void assertHutAt(World world, int x, int y, int z) {
        assertEquals(List.of(Material.STONE, Material.STONE, Material.STONE, Material.GLASS),
                List.of(at(world, x - 1, y, z), at(world, x, y, z), at(world, x + 1, y, z), at(world, x, y + 1, z)));
    }

    @Test
    void pasteschemPutsTheSchematicAtTheCoordinatesFromAPlayerAndTheConsole() throws Exception {
        writeHut(worldEditSchematics(), "hut.schem");
        // A player gives a world name and whole coordinates; the hut must be centred on 10, 120,
        // 10.
        run("join Alice op", "Alice /island admin pasteschem hut.schem skyblock_world 10 120 10");
        assertHutAt(world(), 10, 120, 10);
        assertTold("Alice", "Pasted hut.schem.");

        // From the console a fractional X is accepted and floored: -19.5 becomes block -20, as
        // both the paste and the reply show.
        run("console /island admin pasteschem hut.schem world -19.5 70 5");
        assertHutAt(Bukkit.getWorld("world"), -20, 70, 5);
        assertTrue(Bukkit.getConsoleSender().messages.contains("Pasting hut.schem in world at -20, 70, 5..."),
                Bukkit.getConsoleSender().messages.toString());
        assertTrue(Bukkit.getConsoleSender().messages.contains("Pasted hut.schem."), Bukkit.getConsoleSender().messages.toString());
        assertTrue(server.errors.isEmpty(), server.errors.toString());
    }

    @Test
    void pasteschemReportsAMissingFileAFailedPasteAndAnAbsentWorldEdit() throws Exception {
        // No file called none.schem exists, so nothing is pasted and the block stays air.
        run("join Alice op", "Alice /island admin pasteschem none.schem skyblock_world 0 120 0");
        assertTold("Alice", "File not found: ");
        assertEquals(Material.AIR, at(world(), 0, 120, 0));

        // A line naming an unknown material makes the paste itself fail, which gives a different
        // reply than a missing file.
        Files.writeString(new File(worldEditSchematics(), "bad.schem").toPath(), "0 0 0 NO_SUCH_BLOCK\n");
        run("Alice /island admin pasteschem bad.schem skyblock_world 0 120 0");
        assertTold("Alice", "The schematic could not be pasted.");

        // Restarts without WorldEdit; the command must then answer that WorldEdit is missing.
        withWorldEdit = false;
        restart();
        run("join Alice op", "Alice /island admin pasteschem hut.schem skyblock_world 0 120 0");
        assertTold("Alice", "WorldEdit is not installed.");
    }

    @Test
    void theHubPastesAtTheSpawnOnTheFirstStartWithItAndNotAgain() throws Exception {
        File config = new File(dataFolder(), "config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
        // Names a hub schematic in config.yml before its file exists.
        yaml.set("spawn.schematic", "hub.schem");
        yaml.save(config);
        restart();
        // Without the file in WorldEdit's folder, the quartz platform stays under the spawn.
        assertEquals(Material.SMOOTH_QUARTZ, at(world(), 0, 100, -250));

        // With the file present, the next start pastes it centred on the spawn and replaces the
        // quartz under it.
        writeHut(worldEditSchematics(), "hub.schem");
        restart();
        // The spawn is 0.5 101 -249.5 in the skyblock world.
        assertHutAt(world(), 0, 101, -250);
        assertEquals(Material.AIR, at(world(), 0, 100, -250));

        onMain(() -> {
            // Removes one block of the pasted hub; if the hub were pasted again on the next
            // enable, the block would come back.
            world().getBlockAt(1, 101, -250).setType(Material.AIR);
            return null;
        });
        // The stand-in keeps no world across a restart, so the plug-in starts again in the same server.
        server.disablePlugin(plugin);
        server.enablePlugin(plugin);
        assertEquals(Material.AIR, at(world(), 1, 101, -250));
        assertTrue(server.errors.isEmpty(), server.errors.toString());
    }

    @Test
    void signCleanerRemovesTheSignsInsideTheBoxAndNoneOutside() {
        World world = world();
        // With centre 10, 100, 10 and arguments 2, 1, 3, the test expects the box to reach 2
        // blocks out in X and Z and from 1 below to 3 above; these offsets are two opposite
        // corners and the centre.
        int[][] inside = {{-2, -1, -2}, {2, 3, 2}, {0, 0, 0}};
        // Each of these lies one step past one face of that box.
        int[][] outside = {{3, 0, 0}, {0, -2, 0}, {0, 4, 0}, {0, 0, -3}};
        int removed = onMain(() -> {
            for (int[] p : inside) world.getBlockAt(10 + p[0], 100 + p[1], 10 + p[2]).setType(Material.OAK_SIGN);
            for (int[] p : outside) world.getBlockAt(10 + p[0], 100 + p[1], 10 + p[2]).setType(Material.OAK_WALL_SIGN);
            // A block that is not a sign, inside the box, must be left alone.
            world.getBlockAt(11, 100, 10).setType(Material.STONE);
            return SignCleaner.removeAllSigns(world, new Location(world, 10, 100, 10), 2, 1, 3);
        });
        // The return value counts only the signs removed, here 3.
        assertEquals(inside.length, removed);
        for (int[] p : inside) assertEquals(Material.AIR, at(world, 10 + p[0], 100 + p[1], 10 + p[2]));
        for (int[] p : outside) assertEquals(Material.OAK_WALL_SIGN, at(world, 10 + p[0], 100 + p[1], 10 + p[2]));
        assertEquals(Material.STONE, at(world, 11, 100, 10));
    }

    @Test
    void theFreeEditionOffersNoPickerButThePickerCreatesTheChosenDesign() throws Exception {
        File designs = new File(dataFolder(), "schematics");
        // Two designs in the plug-in's own schematics folder; the test expects a_tower.schem to
        // sit in the picker's first inner slot.
        writeHut(designs, "b_hut.schem");
        designs.mkdirs();
        Files.writeString(new File(designs, "a_tower.schem").toPath(),
                "0 0 0 GOLD_BLOCK\n-1 0 -1 GOLD_BLOCK\n1 0 1 GOLD_BLOCK\n-1 1 -1 OAK_SIGN\n");

        // Free edition: /island create builds the plain island and opens no picker.
        run("join Alice", "Alice /island create");
        // No menu is open after creation, so no picker was offered.
        assertNull(player("Alice").getOpenInventory());
        Location aliceCenter = plugin.getIslandManager().getIslandOf(player("Alice").getUniqueId()).getCenter();
        assertEquals(Material.GRASS_BLOCK, at(world(), aliceCenter.getBlockX(), aliceCenter.getBlockY(), aliceCenter.getBlockZ()));
        assertTold("Alice", "Your island is ready");

        // Behind the check: the picker as the Premium path opens it, then the first design is chosen.
        run("join Bob");
        onMain(() -> {
            // The picker is built and opened on the main thread for Bob, who has no island yet.
            new SchematicPickerMenu(plugin, null, player("Bob")).open(plugin.getMenuManager());
            return null;
        });
        // MenuFrame.inner(54, 0) gives the slot number of the first inner position in a 54-slot
        // frame.
        run("click Bob " + MenuFrame.inner(54, 0));
        Island island = plugin.getIslandManager().getIslandOf(player("Bob").getUniqueId());
        assertNotNull(island);
        assertEquals("a_tower.schem", island.getSchematicId());
        Location c = island.getCenter();
        int x = c.getBlockX(), y = c.getBlockY(), z = c.getBlockZ();
        // The tower's gold corners land around the centre. The sign from the design is expected to
        // be gone, and the centre block is expected to be dirt rather than gold.
        assertEquals(Material.GOLD_BLOCK, at(world(), x - 1, y, z - 1));
        assertEquals(Material.GOLD_BLOCK, at(world(), x + 1, y, z + 1));
        assertEquals(Material.AIR, at(world(), x - 1, y + 1, z - 1));
        assertEquals(Material.DIRT, at(world(), x, y, z));
        Location bob = player("Bob").getLocation();
        // Bob is expected to stand one block above the island centre.
        assertEquals(List.of(x, y + 1, z), List.of(bob.getBlockX(), bob.getBlockY(), bob.getBlockZ()));
        assertTold("Bob", "Your island is ready");
        assertTrue(server.errors.isEmpty(), server.errors.toString());
    }
}
