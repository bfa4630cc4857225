/*
 * Dispatches every /island subcommand and supplies its tab completion. onCommand first lets the
 * console-capable schematic paste through, then requires a Player and routes the lower-cased first
 * argument to a private handler. Each handler checks island membership, role permissions, licence
 * limits or config flags before it opens a menu, calls a plugin service or teleports. Results from
 * asynchronous island generation, End platform setup, level scans and schematic pastes are passed
 * back through the plugin scheduler before the player or sender is messaged. The four injected
 * collaborators are shared by all handlers, and other services are fetched from the plugin on each
 * call.
 */
package net.lorletix.skyblock.commands;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.lorletix.skyblock.Messages;
import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.bank.BankService;
import net.lorletix.skyblock.config.GeneratorPrestige;
import net.lorletix.skyblock.config.RoleDefinition;
import net.lorletix.skyblock.generators.GeneratorService;
import net.lorletix.skyblock.gui.menus.AdminIslandInspectMenu;
import net.lorletix.skyblock.gui.menus.AdminPanelMenu;
import net.lorletix.skyblock.gui.menus.BankMenu;
import net.lorletix.skyblock.gui.menus.GeneratorMenu;
import net.lorletix.skyblock.gui.menus.IslandControlPanelMenu;
import net.lorletix.skyblock.gui.menus.IslandRulesMenu;
import net.lorletix.skyblock.gui.menus.IslandSettingsMenu;
import net.lorletix.skyblock.gui.menus.LeaderboardMenu;
import net.lorletix.skyblock.gui.menus.MemberListMenu;
import net.lorletix.skyblock.gui.menus.MissionsMenu;
import net.lorletix.skyblock.gui.menus.PlayerUpgradesMenu;
import net.lorletix.skyblock.gui.menus.SchematicPickerMenu;
import net.lorletix.skyblock.gui.menus.UpgradesMenu;
import net.lorletix.skyblock.island.DeleteCooldownService;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.island.IslandGenerator;
import net.lorletix.skyblock.island.IslandLevelCalculator;
import net.lorletix.skyblock.island.IslandManager;
import net.lorletix.skyblock.island.IslandPermission;
import net.lorletix.skyblock.island.ItemCleaner;
import net.lorletix.skyblock.island.MissionObjectiveType;
import net.lorletix.skyblock.island.PendingInvites;
import net.lorletix.skyblock.leaderboard.LeaderboardType;
import net.lorletix.skyblock.license.License;
import net.lorletix.skyblock.license.LicenseKey;
import net.lorletix.skyblock.license.LicenseService;
import net.lorletix.skyblock.license.Limits;
import net.lorletix.skyblock.scoreboard.ScoreboardService;
import net.lorletix.skyblock.suite.SuiteBridge;
import net.lorletix.skyblock.suite.TeleportOutcome;
import net.lorletix.skyblock.util.ChatConfirm;
import net.lorletix.skyblock.util.Permissions;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Implements all /island subcommands.
 */
public class IslandCommand implements CommandExecutor, TabCompleter {

    /**
     * Feeds only the first-argument tab completion; onCommand's switch does the real routing, so a
     * new subcommand has to be added in both places to be both reachable and suggested.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "create", "home", "go", "sethome", "spawn", "end",
            "invite", "accept", "kick", "delete",
            "panel", "settings", "rules", "missions", "upgrades", "perks", "members",
            "generator", "bank", "scoreboard", "chat",
            "visit", "like", "top", "admin", "suite", "license", "help",
            "level", "setwarp", "delwarp");

    /**
     * Used on every call to reach configuration, services, the scheduler and licence limits,
     * rather than caching those here.
     */
    private final ShadowSkyBlockPlugin plugin;
    private final IslandManager islandManager;
    private final Messages messages;
    /**
     * Holds the island each invited player was offered: handleInvite writes an entry keyed by the
     * target's UUID, and handleAccept reads it and clears it.
     */
    private final PendingInvites pendingInvites;

    /**
     * Only stores the collaborators; the handlers dereference them without null checks, so each
     * one must be a live instance.
     */
    public IslandCommand(ShadowSkyBlockPlugin plugin, IslandManager islandManager, Messages messages, PendingInvites pendingInvites) {
        this.plugin = plugin;
        this.islandManager = islandManager;
        this.messages = messages;
        this.pendingInvites = pendingInvites;
    }

    /**
     * Always returns true, so Bukkit never falls back to printing the command's usage text; every
     * problem is reported through Messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The schematic paste lives on the console too, so handle it before the player gate.
        if (args.length >= 2 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("pasteschem")) {
            // Checked before the Player cast so that the console can paste as well; the length
            // test guards the read of args[1].
            handleAdminPasteSchem(sender, args);
            return true;
        }

        // Every other subcommand assumes a player, for their location, UUID and menus.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.get("general.player-only"));
            return true;
        }

        // With no arguments, members of any island go home, and everyone else gets the help text
        // instead of the "no island" error.
        if (args.length == 0) {
            // Bare /island goes home, or shows the help text to players without an island.
            if (islandManager.getIslandOf(player.getUniqueId()) != null) {
                handleHome(player);
            } else {
                sendHelp(player);
            }
            return true;
        }

        // Matching ignores case because the word is lower-cased first, and an unknown word falls
        // to the help text rather than an error.
        switch (args[0].toLowerCase()) {
            case "create" -> handleCreate(player);
            case "home", "go" -> handleHome(player);
            case "sethome" -> handleSetHome(player);
            case "spawn" -> handleSpawn(player);
            case "end" -> handleEnd(player);
            case "invite" -> handleInvite(player, args);
            case "accept" -> handleAccept(player, args);
            case "kick" -> handleKick(player, args);
            case "delete" -> handleDelete(player, args);
            case "panel" -> handlePanel(player);
            case "settings" -> handleSettings(player);
            case "rules" -> handleRules(player);
            case "missions" -> handleMissions(player);
            case "upgrades", "upgrade" -> handleUpgrades(player);
            case "perks" -> handlePlayerUpgrades(player);
            case "members" -> handleMembers(player);
            case "generator" -> handleGenerator(player);
            case "bank" -> handleBank(player, args);
            case "scoreboard" -> handleScoreboardToggle(player);
            case "chat" -> handleChat(player, args);
            case "visit" -> handleVisit(player, args);
            case "level" -> handleLevel(player, args);
            case "setwarp" -> handleSetWarp(player);
            case "delwarp" -> handleDelWarp(player);
            case "like" -> handleLike(player, args);
            case "top" -> handleTop(player, args);
            case "admin" -> handleAdmin(player, args);
            case "suite" -> handleSuite(player);
            case "license" -> handleLicense(player, args);
            default -> sendHelp(player);
        }
        return true;
    }

    /**
     * The gates run in this order: permission, an existing island, the licence island count, the
     * licence online count, then the optional schematic picker, which replaces the default
     * creation path.
     */
    private void handleCreate(Player player) {
        if (!Permissions.canCreateIsland(player)) {
            messages.send(player, "general.no-permission");
            return;
        }
        if (islandManager.hasIsland(player.getUniqueId())) {
            messages.send(player, "island.already-have-one");
            return;
        }

        // The licence caps both island count and concurrent online players.
        Limits limits = plugin.limits();
        // The current island total is passed, so the limit decides whether one more island fits.
        // Both limit failures send the same premium-only message with the islands feature name.
        if (!limits.allowsAnotherIsland(islandManager.getAllIslands().size())) {
            plugin.getMessages().send(player, "license.premium-only",
                    "%feature%", plugin.getMessages().line("license.feature.islands"));
            return;
        }
        if (!limits.allowsPlayers(Bukkit.getOnlinePlayers().size())) {
            plugin.getMessages().send(player, "license.premium-only",
                    "%feature%", plugin.getMessages().line("license.feature.islands"));
            return;
        }

        // When schematics exist, let the player choose a design instead of the configured one.
        if (plugin.limits().schematics() && plugin.getSchematicService().hasSchematics()) {
            // The picker is opened with a null island and the method returns, so none of the
            // generation below runs on this path.
            new SchematicPickerMenu(plugin, null, player).open(plugin.getMenuManager());
            return;
        }

        messages.send(player, "island.creating");

        // The island record exists before any blocks are placed; the structure itself is built
        // later, inside the scheduled task.
        Island island = islandManager.createIsland(player.getUniqueId());
        // Generate the island on the thread owning its location, then teleport back on the player's thread.
        plugin.scheduler().runAt(island.getCenter(), () -> {
            IslandGenerator.generate(island.getCenter(), plugin.getConfigManager().getStarterChestItems(), plugin);
            // Home is one block above the centre, shifted by 0.5 on X and Z to stand mid-block.
            // The false flag here is the opposite of the true that /island sethome passes.
            islandManager.setHome(island, island.getCenter().clone().add(0.5, 1, 0.5), false);
            // Nested scheduling: generation and setHome finish first, and only then are the
            // teleport and the success message queued on the player's thread.
            plugin.scheduler().runFor(player, () -> {
                teleportSafely(player, island.getCenter());
                messages.send(player, "island.create-success");
            });
        });
    }

