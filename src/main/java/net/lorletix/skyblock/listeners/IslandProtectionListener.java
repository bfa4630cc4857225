package net.lorletix.skyblock.listeners;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.skyblock.Messages;
import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.ConfigManager;
import net.lorletix.skyblock.config.RoleDefinition;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandManager;
import net.lorletix.skyblock.island.IslandPermission;
import net.lorletix.skyblock.island.PrivateDimensionService;
import net.lorletix.skyblock.suite.RegionBridge;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * Enforces the island roles in the skyblock world and on the private Nether and End platforms: who
 * may build, use buckets, containers, doors and redstone, fight, hit animals and use entities
 * there. Where a ShadowRegions region claims a spot of the skyblock world, the region decides all
 * but the fights. Other worlds are not restricted.
 */
public class IslandProtectionListener implements Listener {

    /** Redstone inputs that are neither buttons nor pressure plates. */
    private static final Set<Material> REDSTONE = EnumSet.of(Material.LEVER, Material.REPEATER,
            Material.COMPARATOR, Material.DAYLIGHT_DETECTOR, Material.TRIPWIRE);

    private final ShadowSkyBlockPlugin plugin;
    private final IslandManager islandManager;
    private final ConfigManager configManager;
    private final Messages messages;
    private final String worldName;
    // last denial per player, so the message is sent at most every 2 s
    private final Map<UUID, Long> lastWarning = new ConcurrentHashMap<>();

    public IslandProtectionListener(ShadowSkyBlockPlugin plugin, IslandManager islandManager,
                                    ConfigManager configManager, Messages messages, String worldName) {
        this.plugin = plugin;
        this.islandManager = islandManager;
        this.configManager = configManager;
        this.messages = messages;
        this.worldName = worldName;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        check(event, event.getPlayer(), event.getBlock().getLocation(), IslandPermission.BREAK_BLOCKS);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        check(event, event.getPlayer(), event.getBlockPlaced().getLocation(), IslandPermission.PLACE_BLOCKS);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        check(event, event.getPlayer(), event.getBlock().getLocation(), IslandPermission.USE_BUCKET);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        check(event, event.getPlayer(), event.getBlock().getLocation(), IslandPermission.USE_BUCKET);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (block == null) return;
        IslandPermission permission = interactPermission(event.getAction(), block);
        if (permission != null) check(event, event.getPlayer(), block.getLocation(), permission);
    }

    /** The permission a click on the block needs, null when the click needs none. */
    private static IslandPermission interactPermission(Action action, Block block) {
        Material type = block.getType();
        // Stepping on a pressure plate or a tripwire is the only physical action checked.
        if (action == Action.PHYSICAL) {
            return Tag.PRESSURE_PLATES.isTagged(type) || type == Material.TRIPWIRE ? IslandPermission.INTERACT_REDSTONE : null;
        }
        if (action != Action.RIGHT_CLICK_BLOCK) return null;
        // Block inventories only: the ender chest belongs to each player and stays usable.
        if (block.getState() instanceof InventoryHolder) return IslandPermission.USE_CONTAINERS;
        if (Tag.DOORS.isTagged(type) || Tag.TRAPDOORS.isTagged(type) || Tag.FENCE_GATES.isTagged(type)) {
            return IslandPermission.USE_DOORS;
        }
        if (Tag.BUTTONS.isTagged(type) || REDSTONE.contains(type)) return IslandPermission.INTERACT_REDSTONE;
        return null;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        Player attacker = attacker(event.getDamager());
        if (attacker == null) return;
        Entity victim = event.getEntity();
        IslandPermission permission = victim instanceof Player ? IslandPermission.PVP
                : victim instanceof Animals ? IslandPermission.DAMAGE_ANIMALS : null;
        if (permission != null) check(event, attacker, victim.getLocation(), permission);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        check(event, event.getPlayer(), event.getRightClicked().getLocation(), IslandPermission.INTERACT_ENTITIES);
    }

    /** The player behind a hit: the damager itself, or the player who shot it; null otherwise. */
    public static Player attacker(Entity damager) {
        if (damager instanceof Player player) return player;
        return damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter ? shooter : null;
    }

    private void check(Cancellable event, Player player, Location location, IslandPermission permission) {
        if (allowed(player, location, permission)) return;
        event.setCancelled(true);
        warn(player);
    }

    /**
     * Nothing is restricted outside the skyblock world and the private Nether and End. In the
     * skyblock world a ShadowRegions region that claims the spot decides all but the fights;
     * elsewhere there the rule IslandProviderImpl.canBuild publishes holds: the owner may, a member
     * needs a role that grants the permission, and where no island is nobody may, save in the hub
     * region, which HubGuardListener guards. On a private platform its island decides by the same
     * rule; the rest of those worlds is open.
     */
    private boolean allowed(Player player, Location location, IslandPermission permission) {
        World world = location.getWorld();
        if (world == null) return true;
        PrivateDimensionService dimensions = plugin.getPrivateDimensionService();
        Island island;
        if (world.getName().equals(worldName)) {
            RegionBridge regions = plugin.getSuiteBridge().regions();
            // Fights stay with the island's roles: a region's canBuild speaks of blocks and use.
            boolean fight = permission == IslandPermission.PVP || permission == IslandPermission.DAMAGE_ANIMALS;
            if (!fight && regions.claims(location)) return regions.canBuild(player, location);
            island = islandManager.getIslandAt(location);
            if (island == null) return plugin.getHubRegionService().contains(location);
        } else if (world.getName().equals(dimensions.netherWorldName()) || world.getName().equals(dimensions.endWorldName())) {
            island = islandManager.getIslandForPrivateDimension(location, dimensions.platformRadiusFor(world));
            if (island == null) return true;
        } else {
            return true;
        }
        UUID id = player.getUniqueId();
        if (island.isOwner(id)) return true;
        // Visitors have no role id, and getRole(null) is null.
        RoleDefinition role = configManager.getRole(island.getRoleId(id));
        return role != null && role.has(permission);
    }

    private void warn(Player player) {
        long now = System.currentTimeMillis();
        Long last = lastWarning.get(player.getUniqueId());
        if (last != null && now - last < 2000L) return;
        lastWarning.put(player.getUniqueId(), now);
        messages.send(player, "general.no-permission");
    }
}
