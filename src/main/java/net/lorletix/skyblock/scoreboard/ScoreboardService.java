package net.lorletix.skyblock.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.config.RoleDefinition;
import net.lorletix.skyblock.config.ScoreboardConfig;
import net.lorletix.skyblock.island.Island;
import net.lorletix.skyblock.suite.HubBridge;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Shows players a sidebar with the data of their island and their rank, refreshed every so many
 * ticks. The title and the lines come from the scoreboard config, resolved against the player's
 * rank and their island.
 *
 * <p>Each player gets their own {@link Scoreboard} (or, if they already have a non-main one, our
 * objective is put on it). When a player leaves the island world, our sidebar is taken down and,
 * if we created the board, the main scoreboard is handed back.</p>
 */
public class ScoreboardService {

    private static final String OBJECTIVE_ID = "shadowsb";

    /** Every ChatColor doubles as an invisible entry: each sidebar line must be a distinct entry. */
    private static final ChatColor[] INVISIBLE_COLORS = ChatColor.values();

    private final ShadowSkyBlockPlugin plugin;
    private final Set<UUID> visible = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Scoreboard> boards = new ConcurrentHashMap<>();
    /** The last drawn lines: only the lines that changed are rewritten. */
    private final Map<UUID, List<String>> lastLines = new ConcurrentHashMap<>();
    /** Boards we created ourselves (the main one is shared, it must never be unregistered). */
    private final Set<UUID> ownedBoards = ConcurrentHashMap.newKeySet();
    private ScheduledTask task;

    /**
     * False when the sidebar is kept OFF: <code>enabled: false</code> on purpose, or a conflict
     * with another plugin's sidebar ({@link #conflictingPlugin()}).
     */
    private boolean active = true;

    /** Why it is off ({@code scoreboard.reason-*}) and with whom. */
    private String inactiveKey = null;
    private String inactivePlugin = "";

    public ScoreboardService(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        ScoreboardConfig config = plugin.getConfigManager().getScoreboardConfig();
        if (!config.enabled()) {
            disable("scoreboard.reason-disabled", "");
            return;
        }
        // Another plugin already manages the sidebar (ShadowEssentials, FeatherBoard, TAB...):
        // we step back instead of fighting over it.
        String conflict = conflictingPlugin();
        if (conflict != null) {
            disable("scoreboard.reason-conflict", conflict);
            plugin.getLogger().warning("Island scoreboard switched off: " + conflict
                    + " is already managing the sidebar. To keep this one instead of the other, switch the other off "
                    + "in its own config (for ShadowEssentials: modules/tablist.yml -> scoreboard.enabled: false, "
                    + "or scoreboard.yield-to-skyblock: true to split the worlds between you).");
            return;
        }
        // Resets the off-state so start() after an earlier disable brings the sidebar back.
        active = true;
        inactiveKey = null;
        inactivePlugin = "";
        // An interval of zero or below becomes 1 tick.
        long interval = Math.max(1L, config.updateIntervalTicks());
        task = plugin.scheduler().globalTimer(this::updateAll, interval, interval);
    }

    public void stop() {
        // The timer is cancelled before release so no update redraws a sidebar that is being taken
        // down.
        if (task != null) {
            task.cancel();
            task = null;
        }
        releaseEverybody();
    }

    /** Switches the sidebar off, remembering why, and takes it down for everybody. */
    private void disable(String reasonKey, String conflictPlugin) {
        active = false;
        inactiveKey = reasonKey;
        inactivePlugin = conflictPlugin;
        if (task != null) {
            task.cancel();
            task = null;
        }
        releaseEverybody();
    }

    /** Takes down every sidebar we drew for online players, then drops all tracked state. */
    private void releaseEverybody() {
        // This is a snapshot of the ids, since entries are removed inside the loop.
        for (UUID id : List.copyOf(boards.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player == null || !player.isOnline()) continue;
            Scoreboard board = boards.remove(id);
            lastLines.remove(id);
            boolean owned = ownedBoards.remove(id);
            // Board and ownership are read before the clear below, and the teardown goes through
            // runFor for that player, the same path updates take.
            plugin.scheduler().runFor(player, () -> releaseBoard(player, board, owned));
        }
        // Clearing also drops entries of players who are offline. Their boards are left untouched.
        boards.clear();
        lastLines.clear();
        ownedBoards.clear();
    }

    public boolean isActive() {
        return active;
    }

