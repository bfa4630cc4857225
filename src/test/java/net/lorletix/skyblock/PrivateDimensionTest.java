/*
 * Checks the private Nether and End platforms built for Alice's island. The private worlds are
 * made by invoking the plug-in's private loader on the main thread. ensure() asks the dimension
 * service for the arrival point, ticks the server until scheduled work is done, then joins the
 * returned future. Block positions are taken relative to the platform centre's x, with z around 0.
 * Other tests cover who may break platform blocks, a schematic paste with a block mix, and the
 * Free edition's handling of the End command and portals.
 */
package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import net.lorletix.skyblock.island.PrivateDimensionService;

import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.EndPortalFrame;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.junit.jupiter.api.Test;

/** The private Nether and End are Premium: worlds and platforms are made as the Premium path makes them. */
class PrivateDimensionTest extends PluginTest {

    private PrivateDimensionService dimensions() {
        return plugin.getPrivateDimensionService();
    }

    /** The private worlds, as the start creates them when the edition allows. */
    private void createPrivateWorlds() throws Exception {
        // The loader is private, so it is looked up by name and made accessible; any reflection
        // failure is rethrown unchecked so the test fails.
        Method load = ShadowSkyBlockPlugin.class.getDeclaredMethod("loadOrCreatePrivateDimensionWorlds");
        load.setAccessible(true);
        server.runOnMain(() -> {
            try { load.invoke(plugin); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        });
    }

    /** Where Alice is sent, as the portal or /island end asks. */
    private Location ensure(boolean end) {
        // The service is called on the main thread and returns a future; ticking before join lets
        // the scheduled building finish, so join does not wait on it.
        var future = onMain(() -> end ? dimensions().ensureEndPlatform(islandOf("Alice"))
                : dimensions().ensureNetherPlatform(islandOf("Alice")));
        server.tickUntilIdle();
        return future.join();
    }

    private Material at(World world, int x, int y, int z) {
        return onMain(() -> world.getBlockAt(x, y, z).getType());
    }

    private void set(World world, int x, int y, int z, Material type) {
        server.runOnMain(() -> world.getBlockAt(x, y, z).setType(type));
    }

    @Test
    void netherAndEndPlatformsAreBuiltOnceWithTheirPortals() throws Exception {
        islandOwner("Alice");
        // Before the private worlds exist, no destination is given.
        assertEquals(null, ensure(false), "no world yet");
        createPrivateWorlds();
        World nether = dimensions().netherWorld(), end = dimensions().endWorld();
        Location center = dimensions().platformCenter(nether, islandOf("Alice"));
        int x = center.getBlockX();
        // On the block south of the portal, clear of it.
        assertEquals(center.clone().add(0, 1, 1), ensure(false));
        assertEquals(Material.AIR, at(nether, x, 101, 1));
        // On row z = 0, netherrack reaches x + 2 but not x + 3.
        assertEquals(Material.NETHERRACK, at(nether, x + 2, 100, -2));
        assertEquals(Material.AIR, at(nether, x + 3, 100, 0));
        // The frame lies along the x axis at z 0: side posts at x - 1 and x + 2, its bottom at y
        // 100 and its top at y 104, with X-axis portal blocks inside.
        for (int[] frame : new int[][] {{-1, 102}, {2, 102}, {0, 100}, {1, 104}}) {
            assertEquals(Material.OBSIDIAN, at(nether, x + frame[0], frame[1], 0));
        }
        Orientable portal = (Orientable) Material.NETHER_PORTAL.createBlockData();
        portal.setAxis(Axis.X);
        assertEquals(portal, onMain(() -> nether.getBlockAt(x + 1, 103, 0).getBlockData()));
        set(nether, x + 2, 100, 2, Material.AIR);
        // A block removed after the first build stays removed on a later ensure, so the platform
        // is built only once.
        ensure(false);
        assertEquals(Material.AIR, at(nether, x + 2, 100, 2), "not rebuilt");

        // On the frame block south of the End portal, clear of it.
        assertEquals(new Location(end, center.getX(), 102, 2.5), ensure(true));
        assertEquals(Material.AIR, at(end, x, 102, 2));
        assertEquals(Material.END_STONE, at(end, x - 4, 100, 4));
        EndPortalFrame eye = (EndPortalFrame) Material.END_PORTAL_FRAME.createBlockData();
        eye.setEye(true);
        // The 5 by 5 square at y 101 around the centre: its 4 corners are air, the other 12 ring
        // blocks are frames with an eye, and the inner 3 by 3 is portal.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int bx = x + dx, bz = dz;
                var data = onMain(() -> end.getBlockAt(bx, 101, bz).getBlockData());
                boolean corner = Math.abs(dx) == 2 && Math.abs(dz) == 2;
                boolean ring = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                assertEquals(corner ? Material.AIR.createBlockData() : ring ? eye : Material.END_PORTAL.createBlockData(), data);
            }
        }
    }

    @Test
    void aVisitorIsRefusedOnAnotherIslandsNetherPlatformWhereItsOwnerAndAMemberWithTheRoleBuild() throws Exception {
        islandOwner("Alice");
        createPrivateWorlds();
        ensure(false);
        World nether = dimensions().netherWorld();
        int x = dimensions().platformCenter(nether, islandOf("Alice")).getBlockX();
        // Bob, who is not a member, and Alice are both put on Alice's Nether platform; Bob's
        // earlier messages are cleared so only the refusal is checked.
        run("join Bob", "tp Bob skyblock_world_nether " + x + " 101 1", "tp Alice skyblock_world_nether " + x + " 101 1");
        told("Bob");
        run("break Bob " + (x - 1) + " 100 1");
        assertEquals(Material.NETHERRACK, at(nether, x - 1, 100, 1));
        assertTold("Bob", "You do not have permission");
        // The platform's row z = -2 is guarded too.
        run("break Bob " + (x - 1) + " 100 -2");
        assertEquals(Material.NETHERRACK, at(nether, x - 1, 100, -2));

        // Once Bob has joined the island, his break goes through, and so does the owner's.
        run("Alice /island invite Bob", "Bob /island accept Alice", "break Bob " + (x - 1) + " 100 1", "break Alice " + (x + 1) + " 100 -1");
        assertEquals(Material.AIR, at(nether, x - 1, 100, 1));
        assertEquals(Material.AIR, at(nether, x + 1, 100, -1));
    }

    @Test
    void aNetherSchematicIsPastedMixedAndGivenAPortalAndAMissingEndOneFallsBackFlat() throws Exception {
        File schematics = new File(Bukkit.getPluginManager().getPlugin("WorldEdit").getDataFolder(), "schematics");
        schematics.mkdirs();
        // Each line gives an offset and a material: a row of three stone blocks with glass above
        // the middle one.
        Files.writeString(new File(schematics, "hut.schem").toPath(), "2 0 2 STONE\n3 0 2 STONE\n4 0 2 STONE\n3 1 2 GLASS\n");
        plugin.getConfig().set("island.private-nether-schematic", "hut.schem");
        plugin.getConfig().set("island.private-nether-block-mix.BLACKSTONE", 1);
        // The End schematic names a file that is not there, so the End falls back to the flat
        // platform checked below.
        plugin.getConfig().set("island.private-end-schematic", "none.schem");
        islandOwner("Alice");
        createPrivateWorlds();
        World nether = dimensions().netherWorld();
        Location center = dimensions().platformCenter(nether, islandOf("Alice"));
        int x = center.getBlockX();

        // With the paste, the arrival is the centre column at y 102, and the portal frame sits on
        // the paste at y 101.
        assertEquals(new Location(nether, x + 0.5, 102, 0.5), ensure(false));
        assertEquals(Material.BLACKSTONE, at(nether, x + 1, 100, 0));
        assertEquals(Material.OBSIDIAN, at(nether, x, 101, 0), "the frame sits on the paste");
        assertEquals(Material.NETHER_PORTAL, at(nether, x, 102, 0));
        set(nether, x + 1, 100, 0, Material.AIR);
        // A pasted block removed afterwards stays removed on a later ensure.
        ensure(false);
        assertEquals(Material.AIR, at(nether, x + 1, 100, 0), "not pasted again");

        // The flat End gives the same arrival point on the first trip and on a later one.
        assertEquals(new Location(dimensions().endWorld(), x + 0.5, 102, 2.5), ensure(true));
        assertEquals(new Location(dimensions().endWorld(), x + 0.5, 102, 2.5), ensure(true), "a later trip too");
        assertEquals(Material.END_STONE, at(dimensions().endWorld(), x + 4, 100, 0));
        assertEquals(Material.END_PORTAL, at(dimensions().endWorld(), x, 101, 0));
    }

    @Test
    void theFreeEditionRefusesTheEndCommandAndGatewaysWhilePrivateEndPortalsLeadHome() throws Exception {
        islandOwner("Alice");
        Location home = player("Alice").getLocation();
        // Bob has no island, so he is refused before any edition check; Alice has one, gets the
        // Premium message and stays at home.
        run("join Bob", "Bob /island end", "Alice /island end");
        assertTold("Bob", "You do not have an island");
        assertTold("Alice", "The Premium edition is needed for a private Nether and End.");
        assertEquals(home, player("Alice").getLocation());
        // An END_GATEWAY portal event is cancelled, and Bob is pointed to the command.
        assertTrue(fire(new PlayerPortalEvent(player("Bob"), player("Bob").getLocation(), null, TeleportCause.END_GATEWAY)).isCancelled());
        assertTold("Bob", "Use /island end to go to your island's End.");

        // With allow-end on, the command reports that the End is shared.
        plugin.getConfig().set("island.portals.allow-end", true);
        run("Alice /island end");
        assertTold("Alice", "The End is shared on this server");

        createPrivateWorlds();
        // While allow-end is on, a portal trip from the End world keeps Alice there; with it off,
        // the same trip sends her back to the island world.
        run("tp Alice skyblock_world_the_end 0 101 0", "portal Alice end");
        assertEquals(dimensions().endWorld(), player("Alice").getWorld(), "with the shared End, the vanilla destination stands");
        plugin.getConfig().set("island.portals.allow-end", false);
        run("tp Alice skyblock_world_the_end 0 101 0", "portal Alice end");
        assertEquals(world(), player("Alice").getLocation().getWorld());
    }
}
