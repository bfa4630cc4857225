package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import net.lorletix.skyblock.missions.MissionListener;
import net.lorletix.skyblock.missions.MissionProgress;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.VaultPlugin;

/**
 * The Free edition does not register MissionListener, so these tests begin behind the licence check:
 * they register one on the started plug-in's MissionService, as onEnable does when Missions is granted.
 */
class MissionListenerTest extends PluginTest {

    private Player alice;

    @BeforeEach
    void registerMissionListener() {
        server.runOnMain(() -> Bukkit.getPluginManager().registerEvents(new MissionListener(plugin.getMissionService()), plugin));
        alice = islandOwner("Alice");
    }

    private MissionProgress progress(Player player, String mission) {
        return onMain(() -> plugin.getMissionService().getProgress(player, plugin.getConfigManager().getMissions().get(mission)));
    }

    private String at(int dx, int dy, int dz) {
        Location l = alice.getLocation();
        return (l.getBlockX() + dx) + " " + (l.getBlockY() + dy) + " " + (l.getBlockZ() + dz);
    }

    @Test
    void placedAndBrokenBlocksCountForTheirMaterialAndOnlyWhenTheyHappen() {
        run("place Alice " + at(2, 0, 2) + " COBBLESTONE", "place Alice " + at(3, 0, 2) + " DIRT",
                "break Alice " + at(2, 0, 2), "break Alice " + at(3, 0, 2));
        assertEquals(2, progress(alice, "block-placer").progress());
        assertEquals(1, progress(alice, "cobble-miner").progress());
        // A break the island's protection cancels is not counted.
        run("place Alice " + at(2, 0, 2) + " COBBLESTONE", "join Bob", "tp Bob skyblock_world " + at(0, 0, 0),
                "break Bob " + at(2, 0, 2));
        assertEquals(0, progress(player("Bob"), "cobble-miner").progress());
    }

    @Test
    void killedMobsCountForTheirKillerAndTheNextLevelPaysItsReward() {
        VaultPlugin vault = (VaultPlugin) Bukkit.getPluginManager().getPlugin("Vault");
        double before = vault.getBalance(alice);
        for (int i = 0; i < 4; i++) kill(alice);
        kill(null);
        MissionProgress hunter = progress(alice, "mob-hunter");
        assertEquals(1, hunter.level());
        assertEquals(1, hunter.progress());
        assertEquals(before + 50, vault.getBalance(alice), 0.001);
        assertTold("Alice", "Mission Mob hunter reached level 1/2.");
    }

    private void kill(Player killer) {
        server.runOnMain(() -> {
            LivingEntity zombie = (LivingEntity) world().spawnEntity(alice.getLocation(), EntityType.ZOMBIE);
            zombie.setKiller(killer);
            Bukkit.getPluginManager().callEvent(new EntityDeathEvent(zombie, new ArrayList<>()));
        });
        server.tickUntilIdle();
    }

    @Test
    void walkedDistanceIsSummedAndTrackedInWholeBlocks() {
        Location start = alice.getLocation();
        for (int i = 1; i <= 3; i++) {
            run("tp Alice skyblock_world " + (start.getX() + 0.4 * i) + " " + start.getY() + " " + start.getZ());
            assertEquals(i < 3 ? 0 : 1, progress(alice, "wanderer").progress());
        }
        run("tp Alice skyblock_world " + (start.getX() + 4.1) + " " + start.getY() + " " + start.getZ());
        // The 0.2 left over joins the next 2.9.
        assertEquals(4, progress(alice, "wanderer").progress());
        // Flying is not walking.
        alice.setFlying(true);
        run("tp Alice skyblock_world " + (start.getX() + 10) + " " + start.getY() + " " + start.getZ());
        assertEquals(4, progress(alice, "wanderer").progress());
    }
}