    /**
     * The server spawn comes from the plugin; when it is unset the player is told, and no teleport
     * is tried.
     */
    private void handleSpawn(Player player) {
        Location spawn = plugin.getSpawnLocation();
        if (spawn == null) {
            player.sendMessage(messages.line("command.spawn-not-configured"));
            return;
        }
        messages.send(player, "island.teleporting");
        player.teleportAsync(spawn);
    }

    /**
     * Uses getIslandOf rather than getIslandByOwner, so members reach the shared island home as
     * well as the owner.
     */
    private void handleHome(Player player) {
        Island island = islandManager.getIslandOf(player.getUniqueId());
        if (island == null) {
            messages.send(player, "island.no-island");
            return;
        }

        messages.send(player, "island.teleporting");
        Location destination = island.getHome();
        // A custom home keeps its saved yaw and pitch; only the generated default takes on the
        // player's current view.
        if (!island.hasCustomHome()) {
            // Without a custom home, keep the player looking the way they came.
            destination.setYaw(player.getLocation().getYaw());
            destination.setPitch(player.getLocation().getPitch());
        }
        // The asynchronous teleport is not awaited, so the drop clearing below starts without
        // waiting for the player to arrive.
        player.teleportAsync(destination);
        // Optionally clear dropped items on the island when going home.
        if (plugin.getConfig().getBoolean("island.clear-drops-on-home-teleport", true)) {
            ItemCleaner.clearDroppedItems(plugin, island);
        }
    }

    /**
     * Checks run in this order: the config switch, island membership, owner or the role's
     * SET_HOME, the right world, then whether the player stands inside the island bounds.
     */
    private void handleSetHome(Player player) {
        if (!plugin.getConfig().getBoolean("island.allow-sethome", true)) {
            player.sendMessage(messages.line("command.sethome-disabled"));
            return;
        }

        Island island = islandManager.getIslandOf(player.getUniqueId());
        if (island == null) {
            messages.send(player, "island.no-island");
            return;
        }
        if (!island.isOwner(player.getUniqueId())) {
            // A member whose role id has no definition gets a null role and is refused, the same
            // as a role without SET_HOME.
            RoleDefinition role = plugin.getConfigManager().getRole(island.getRoleId(player.getUniqueId()));
            if (role == null || !role.has(IslandPermission.SET_HOME)) {
                player.sendMessage(messages.get("general.no-permission"));
                return;
            }
        }

        // A home belongs to the island world; anywhere else has no meaning.
        String skyblockWorldName = plugin.getConfig().getString("island.world-name", "skyblock_world");
        if (!player.getWorld().getName().equals(skyblockWorldName)) {
            player.sendMessage(messages.line("command.sethome-wrong-world",
                    Map.of("%world%", skyblockWorldName, "%current%", player.getWorld().getName())));
            return;
        }
        if (!island.isInside(player.getLocation())) {
            Location center = island.getCenter();
            // Reports the larger of the absolute X and Z offsets, rounded. A player at X 130.4, Z
            // 40 with the centre at 0,0 gives dx 130 and dz 40, so 130 is shown against the
            // radius.
            long dx = Math.round(Math.abs(player.getLocation().getX() - center.getX()));
            long dz = Math.round(Math.abs(player.getLocation().getZ() - center.getZ()));
            long far = Math.max(dx, dz);
            player.sendMessage(messages.line("command.sethome-outside",
                    Map.of("%distance%", String.valueOf(far),
                            "%radius%", String.valueOf(island.getRadius()))));
            player.sendMessage(messages.line("command.sethome-outside-hint"));
            return;
        }

        Location home = player.getLocation();
        // true marks this as a custom home, which handleHome later uses to keep the saved view
        // direction.
        islandManager.setHome(island, home, true);
        player.sendMessage(messages.line("command.sethome-done",
                Map.of("%x%", String.valueOf(home.getBlockX()),
                        "%y%", String.valueOf(home.getBlockY()),
                        "%z%", String.valueOf(home.getBlockZ()))));
    }