    /** Why the sidebar is OFF and because of which plugin ("" if it is active). */
    public String inactiveReason() {
        if (inactiveKey == null) return "";
        return plugin.getMessages().raw(inactiveKey).replace("%plugin%", inactivePlugin);
    }

    public boolean isVisible(UUID playerId) {
        return visible.contains(playerId);
    }

    public void show(Player player) {
        // While inactive, the player is not even marked visible. A later start() will not show it
        // to them until show() is called again.
        if (!active) return;
        visible.add(player.getUniqueId());
        update(player);
    }

    public void hide(Player player) {
        visible.remove(player.getUniqueId());
        release(player);
    }

    /**
     * Drops whatever we hold for a player without touching them.
     * Meant for their quit: {@code setScoreboard} on a player who is logging off is wasted work,
     * their own scoreboard dies with them.
     */
    public void forget(UUID playerId) {
        visible.remove(playerId);
        boards.remove(playerId);
        lastLines.remove(playerId);
        ownedBoards.remove(playerId);
    }

    /** Stops tracking the player and takes our sidebar down. */
    private void release(Player player) {
        UUID id = player.getUniqueId();
        Scoreboard board = boards.remove(id);
        lastLines.remove(id);
        boolean owned = ownedBoards.remove(id);
        releaseBoard(player, board, owned);
    }

    /**
     * Dismantles OUR sidebar and, if we created the board, hands the player back the main one.
     */
    private void releaseBoard(Player player, Scoreboard board, boolean owned) {
        if (board != null) {
            Objective objective = board.getObjective(OBJECTIVE_ID);
            if (objective != null) objective.unregister();
            // Line teams are numbered without gaps: stop at the first missing one.
            for (int i = 0; ; i++) {
                Team team = board.getTeam(teamName(i));
                if (team == null) break;
                team.unregister();
            }
        }
        if (owned) {
            Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
            // The main board is only set when the player is not already on it.
            if (player.getScoreboard() != main) player.setScoreboard(main);
        }
    }

    private void updateAll() {
        for (UUID id : visible) {
            Player player = Bukkit.getPlayer(id);
            // The player may have left since the last tick.
            if (player == null || !player.isOnline()) continue;
            plugin.scheduler().runFor(player, () -> update(player));
        }
    }

    private void update(Player player) {
        ScoreboardConfig config = plugin.getConfigManager().getScoreboardConfig();
        // Checked again here because per-player updates queued by updateAll can run after
        // disable().
        if (!active) return;

        // Only the island world gets the sidebar when so configured: anywhere else, take it down.
        if (config.onlyInSkyblockWorld() && !inSkyblockWorld(player)) {
            // Only released if we still track a board, so a player staying outside the island
            // world is not released on every tick.
            if (boards.containsKey(player.getUniqueId())) release(player);
            return;
        }

        List<String> lines = buildLines(player, config);
        UUID id = player.getUniqueId();
        List<String> previous = lastLines.get(id);
        Scoreboard board = boards.get(id);

        // Same number of lines -> we rewrite only what changed on the board we drew.
        if (board != null && previous != null && previous.size() == lines.size()
                && player.getScoreboard() == board) {
            Objective objective = board.getObjective(OBJECTIVE_ID);
            if (objective != null && objective.getDisplaySlot() == DisplaySlot.SIDEBAR) {
                String title = plugin.getMessages().translate(config.title());
                // The title is translated every tick, but it is only sent when it differs.
                if (!objective.getDisplayName().equals(title)) objective.setDisplayName(title);
                for (int i = 0; i < lines.size(); i++) {
                    // lastLines holds resolved but untranslated lines, so this compares before
                    // translation. Only changed lines are translated and sent.
                    if (!lines.get(i).equals(previous.get(i))) {
                        Team team = board.getTeam(teamName(i));
                        if (team != null) applyText(team, plugin.getMessages().translate(lines.get(i)));
                    }
                }
                lastLines.put(id, lines);
                return;
            }
            // Our objective is gone or no longer in the sidebar: rebuild everything.
            board = rebuild(player, config, lines);
            boards.put(id, board);
            lastLines.put(id, lines);
            return;
        }

        board = rebuild(player, config, lines);
        boards.put(id, board);
        lastLines.put(id, lines);
    }

    /** Builds team+objective from scratch and puts them on the player's (possibly new) board. */
    private Scoreboard rebuild(Player player, ScoreboardConfig config, List<String> lines) {
        Scoreboard board;
        Scoreboard current = player.getScoreboard();
        if (current != null && current != Bukkit.getScoreboardManager().getMainScoreboard()) {
            // They already have a scoreboard of their own: we work on it, no new one. A board we
            // drew earlier stays ours, so release still hands back the main board.
            board = current;
            if (current != boards.get(player.getUniqueId())) ownedBoards.remove(player.getUniqueId());
        } else {
            board = Bukkit.getScoreboardManager().getNewScoreboard();
            // Only boards created here are recorded, so releasing hands back the main board only
            // for these.
            ownedBoards.add(player.getUniqueId());
        }

        // A previous objective of OURS on this board is removed.
        Objective stale = board.getObjective(OBJECTIVE_ID);
        if (stale != null) stale.unregister();

        // A dummy criterion means the scores change only when set here.
        Objective objective = board.registerNewObjective(OBJECTIVE_ID, "dummy",
                plugin.getMessages().translate(config.title()));
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        // Hides the numbers drawn at the right of each sidebar row.
        objective.numberFormat(NumberFormat.blank());

        // Scores count down so the first line gets the highest score and sits at the top. For 3
        // lines, the scores are 3, 2, 1.
        int score = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            String entry = uniqueEntry(i);
            Team team = board.getTeam(teamName(i));
            if (team == null) team = board.registerNewTeam(teamName(i));
            if (!team.hasEntry(entry)) team.addEntry(entry);
            applyText(team, plugin.getMessages().translate(lines.get(i)));
            objective.getScore(entry).setScore(score--);
        }

        // Teams from a longer previous sidebar: leftover entries can still show up on the board.
        for (int i = lines.size(); ; i++) {
            Team team = board.getTeam(teamName(i));
            if (team == null) break;
            for (String entry : team.getEntries()) board.resetScores(entry);
            team.unregister();
        }