    /**
     * The shared End setting is checked before the licence, so servers with a shared End never
     * show the premium prompt here.
     */
    private void handleEnd(Player player) {
        Island island = islandManager.getIslandOf(player.getUniqueId());
        if (island == null) {
            messages.send(player, "island.no-island");
            return;
        }
        boolean shared = plugin.getConfig().getBoolean("island.portals.allow-end", false);
        if (shared) {
            // With the shared End enabled there is no private End to send the player to.
            player.sendMessage(messages.line("command.end-shared"));
            return;
        }
        // require sends its own message on refusal, so this method only returns.
        if (!plugin.getLicense().require(player, "license.feature.private-dimensions")) {
            return;
        }
        messages.send(player, "island.teleporting");
        // The platform future may complete off the player's thread, so the result is handed back
        // through runFor before messaging or teleporting. A null destination means no platform was
        // available.
        plugin.getPrivateDimensionService().ensureEndPlatform(island).thenAccept(destination ->
                plugin.scheduler().runFor(player, () -> {
                    if (destination == null) {
                        player.sendMessage(messages.line("command.end-unavailable"));
                    } else {
                        player.teleportAsync(destination);
                    }
                }));
    }

    /**
     * Players without any island get the not-owner message; members need the INVITE_MEMBERS role
     * permission, and owners always pass.
     */
    private void handleInvite(Player player, String[] args) {
        Island island = islandManager.getIslandOf(player.getUniqueId());
        if (island == null) {
            messages.send(player, "island.not-owner");
            return;
        }
        if (!hasRolePermission(player, island, IslandPermission.INVITE_MEMBERS)) {
            messages.send(player, "general.no-permission");
            return;
        }
        if (args.length < 2) {
            player.sendMessage(messages.get("general.unknown-command"));
            return;
        }
        // The exact-name lookup finds only online players, so offline names are reported as not
        // found.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            messages.send(player, "general.player-not-found");
            return;
        }
        // A player who already belongs to an island can't be invited until they leave it.
        if (islandManager.getIslandOf(target.getUniqueId()) != null) {
            messages.send(player, "island.invite-target-has-island", "%player%", target.getName());
            return;
        }
        // Capacity is checked here at invite time and again in handleAccept, because members may
        // join between the two.
        if (isFull(island)) {
            messages.send(player, "island.island-full", "%max%", String.valueOf(effectiveMaxMembers(island)));
            return;
        }