        // setScoreboard is only called when the board actually changes.
        if (player.getScoreboard() != board) player.setScoreboard(board);
        return board;
    }

    private String teamName(int index) {
        return "ssb" + index;
    }

    /** The lines for this player: the island ones, or the "has no island" set, with placeholders already resolved. */
    private List<String> buildLines(Player player, ScoreboardConfig config) {
        Island island = plugin.getIslandManager().getIslandOf(player.getUniqueId());
        // The no-island lines are used only when that list is non-empty. Otherwise the normal
        // lines apply, minus those that need an island.
        List<String> template = (island == null && !config.noIslandLines().isEmpty())
                ? config.noIslandLines() : config.lines();
        List<String> out = new ArrayList<>(template.size());
        for (String rawLine : template) {
            String resolved = resolve(rawLine, player, island);
            // A null means the line uses an %island_ placeholder and the player has no island, so
            // it is dropped. The line count can then change with island state, which forces a full
            // rebuild.
            if (resolved != null) out.add(resolved);
        }
        return out;
    }

    private boolean inSkyblockWorld(Player player) {
        return player.getWorld().getName().equals(plugin.getSkyblockWorldName());
    }

    /**
     * Gives back the name of a plugin that already manages the sidebar, if there is one.
     *
     * <p>Known sidebar plugins are checked by name. ShadowEssentials gets a special case: having
     * it loaded is not enough (its sidebar can be OFF), so its {@code modules/tablist.yml} is read
     * from its data folder:</p>
     * <ul>
     *   <li>module or sidebar switched off -> no conflict.</li>
     *   <li>{@code scoreboard.yield-to-skyblock: true} + our {@code only-in-skyblock-world: true}
     *       -> the worlds are split between both, no conflict.</li>
     *   <li>anything else -> conflict.</li>
     * </ul>
     */
    private String conflictingPlugin() {
        // Plugin names as each plugin declares them in its plugin.yml.
        for (String name : List.of("FeatherBoard", "TAB", "Scoreboard-revision", "AnimatedScoreboard")) {
            if (Bukkit.getPluginManager().getPlugin(name) != null) return name;
        }

        Plugin essentials = Bukkit.getPluginManager().getPlugin("ShadowEssentials");
        if (essentials == null) return null;
        File tablist = new File(essentials.getDataFolder(), "modules/tablist.yml");
        if (!tablist.isFile()) return null;

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(tablist);
        // Both of its switches (the module and its sidebar) must be on...
        if (!yaml.getBoolean("enabled", true) || !yaml.getBoolean("scoreboard.enabled", true)) return null;
        // ...unless it yields to us in our world and our own setting confines us there.
        boolean yields = yaml.getBoolean("scoreboard.yield-to-skyblock", false);
        boolean weStayHome = plugin.getConfigManager().getScoreboardConfig().onlyInSkyblockWorld();
        if (yields && weStayHome) return null;
        return "ShadowEssentials";
    }

    /**
     * Applies the text to the team: it goes on the PREFIX, and if it does not fit in 64
     * characters the rest goes on the suffix, itself cut at 64 characters.
     */
    private void applyText(Team team, String text) {
        // Up to 64 characters fit on the prefix alone. The suffix is cleared so text from an
        // earlier, longer line does not remain.
        if (text.length() <= 64) {
            team.setPrefix(text);
            team.setSuffix("");
            return;
        }
        // For a 150-character text, the prefix takes characters 0-63 and the suffix takes 64-127.
        // The last 22 characters are not shown.
        team.setPrefix(text.substring(0, 64));
        String rest = text.substring(64);
        team.setSuffix(rest.length() <= 64 ? rest : rest.substring(0, 64));
    }

    /** The unique invisible entry of a line (scoreboard rows are identified by their entry). */
    private String uniqueEntry(int index) {
        // Two colour codes per entry give every line a distinct, invisible entry. With n colours,
        // index 0 gives colors[0]+colors[0] and index n+1 gives colors[1]+colors[1]. Entries
        // repeat after n*n lines.
        int first = index % INVISIBLE_COLORS.length;
        int second = (index / INVISIBLE_COLORS.length) % INVISIBLE_COLORS.length;
        return INVISIBLE_COLORS[first].toString() + INVISIBLE_COLORS[second].toString();
    }

    /** Replaces the placeholders of a line for a player (may return {@code null} if it uses %island_* without island). */
    private String resolve(String line, Player player, Island island) {
        // The server-wide %island_count% is filled first; a line with another %island_* without
        // island is omitted (it has no sense).
        line = line.replace("%island_count%", String.valueOf(plugin.getIslandManager().getAllIslands().size()));
        if (island == null && line.contains("%island_")) return null;
        line = line.replace("%player_name%", player.getName());
        line = line.replace("%player_money%", plugin.getEconomyService().isAvailable()
                ? plugin.getEconomyService().format(plugin.getEconomyService().getBalance(player)) : "-");
        line = line.replace("%has_island%", plugin.getMessages().raw(
                island != null ? "scoreboard.has-island-yes" : "scoreboard.has-island-no"));
        // Rank placeholders come from the suite's hub bridge.
        if (line.contains("%rank_")) {
            HubBridge hub = plugin.getSuiteBridge().hub();
            line = line.replace("%rank_prefix%", hub.rankPrefix(player));
            line = line.replace("%rank_suffix%", hub.rankSuffix(player));
            line = line.replace("%rank_group%", hub.rankGroup(player));
        }
        if (island != null) {
            // The owner may be offline: offlineName covers that case.
            String ownerName = offlineName(island.getOwner());
            line = line.replace("%island_name%", ownerName);
            line = line.replace("%island_owner%", ownerName);
            line = line.replace("%island_role%", roleName(island, player));
            line = line.replace("%island_level%", String.valueOf(plugin.getConfigManager().getIslandLevelConfig().levelFor(island.getPoints())));
            // The owner is counted on top of the members list. Two members give 3.
            line = line.replace("%island_members%", String.valueOf(1 + island.getMembers().size()));
            line = line.replace("%island_max_members%", String.valueOf(island.getMaxMembers()));
            line = line.replace("%island_radius%", String.valueOf(island.getRadius()));
            line = line.replace("%island_bank%", plugin.getEconomyService().isAvailable()
                    ? plugin.getEconomyService().format(island.getBankBalance()) : String.valueOf(island.getBankBalance()));
        }
        return line;
    }

    private String roleName(Island island, Player player) {
        if (island.isOwner(player.getUniqueId())) {
            return plugin.getMessages().raw("scoreboard.owner-role");
        }
        RoleDefinition role = plugin.getConfigManager().getRole(island.getRoleId(player.getUniqueId()));
        return role != null ? plugin.getMessages().translate(role.displayName()) : "?";
    }

    private String offlineName(UUID id) {
        OfflinePlayer offline = Bukkit.getOfflinePlayer(id);
        // When no name is known, the first 8 characters of the UUID stand in, e.g. "123e4567" from
        // "123e4567-e89b-...".
        return offline.getName() != null ? offline.getName() : id.toString().substring(0, 8);
    }
}