        // The invite is stored against the target's UUID, and the chat messages name each side to
        // the other.
        pendingInvites.invite(target.getUniqueId(), island);
        messages.send(player, "island.invite-sent", "%player%", target.getName());
        messages.send(target, "island.invite-received", "%player%", player.getName());
        // Counts one invite toward the inviter's missions, even if the invite is never accepted.
        plugin.getMissionService().track(player, MissionObjectiveType.INVITE_MEMBER, 1);
    }

    /**
     * The second argument names the inviter and is checked against the stored invite, so a bare
     * /island accept is rejected.
     */
    private void handleAccept(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(messages.get("general.unknown-command"));
            return;
        }

        Island invite = pendingInvites.getInvite(player.getUniqueId());
        // The name lookup may return a player who never joined; their UUID simply fails the
        // membership test below.
        @SuppressWarnings("deprecation")
        OfflinePlayer inviter = Bukkit.getOfflinePlayer(args[1]);

        // Any member of the inviting island, as isMember decides, can be named here, not only the
        // player who sent the invite.
        if (invite == null || !invite.isMember(inviter.getUniqueId())) {
            messages.send(player, "island.invite-not-found");
            return;
        }
        if (islandManager.getIslandOf(player.getUniqueId()) != null) {
            messages.send(player, "island.already-have-one");
            return;
        }

        // The invite can outlive the island, so verify its owner still owns this island before accepting.
        if (islandManager.getIslandByOwner(invite.getOwner()) != invite) {
            pendingInvites.clear(player.getUniqueId());
            messages.send(player, "island.invite-not-found");
            return;
        }

        if (isFull(invite)) {
            messages.send(player, "island.island-full", "%max%", String.valueOf(effectiveMaxMembers(invite)));
            return;
        }

        // The new member starts with the configured default role, and the invite is cleared only
        // after the member has been added.
        islandManager.addMember(invite, player.getUniqueId(), plugin.getConfigManager().getDefaultRoleId());
        pendingInvites.clear(player.getUniqueId());
        messages.send(player, "island.invite-accepted", "%player%", args[1]);
    }

    /**
     * Owners bypass role checks entirely. For members, a missing role definition counts as no
     * permission.
     */
    private boolean hasRolePermission(Player player, Island island, IslandPermission permission) {
        if (island.isOwner(player.getUniqueId())) {
            return true;
        }
        RoleDefinition role = plugin.getConfigManager().getRole(island.getRoleId(player.getUniqueId()));
        return role != null && role.has(permission);
    }

    /**
     * Adds one to the member count before comparing. With an effective maximum of 4 and 3 members,
     * 3 + 1 >= 4 means full.
     */
    private boolean isFull(Island island) {
        return island.getMembers().size() + 1 >= effectiveMaxMembers(island);
    }

    /** Island max-members plus any Suite "member-limit-bonus" of the owner, capped by the licence. */
    private int effectiveMaxMembers(Island island) {
        // The bonus is read per owner with a default of 0.0, rounded, and negative values become
        // 0. A bonus of 1.6 on a base of 4 asks for 6, which the licence may then lower.
        double bonus = plugin.getSuiteBridge().hub().multiplier(island.getOwner(), "skyblock.member-limit-bonus", 0.0);
        int wanted = island.getMaxMembers() + (int) Math.max(0, Math.round(bonus));
        return plugin.limits().cappedMembers(wanted);
    }

    /**
     * Uses the same not-owner, permission and argument gates as handleInvite, with KICK_MEMBERS
     * instead.
     */
    private void handleKick(Player player, String[] args) {
        Island island = islandManager.getIslandOf(player.getUniqueId());
        if (island == null) {
            messages.send(player, "island.not-owner");
            return;
        }
        if (!hasRolePermission(player, island, IslandPermission.KICK_MEMBERS)) {
            messages.send(player, "general.no-permission");
            return;
        }
        if (args.length < 2) {
            player.sendMessage(messages.get("general.unknown-command"));
            return;
        }

        // An offline lookup, so members can be kicked while offline; the name must still resolve
        // to the UUID stored on the island.
        @SuppressWarnings("deprecation")
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // The owner is never kickable, even by a member whose role allows kicking.
        if (!island.isMember(target.getUniqueId()) || target.getUniqueId().equals(island.getOwner())) {
            messages.send(player, "island.not-member");
            return;
        }

        islandManager.removeMember(island, target.getUniqueId());
        messages.send(player, "island.kick-success", "%player%", args[1]);
    }

    /**
     * Only the owner's own island is found here, so members can't delete the island they belong
     * to.
     */
    private void handleDelete(Player player, String[] args) {
        Island island = islandManager.getIslandByOwner(player.getUniqueId());
        if (island == null) {
            messages.send(player, "island.not-owner");
            return;
        }

        // Cancel is handled before the cooldown, so a player can always dismiss the prompt.
        if (args.length >= 2 && args[1].equalsIgnoreCase("cancel")) {
            messages.send(player, "island.delete-cancelled");
            return;
        }

        // Non-admins must wait out the delete cooldown before confirming or being asked again.
        if (!Permissions.isIslandAdmin(player)) {
            long wait = plugin.getDeleteCooldownService().remainingSeconds(player.getUniqueId());
            if (wait > 0) {
                player.sendMessage(messages.line("island.delete-cooldown",
                        Map.of("%time%", DeleteCooldownService.formatWait(wait, messages))));
                return;
            }
        }

        if (args.length >= 2 && args[1].equalsIgnoreCase("confirm")) {
            performDelete(player, island);
            return;
        }

        sendDeleteConfirmation(player);
    }

    /**
     * The deletion is recorded after the island is removed, which starts the cooldown that
     * handleDelete checks before any later delete.
     */
    private void performDelete(Player player, Island island) {
        islandManager.deleteIsland(island);
        plugin.getDeleteCooldownService().recordDeletion(player.getUniqueId());
        messages.send(player, "island.deleted");

        // Send the player to the configured spawn, if there is one.
        Location spawn = plugin.getSpawnLocation();
        if (spawn != null) {
            player.teleportAsync(spawn);
        }
    }

    /**
     * The two buttons are built from the plugin name, "island" and the words "delete confirm" or
     * "delete cancel", which are the arguments handleDelete tests for.
     */
    private void sendDeleteConfirmation(Player player) {
        ChatConfirm.ask(player, messages.get("island.delete-confirm"),
                ChatConfirm.command(plugin.getName(), "island", "delete confirm"),
                ChatConfirm.command(plugin.getName(), "island", "delete cancel"),
                messages.raw("island.delete-confirm-hover"),
                messages.raw("island.delete-cancel-hover"));
    }

    /**
     * The menu handlers share one shape: requireIsland reports a missing island and returns null,
     * then the menu opens through the shared MenuManager. No role check happens here.
     */
    private void handlePanel(Player player) {
        Island island = requireIsland(player);
        if (island == null) return;
        new IslandControlPanelMenu(plugin, island, player).open(plugin.getMenuManager());
    }

    private void handleSettings(Player player) {
        Island island = requireIsland(player);
        if (island == null) return;
        new IslandSettingsMenu(plugin, island, player).open(plugin.getMenuManager());
    }

    private void handleRules(Player player) {
        Island island = requireIsland(player);
        if (island == null) return;
        new IslandRulesMenu(plugin, island, player).open(plugin.getMenuManager());
    }

    private void handleMissions(Player player) {
        // The licence check runs before the island lookup, so unlicensed players see the premium
        // message even when they have no island.
        if (!plugin.getLicense().require(player, "license.feature.missions")) return;
        Island island = requireIsland(player);
        if (island == null) return;
        new MissionsMenu(plugin, island, player).open(plugin.getMenuManager());
    }

    private void handleUpgrades(Player player) {
        Island island = requireIsland(player);
        if (island == null) return;
        new UpgradesMenu(plugin, island, player).open(plugin.getMenuManager());
    }

    private void handlePlayerUpgrades(Player player) {
        Island island = requireIsland(player);
        if (island == null) return;
        new PlayerUpgradesMenu(plugin, island, player).open(plugin.getMenuManager());
    }

    private void handleMembers(Player player) {
        Island island = requireIsland(player);
        if (island == null) return;
        new MemberListMenu(plugin, island, player).open(plugin.getMenuManager());
    }

    private void handleGenerator(Player player) {
        Island island = requireIsland(player);
        if (island == null) return;
        new GeneratorMenu(plugin, island, player).open(plugin.getMenuManager());
    }

    /** /island level [player] — recalculates an island's level and reports it. */
    private void handleLevel(Player player, String[] args) {
        Island island;
        if (args.length >= 2) {
            @SuppressWarnings("deprecation")
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
            island = islandManager.getIslandOf(target.getUniqueId());
            if (island == null) {
                messages.send(player, "level.no-island-target");
                return;
            }
        } else {
            island = requireIsland(player);
            if (island == null) return;
        }

        IslandLevelCalculator calculator = plugin.getIslandLevelCalculator();
        // A scan already in progress is reported rather than queued.
        if (calculator.isRunning(island)) {
            messages.send(player, "level.running");
            return;
        }
        long left = calculator.cooldownLeftMillis(island);
        // Rounds the remaining milliseconds up to whole seconds: 1 ms shows as 1, 1000 as 1 and
        // 1001 as 2. Admins bypass the cooldown.
        if (left > 0 && !Permissions.isIslandAdmin(player)) {
            messages.send(player, "level.cooldown", "%seconds%", String.valueOf((left + 999) / 1000));
            return;
        }

        messages.send(player, "level.scanning");
        // recalculate can still return false if a scan began after the isRunning check. The result
        // is sent on the player's thread.
        boolean started = calculator.recalculate(island, result ->
                plugin.scheduler().runFor(player, () -> sendLevelReport(player, result)));
        if (!started) messages.send(player, "level.running");
    }

    private void sendLevelReport(Player player, IslandLevelCalculator.Result result) {
        // Clamping to at least 1 keeps the modulo below from dividing by zero when the config has
        // 0 or a negative value.
        long perLevel = Math.max(1, plugin.getConfigManager().getIslandLevelConfig().pointsPerLevel());
        // Points still needed for the next level: with 100 per level and 250 points, 100 - 50 =
        // 50. An exact multiple such as 300 reports a full 100.
        long missing = perLevel - (result.points() % perLevel);
        player.sendMessage(messages.line("level.header"));
        player.sendMessage(messages.line("level.level", Map.of("%level%", String.valueOf(result.level()))));
        player.sendMessage(messages.line("level.points", Map.of(
                "%points%", String.valueOf(result.points()),
                "%previous%", String.valueOf(result.previousPoints()))));
        player.sendMessage(messages.line("level.next", Map.of("%missing%", String.valueOf(missing))));
        // The top-blocks section appears only when the result lists any, in the map's own
        // iteration order.
        if (!result.topBlocks().isEmpty()) {
            player.sendMessage(messages.line("level.top-title"));
            for (Map.Entry<Material, Long> e : result.topBlocks().entrySet()) {
                player.sendMessage(messages.line("level.top-line", Map.of(
                        "%material%", prettyMaterial(e.getKey()),
                        "%points%", String.valueOf(e.getValue()))));
            }
        }
        player.sendMessage(messages.line("level.blocks", Map.of("%blocks%", String.valueOf(result.blocksCounted()))));
    }

    /**
     * Turns an enum name into title-cased words: OAK_LOG becomes "Oak Log". Empty segments from
     * doubled underscores are skipped, so no stray spaces appear.
     */
    private static String prettyMaterial(Material material) {
        String[] parts = material.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    /** /island setwarp — sets the island's own visit point. */
    private void handleSetWarp(Player player) {
        Island island = requireIsland(player);
        if (island == null) return;
        // Setting and removing the warp use the same permission as the home.
        if (!canSetHome(player, island)) {
            player.sendMessage(messages.get("general.no-permission"));
            return;
        }
        // The warp must lie inside the island bounds that isInside checks; the position, view and
        // world are taken from the player.
        if (!island.isInside(player.getLocation())) {
            messages.send(player, "warp.outside");
            return;
        }
        Location warp = player.getLocation();
        islandManager.setWarp(island, warp);
        player.sendMessage(messages.get("warp.set",
                Map.of("%x%", String.valueOf(warp.getBlockX()),
                        "%y%", String.valueOf(warp.getBlockY()),
                        "%z%", String.valueOf(warp.getBlockZ()))));
    }

    /** /island delwarp — removes the warp again (visitors then land at the island home). */
    private void handleDelWarp(Player player) {
        Island island = requireIsland(player);
        if (island == null) return;
        if (!canSetHome(player, island)) {
            player.sendMessage(messages.get("general.no-permission"));
            return;
        }
        // With no warp set, the player is told so and clearWarp is not called.
        if (island.getWarp() == null) {
            messages.send(player, "warp.none");
            return;
        }
        islandManager.clearWarp(island);
        messages.send(player, "warp.removed");
    }

    /** Same gate as /island sethome — owners always, members via their role's SET_HOME. */
    private boolean canSetHome(Player player, Island island) {
        if (island.isOwner(player.getUniqueId())) return true;
        RoleDefinition role = plugin.getConfigManager().getRole(island.getRoleId(player.getUniqueId()));
        return role != null && role.has(IslandPermission.SET_HOME);
    }

    /**
     * Sends the no-island message itself, so callers only have to return on null.
     */
    private Island requireIsland(Player player) {
        Island island = islandManager.getIslandOf(player.getUniqueId());
        if (island == null) {
            messages.send(player, "island.no-island");
        }
        return island;
    }

    /**
     * One permission gate covers every admin subcommand, including confirm and cancel; pasteschem
     * never reaches this method because onCommand handles it first.
     */
    private void handleAdmin(Player player, String[] args) {
        if (!Permissions.canReload(player)) {
            messages.send(player, "general.no-permission");
            return;
        }
        if (args.length < 2) {
            messages.send(player, "admin.command.usage");
            return;
        }
        // "panel" and "config" are synonyms for the admin panel.
        if (args[1].equalsIgnoreCase("panel") || args[1].equalsIgnoreCase("config")) {
            new AdminPanelMenu(plugin, player).open(plugin.getMenuManager());
            return;
        }
        if (args[1].equalsIgnoreCase("inspect")) {
            handleAdminInspect(player);
            return;
        }
        if (args[1].equalsIgnoreCase("generator")) {
            handleAdminGenerator(player);
            return;
        }
        if (args[1].equalsIgnoreCase("confirm")) {
            // Both resolve the pending admin prompt for this UUID, such as the clickable
            // confirmations other admin actions create.
            plugin.getAdminConfirmPrompt().confirm(player.getUniqueId());
            return;
        }
        if (args[1].equalsIgnoreCase("cancel")) {
            plugin.getAdminConfirmPrompt().cancel(player.getUniqueId());
            return;
        }
        // Only "reload" is left; any other word falls back to the usage message.
        if (!args[1].equalsIgnoreCase("reload")) {
            messages.send(player, "admin.command.usage");
            return;
        }

        plugin.reloadContent();
        player.sendMessage(plugin.getMessages().line("admin.command.reloaded"));
    }

    /**
     * `/island admin generator` — diagnoses the generator at the admin's position:
     * whether it is enabled, the world, the island, the prestige level and the
     * weighted material chances.
     */
    private void handleAdminGenerator(Player player) {
        // Prints a fixed sequence: the enabled state, a world check, the island at the admin's
        // feet, the prestige and then the weights. It stops early when there is no island or no
        // prestige.
        GeneratorService generator = plugin.getGeneratorService();
        Messages m = plugin.getMessages();
        Location at = player.getLocation();
        player.sendMessage(m.line("general.rule"));
        player.sendMessage(m.line("admin.diagnose.header"));
        player.sendMessage("");

        boolean enabled = generator.isEnabled();
        player.sendMessage(m.line(enabled ? "admin.diagnose.enabled" : "admin.diagnose.disabled"));

        // A location without a world is shown as "-", which never equals the skyblock world name,
        // so it reports the wrong world.
        String worldName = at.getWorld() == null ? "-" : at.getWorld().getName();
        boolean right = worldName.equals(plugin.getSkyblockWorldName());
        player.sendMessage(m.line(right ? "admin.diagnose.right-world" : "admin.diagnose.wrong-world",
                Map.of("%world%", worldName,
                        "%island_world%", plugin.getSkyblockWorldName())));

        Island island = islandManager.getIslandAt(at);
        if (island == null) {
            for (String line : m.getList("admin.diagnose.not-on-island")) player.sendMessage(line);
            player.sendMessage(m.line("general.rule"));
            return;
        }
        // Owners whose name the server doesn't know are shown as "?".
        String owner = Bukkit.getOfflinePlayer(island.getOwner()).getName();
        player.sendMessage(m.line("admin.diagnose.on-island",
                Map.of("%owner%", owner == null ? "?" : owner,
                        "%radius%", String.valueOf(island.getRadius()))));

        GeneratorPrestige prestige = generator.currentPrestige(island);
        if (prestige == null) {
            player.sendMessage(m.line("admin.diagnose.no-prestige"));
            player.sendMessage(m.line("general.rule"));
            return;
        }

        // Without the generators feature, a saved level above 0 is reported as clamped.
        boolean clamped = !plugin.limits().generators() && island.getGeneratorLevel() > 0;
        player.sendMessage("");
        player.sendMessage(m.translate(m.raw("admin.diagnose.prestige")
                .replace("%level%", String.valueOf(prestige.level()))
                .replace("%clamped%", clamped
                        ? m.raw("admin.diagnose.prestige-clamped")
                                .replace("%saved%", String.valueOf(island.getGeneratorLevel()))
                        : "")
                .replace("%name%", prestige.displayName())));

        // Each weight is shown as a share of the total: weights 3 and 1 give 75.0 and 25.0. A zero
        // total shows 0.0 rather than dividing by zero.
        double total = prestige.totalWeight();
        for (Map.Entry<Material, Double> entry : prestige.weights().entrySet()) {
            double percent = total > 0 ? (entry.getValue() * 100.0 / total) : 0.0;
            player.sendMessage(m.line("admin.diagnose.weight-line", Map.of(
                    "%material%", String.format(Locale.ROOT, "%-18s", entry.getKey().name()),
                    "%percent%", String.format(m.locale(), "%.1f", percent))));
        }
        player.sendMessage("");
        for (String line : m.getList("admin.diagnose.hint")) player.sendMessage(line);
        player.sendMessage(m.line("general.rule"));
    }

    /**
     * `/island admin pasteschem <file> <world> <x> <y> <z>` — paste a schematic
     * from the WorldEdit schematics folder at exact world/x/y/z. Also usable
     * from the console.
     */
    private void handleAdminPasteSchem(CommandSender sender, String[] args) {
        // Takes a CommandSender so the console can run it; the permission is checked against that
        // sender.
        if (!Permissions.canReload(sender)) {
            sender.sendMessage(messages.line("general.no-permission"));
            return;
        }
        // admin, pasteschem, file, world, x, y, z make seven arguments; any extra ones are
        // ignored.
        if (args.length < 7) {
            sender.sendMessage(messages.line("admin.pasteschem.usage"));
            return;
        }

        String schemFileName = args[2];
        // The world name must match a loaded world.
        World world = Bukkit.getWorld(args[3]);
        if (world == null) {
            sender.sendMessage(messages.line("admin.pasteschem.unknown-world", Map.of("%world%", args[3])));
            return;
        }

        // Decimal coordinates are allowed; any part that fails to parse rejects the whole command
        // before WorldEdit is consulted.
        double x;
        double y;
        double z;
        try {
            x = Double.parseDouble(args[4]);
            y = Double.parseDouble(args[5]);
            z = Double.parseDouble(args[6]);
        } catch (NumberFormatException ex) {
            sender.sendMessage(messages.line("admin.pasteschem.invalid-coordinates"));
            return;
        }

        Plugin worldEdit = Bukkit.getPluginManager().getPlugin("WorldEdit");
        if (worldEdit == null) {
            sender.sendMessage(messages.line("admin.pasteschem.no-worldedit"));
            return;
        }
        // The file name is taken relative to WorldEdit's schematics folder, and the error shows
        // the full path that was tried.
        File schematicFile = new File(worldEdit.getDataFolder(), "schematics/" + schemFileName);
        if (!schematicFile.exists()) {
            sender.sendMessage(messages.line("admin.pasteschem.file-not-found",
                    Map.of("%file%", schematicFile.getPath())));
            return;
        }

        Location target = new Location(world, x, y, z);
        // The announced coordinates are the target's block: -3.7 is shown as -4.
        sender.sendMessage(messages.line("admin.pasteschem.started", Map.of(
                "%file%", schemFileName,
                "%world%", world.getName(),
                "%x%", String.valueOf(target.getBlockX()),
                "%y%", String.valueOf(target.getBlockY()),
                "%z%", String.valueOf(target.getBlockZ()))));
        // The paste finishes asynchronously; forSender brings the done or failed message back to
        // the sender's own context.
        plugin.getSchematicService().paste(schematicFile, target).thenAccept(success ->
                plugin.scheduler().forSender(sender, () -> sender.sendMessage(success
                        ? messages.line("admin.pasteschem.done", Map.of("%file%", schemFileName))
                        : messages.line("admin.pasteschem.failed"))));
    }

    /**
     * Inspects the island at the admin's position rather than looking one up by owner.
     */
    private void handleAdminInspect(Player player) {
        Island island = islandManager.getIslandAt(player.getLocation());
        if (island == null) {
            player.sendMessage(messages.line("admin.panel.inspect-not-on-island"));
            return;
        }
        AdminIslandInspectMenu.openFor(plugin, player, island);
    }

    /** /island bank [deposit|withdraw <amount>] */
    private void handleBank(Player player, String[] args) {
        // A bank account needs an island, which is checked before any argument parsing.
        Island island = requireIsland(player);
        if (island == null) return;

        // Only deposit or withdraw with an amount runs directly; any other form, including a
        // missing amount, opens the menu.
        if (args.length >= 3 && (args[1].equalsIgnoreCase("deposit") || args[1].equalsIgnoreCase("withdraw"))) {
            double amount;
            try {
                // A comma counts as the decimal point, so "2,5" parses as 2.5.
                amount = Double.parseDouble(args[2].replace(',', '.'));
            } catch (NumberFormatException ex) {
                player.sendMessage(messages.line("bank.invalid-amount"));
                return;
            }
            BankService.Result result = args[1].equalsIgnoreCase("deposit")
                    ? plugin.getBankService().deposit(player, island, amount)
                    : plugin.getBankService().withdraw(player, island, amount);
            // describe may return an empty string; nothing is sent then, and the balance line
            // follows only on SUCCESS.
            String feedback = plugin.getBankService().describe(result);
            if (!feedback.isEmpty()) player.sendMessage(messages.translate(feedback));
            if (result == BankService.Result.SUCCESS) {
                player.sendMessage(messages.line("bank.balance",
                        Map.of("%balance%", plugin.getEconomyService().format(island.getBankBalance()))));
            }
            return;
        }

        new BankMenu(plugin, island, player).open(plugin.getMenuManager());
    }

    /** `/island scoreboard` — live-toggles the sidebar for the caller. */
    private void handleScoreboardToggle(Player player) {
        // While the service is inactive the toggle neither changes nor stores anything, and only
        // the reason is shown.
        ScoreboardService board = plugin.getScoreboardService();
        if (!board.isActive()) {
            // Stays dark with a clear reason.
            player.sendMessage(messages.line("scoreboard.inactive",
                    Map.of("%reason%", board.inactiveReason())));
            return;
        }
        // The new state is the inverse of the current visibility for this UUID.
        boolean nowVisible = !plugin.getScoreboardService().isVisible(player.getUniqueId());
        if (nowVisible) {
            plugin.getScoreboardService().show(player);
        } else {
            plugin.getScoreboardService().hide(player);
        }
        // The choice is saved on the database writer; nowVisible is captured so that the stored
        // value matches what was just applied.
        plugin.getDatabaseWriter().submit(() ->
                plugin.getPlayerRepository().saveScoreboardEnabled(player.getUniqueId(), nowVisible));
        player.sendMessage(messages.line(nowVisible ? "scoreboard.shown" : "scoreboard.hidden"));
    }

    /** /island license [claim <code>|activate <key>|refresh] — shows or manages the licence. */
    private void handleLicense(Player player, String[] args) {
        if (!Permissions.canManageLicense(player)) {
            messages.send(player, "general.no-permission");
            return;
        }
        LicenseService license = plugin.getLicense();
        // A null service means no licence handling is available, so even the status can't be
        // shown.
        if (license == null) {
            player.sendMessage(messages.line("license.status.unavailable"));
            return;
        }

        if (args.length >= 2) {
            switch (args[1].toLowerCase()) {
                // The claim code is trimmed, and any further arguments after it are ignored.
                case "claim" -> {
                    if (args.length < 3) {
                        player.sendMessage(messages.line("license.usage-claim"));
                        return;
                    }
                    license.claim(player, args[2].trim());
                    return;
                }
                case "activate" -> {
                    if (args.length < 3) {
                        player.sendMessage(messages.line("license.usage-activate"));
                        return;
                    }
                    // A key split over several arguments is joined back together.
                    String candidate = String.join("", Arrays.copyOfRange(args, 2, args.length));
                    LicenseKey.Result result = license.activate(candidate);
                    // On success the licence description and current tier are shown; on failure
                    // the status maps to a message key whose raw text fills %reason%.
                    if (result.ok()) {
                        plugin.getMessages().send(player, "license.activate-ok",
                                "%licence%", license.describe(result.license()));
                        plugin.getMessages().send(player, "license.tier", "%tier%", license.tierName());
                    } else {
                        plugin.getMessages().send(player, "license.claim-failed",
                                "%reason%", messages.raw(LicenseService.reasonKey(result.status())));
                    }
                    return;
                }
                case "refresh" -> {
                    // Reloads and then reports the tier that results.
                    license.reload();
                    plugin.getMessages().send(player, "license.tier", "%tier%", license.tierName());
                    return;
                }
                // An unknown word, like no word at all, falls through to the status display below.
                default -> {
                }
            }
        }

        Limits limits = license.limits();
        player.sendMessage(messages.line("general.rule"));
        player.sendMessage(messages.line("license.status.header"));
        player.sendMessage(messages.line("license.status.edition",
                Map.of("%tier%", license.tierName(), "%state%", license.stateName())));
        player.sendMessage(messages.line("license.status.reason",
                Map.of("%reason%", messages.raw(license.reasonKey()))));
        // Days left are shown only in the GRACE state.
        if (license.state() == LicenseService.State.GRACE) {
            player.sendMessage(messages.line("license.status.grace",
                    Map.of("%days%", String.valueOf(license.graceDaysLeft()))));
        }
        License current = license.license();
        if (current != null) {
            player.sendMessage(messages.line("license.status.licence",
                    Map.of("%licence%", license.describe(current))));
        }
        // The key and fingerprint come already formatted from the service, so this method doesn't
        // handle the raw key.
        player.sendMessage(messages.line("license.status.key", Map.of("%key%", license.maskedKey())));
        player.sendMessage(messages.line("license.status.fingerprint",
                Map.of("%fingerprint%", license.fingerprint())));
        player.sendMessage(messages.line("license.status.limits", Map.of(
                "%islands%", limit(limits.maxIslands()),
                "%online%", limit(limits.maxOnlinePlayers()),
                "%members%", limit(limits.maxIslandMembers()))));
        player.sendMessage(messages.line("license.status.upgrades", Map.of(
                "%upgrades%", limit(limits.maxUpgrades()),
                "%levels%", limit(limits.maxUpgradeLevels()))));
        if (!license.isPremium()) {
            player.sendMessage(messages.line("license.status.activate-hint"));
        }
        player.sendMessage(messages.line("general.rule"));
    }

    /** Negative limits mean unlimited. */
    private String limit(int value) {
        return value < 0 ? messages.raw("license.unlimited") : String.valueOf(value);
    }

    /** `/island suite` — staff-only status of the suite plugins SkyBlock interacts with. */
    private void handleSuite(Player player) {
        // Uses the staff permission, which differs from the admin and licence gates.
        if (!Permissions.isStaff(player)) {
            messages.send(player, "general.no-permission");
            return;
        }
        SuiteBridge suite = plugin.getSuiteBridge();
        player.sendMessage(messages.line("general.rule"));
        player.sendMessage(messages.line("suite.header"));
        player.sendMessage("");
        for (Map.Entry<String, Boolean> entry : suite.installed().entrySet()) {
            // A null entry counts as missing, the same as false.
            boolean present = Boolean.TRUE.equals(entry.getValue());
            player.sendMessage(messages.line(present ? "suite.plugin-present" : "suite.plugin-missing",
                    Map.of("%plugin%", entry.getKey(), "%role%", suite.role(entry.getKey()))));
        }
        player.sendMessage("");
        for (Map.Entry<String, String> entry : suite.status().entrySet()) {
            player.sendMessage(messages.translate(messages.raw("suite.status-line")
                    .replace("%name%", entry.getKey())
                    .replace("%value%", entry.getValue())));
        }
        ScoreboardService board = plugin.getScoreboardService();
        player.sendMessage(board.isActive()
                ? messages.line("suite.scoreboard-on")
                : messages.line("suite.scoreboard-off", Map.of("%reason%", board.inactiveReason())));
        // The storage line shows the local-file text or a fixed "MySQL" label, based on
        // isUsingLocalFile.
        player.sendMessage(messages.line("suite.storage",
                Map.of("%storage%", plugin.getDatabase().isUsingLocalFile()
                        ? messages.raw("suite.storage-local")
                        : "MySQL")));
        player.sendMessage(messages.line("general.rule"));
    }

    /** /is chat [msg] */
    private void handleChat(Player player, String[] args) {
        // With text after "chat", the rest of the arguments is sent once to island chat and the
        // mode is left unchanged.
        if (args.length >= 2) {
            // Words are joined with single spaces, so any runs of spaces typed in the message
            // collapse.
            String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            plugin.getIslandChatService().sendToIslandChat(player, message);
            return;
        }
        // With no text, island chat mode toggles for this UUID.
        boolean nowEnabled = !plugin.getIslandChatService().isEnabled(player.getUniqueId());
        plugin.getIslandChatService().setEnabled(player.getUniqueId(), nowEnabled);
        player.sendMessage(messages.line(nowEnabled ? "chat.mode-on" : "chat.mode-off"));
    }

    /**
     * /island visit <player> — teleports to the island's warp, or its home without one.
     */
    private void handleVisit(Player player, String[] args) {
        if (args.length < 2) {
            messages.send(player, "command.visit-usage");
            return;
        }
        @SuppressWarnings("deprecation")
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // getIslandOf resolves the island the named player belongs to, so naming any member
        // reaches it.
        Island island = islandManager.getIslandOf(target.getUniqueId());
        if (island == null) {
            messages.send(player, "general.player-not-found");
            return;
        }
        // Members and admins can always visit; others need visits allowed on the island.
        if (!island.isMember(player.getUniqueId()) && !island.isVisitsAllowed()
                && !Permissions.isIslandAdmin(player)) {
            player.sendMessage(messages.line("command.visits-closed"));
            return;
        }

        // A warp point wins over the home; at the home keep the visitor's own view direction.
        Location destination = island.getWarp() != null ? island.getWarp() : island.getHome();
        if (island.getWarp() == null) {
            destination.setYaw(player.getLocation().getYaw());
            destination.setPitch(player.getLocation().getPitch());
        }
        // Nothing more is said when travel reports a refusal.
        if (!travel(player, destination)) return;
        messages.send(player, "warp.visiting", "%player%", args[1]);
    }

    /** /island like [player] — toggles a like; members can't like their own island. */
    private void handleLike(Player player, String[] args) {
        // Likes share the leaderboards licence feature with /island top.
        if (!plugin.getLicense().require(player, "license.feature.leaderboards")) return;
        Island target;
        if (args.length >= 2) {
            @SuppressWarnings("deprecation")
            OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(args[1]);
            target = islandManager.getIslandOf(targetPlayer.getUniqueId());
        } else {
            // With no name, the island under the player's feet is the target.
            target = islandManager.getIslandAt(player.getLocation());
        }
        if (target == null) {
            player.sendMessage(messages.line("like.no-island"));
            return;
        }
        // The member check covers every member, not only the owner.
        if (target.isMember(player.getUniqueId())) {
            player.sendMessage(messages.line("like.own-island"));
            return;
        }
        // The callback receives the new state: true when the like was added and false when it was
        // removed.
        plugin.getLikeService().toggleLikeAsync(target, player, nowLiked ->
                player.sendMessage(messages.line(nowLiked ? "like.added" : "like.removed")));
    }

    /** /island top [type] */
    private void handleTop(Player player, String[] args) {
        if (!plugin.getLicense().require(player, "license.feature.leaderboards")) return;
        // Defaults to the level board; the argument is upper-cased to match the enum constant
        // names.
        LeaderboardType type = LeaderboardType.LEVEL;
        if (args.length >= 2) {
            try {
                // valueOf throws for a name with no matching constant, which is turned into the
                // unknown-type message.
                type = LeaderboardType.valueOf(args[1].toUpperCase());
            } catch (IllegalArgumentException ex) {
                player.sendMessage(messages.line("command.top-unknown"));
                return;
            }
        }
        new LeaderboardMenu(plugin, player, type).open(plugin.getMenuManager());
    }

    /**
     * Teleports the player just above the given centre, keeping their view direction.
     * Returns false when the teleport was refused.
     */
    private boolean teleportSafely(Player player, Location center) {
        // Offsets by 0.5 on X and Z and by 1 on Y to land on top of the centre block, with the
        // player's current view.
        Location destination = center.clone().add(0.5, 1, 0.5);
        destination.setYaw(player.getLocation().getYaw());
        destination.setPitch(player.getLocation().getPitch());
        return travel(player, destination);
    }

    /**
     * Teleports through the suite hub, falling back to a direct teleport when the hub
     * asks for it. Returns false when the teleport was refused.
     */
    private boolean travel(Player player, Location destination) {
        // The suite hub is asked first; only when it asks for a fallback does the plugin teleport
        // directly. Only a REFUSED outcome returns false.
        TeleportOutcome outcome = plugin.getSuiteBridge().hub().teleport(player, destination);
        if (outcome.fallBackToDirect()) {
            player.teleportAsync(destination);
        }
        return outcome != TeleportOutcome.REFUSED;
    }

    /**
     * The header goes through send, while the list lines go out unchanged as getList returns them.
     */
    private void sendHelp(Player player) {
        messages.send(player, "help.header");
        for (String line : messages.getList("help.lines")) {
            player.sendMessage(line);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument is matched against SUBCOMMANDS by lower-cased prefix.
        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            return SUBCOMMANDS.stream()
                    .filter(s -> s.startsWith(prefix))
                    .collect(Collectors.toList());
        }
        // These subcommands take a player name second, suggested from online players only, with a
        // prefix match that ignores case.
        if (args.length == 2 && Arrays.asList("invite", "accept", "kick", "visit", "like", "level")
                .contains(args[0].toLowerCase())) {
            String prefix = args[1].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(prefix))
                    .collect(Collectors.toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("license")) {
            return List.of("claim", "activate", "refresh").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase())).collect(Collectors.toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
            return List.of("reload", "panel", "inspect", "generator", "confirm", "cancel", "pasteschem").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        // /island admin pasteschem <file> <world> <x> <y> <z> — complete each slot.
        if (args.length >= 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("pasteschem")) {
            // Only the slot being typed is filtered; earlier slots aren't validated here.
            String prefix = args[args.length - 1].toLowerCase();
            List<String> candidates = switch (args.length) {
                case 3 -> schematicNames();
                case 4 -> Bukkit.getWorlds().stream().map(World::getName).collect(Collectors.toList());
                // Slots 5, 6 and 7 are x, y and z, and coordinateHints picks the axis from the
                // count.
                case 5, 6, 7 -> coordinateHints(sender, args.length);
                default -> List.of();
            };
            return candidates.stream()
                    .filter(name -> name.toLowerCase().startsWith(prefix))
                    .collect(Collectors.toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("bank")) {
            return List.of("deposit", "withdraw").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase())).collect(Collectors.toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("top")) {
            return Arrays.stream(LeaderboardType.values())
                    .map(t -> t.name().toLowerCase())
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        // Any other shape gets an empty list rather than null.
        return new ArrayList<>();
    }

    /** Schematic file names available to paste (`.schem` / `.schematic`). */
    private List<String> schematicNames() {
        Plugin worldEdit = Bukkit.getPluginManager().getPlugin("WorldEdit");
        if (worldEdit == null) return List.of();
        // listFiles returns null when the folder is missing or can't be read, which yields no
        // suggestions.
        File[] files = new File(worldEdit.getDataFolder(), "schematics").listFiles();
        if (files == null) return List.of();
        List<String> names = new ArrayList<>();
        for (File file : files) {
            String name = file.getName();
            // Only plain files ending in .schem or .schematic count; subfolders are skipped.
            if (file.isFile() && (name.endsWith(".schem") || name.endsWith(".schematic"))) {
                names.add(name);
            }
        }
        return names;
    }

    /** Player-relative coordinate defaults for the x/y/z slots (plain 0 from console). */
    private List<String> coordinateHints(CommandSender sender, int argCount) {
        // A player at block X 120 typing the x slot is offered "120" and "0"; the console only
        // gets "0".
        if (sender instanceof Player player) {
            Location at = player.getLocation();
            int value = switch (argCount) {
                case 5 -> at.getBlockX();
                case 6 -> at.getBlockY();
                default -> at.getBlockZ();
            };
            return List.of(String.valueOf(value), "0");
        }
        return List.of("0");
    }
}
