package net.lorletix.skyblock.config;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Brings an installation's configuration files forward to the new bundled defaults when the plugin
 * updates.
 *
 * <p>For each file three versions are compared: the previous bundled default (the snapshot in
 * {@code .defaults/}, or the closest historical default when no snapshot exists), the new bundled
 * default, and the user's live file. A user leaf still equal to its previous default is left to the
 * new default; a changed leaf is carried over (through the renames table) unless it no longer fits the
 * new file, in which case it is recorded as an issue for the report. The old file is backed up and the
 * merged default is written in its place.
 */
public final class ConfigPorter {

    /** Snapshots of the shipped defaults, inside the plugin's data folder. */
    public static final String DEFAULTS_FOLDER = ".defaults";

    /** Backups of the user's files, one folder per run. */
    public static final String BACKUP_FOLDER = "backup";

    /** Per-release historical defaults ({@code shadow-defaults/}), read from the jar. */
    public static final String HISTORY_FOLDER = "shadow-defaults";

    /** Path separator used when parsing, so dots inside keys stay literal. */
    private static final char SEP = '\u001F';

    /**
     * Empty-mapping markers ({@code " {}"}) following a colon in text; removed from a copy of a value
     * before comparing it with a default.
     */
    private static final Pattern INJECTED_BRACES = Pattern.compile(":(?: \\{\\})+(?=\\s|$)");

    /**
     * One issue found while porting: file, setting, your value, and what to do.
     * {@code advice} is a complete sentence.
     */
    public record Issue(String file, String path, String yourValue, String advice) {
    }

    /**
     * Result of porting one file. {@link #UNCHANGED} is the named "nothing happened" value.
     * {@code backup} is the backup path, or {@code null} when the file was not rewritten.
     */
    public record Outcome(boolean rewritten, int carried, int issues, String backup) {
        static final Outcome UNCHANGED = new Outcome(false, 0, 0, null);
    }

    private final File dataFolder;
    private final String pluginName;
    private final String version;
    private final Map<String, String> renames;
    private final Map<String, String> notes;
    private final Set<String> neverCarried;
    private final Consumer<String> log;
    /** Timestamp for the backup folder, kept so the report can point at it. */
    private final String stamp;

    private final List<Issue> issues = new ArrayList<>();

    /**
     * @param renames      old dotted path to new dotted path; a rename also moves everything below the
     *                     old path. The table's order is kept: the first rename that matches wins.
     * @param notes        advice for removed settings, by dotted path; looked up through the parents
     *                     as well.
     * @param neverCarried dotted paths that are never carried over; {@code config-version} is always
     *                     added.
     */
    public ConfigPorter(File dataFolder, String pluginName, String version, Map<String, String> renames,
                        Map<String, String> notes, Set<String> neverCarried,
                        Consumer<String> log) {
        this.dataFolder = dataFolder;
        this.pluginName = pluginName;
        this.version = version;
        this.renames = Collections.unmodifiableMap(new LinkedHashMap<>(renames));
        this.notes = Map.copyOf(notes);
        // config-version is added on top of the caller's set, so it is skipped even when the
        // caller leaves it out.
        Set<String> never = new LinkedHashSet<>(neverCarried);
        never.add("config-version");
        this.neverCarried = Set.copyOf(never);
        this.log = log;
        // Computed once per porter, so every file ported in one run shares a single backup folder,
        // and the report can name that folder.
        this.stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
    }

    /**
     * Ports one managed file: merges the user's changes into the new bundled default, backs up the
     * previous file and records issues for what could not be carried over.
     *
     * @param relPath bundled resource path, e.g. {@code "config.yml"} (forward slashes).
     * @param bundled the shipped default (text), or null if this build has no such file.
     * @param history old bundled defaults, used to find the previous default when no snapshot exists.
     */
    public Outcome port(String relPath, String bundled, List<String> history) throws IOException {
        File target = new File(dataFolder, relPath);
        File snapshot = new File(dataFolder, DEFAULTS_FOLDER + "/" + relPath);
        // No bundled default means nothing to merge into; the snapshot is not touched either.
        if (bundled == null) {
            return Outcome.UNCHANGED;
        }
        if (!target.exists()) {
            return Outcome.UNCHANGED; // nothing installed, nothing to migrate
        }

        String current = Files.readString(target.toPath(), StandardCharsets.UTF_8);
        String snapText = snapshot.exists()
                ? Files.readString(snapshot.toPath(), StandardCharsets.UTF_8) : null;

        // Only merge when both the live file and the stored snapshot differ from the new default.
        if (!sameText(current, bundled) && !sameText(snapText, bundled)) {
            YamlConfiguration user = parse(current, false);
            if (user == null) { // unreadable: leave the file as it is
                issues.add(new Issue(relPath, "(whole file)", "-",
                        "This file is not valid YAML, so it was not updated to version " + version
                        + ". Fix it (or delete it to get a fresh copy) and restart."));
                return new Outcome(false, 0, 1, null);
            }
            YamlConfiguration fresh = parse(bundled, true);
            if (fresh == null) {
                return Outcome.UNCHANGED;
            }
            // A snapshot that cannot be parsed gives a null origin, and history is not consulted
            // in that case. With a null origin nothing counts as untouched, so every user leaf
            // that differs from the new default is treated as changed.
            YamlConfiguration origin = snapText != null ? parse(snapText, false) : closest(user, history);
            // The defaults did not change in content: nothing to merge.
            if (origin != null && sameContent(origin, fresh)) {
                remember(snapshot, bundled);
                return Outcome.UNCHANGED;
            }

            int before = issues.size();
            int carried = 0;

            // Paths written into the new default so far; pass 2 leaves these alone.
            Set<String> written = new LinkedHashSet<>();
            // Pass 1: carry each changed user leaf into the new default, or record why it could not be.
            for (Map.Entry<String, Object> leaf : leaves(user).entrySet()) {
                String p = leaf.getKey();
                Object value = leaf.getValue();
                if (neverCarried.contains(dots(p))) {
                    continue; // internal state is never carried over
                }
                // Everything below is looked up in the new default under q, and reported to the
                // user under the original path p.
                String q = renamed(p);

                // A leaf still equal to its previous default was never changed by the user.
                boolean untouched = origin != null && origin.contains(p)
                        && !origin.isConfigurationSection(p)
                        && sameAsFactory(origin.get(p), value);

                if (fresh.contains(q)) {
                    // An empty section where the new default has a section: the new defaults stand.
                    boolean emptied = value instanceof Map<?, ?> m && m.isEmpty();
                    if (emptied && fresh.isConfigurationSection(q)) {
                        continue;
                    }
                    if (fresh.isConfigurationSection(q)) {
                        // A single value whose key became a group of settings cannot be translated.
                        if (!untouched) {
                            issue(relPath, p, value, "In version " + version
                                    + " this setting became a group of settings. Set the new values under '"
                                    + dots(q) + "' by hand.");
                        }
                        continue;
                    }

                    // A changed value is carried over if it still fits the kind of the new default.
                    if (!untouched && !sameAsFactory(fresh.get(q), value)) {
                        if (compatible(fresh.get(q), value)) {
                            Object newDefault = fresh.get(q);
                            fresh.set(q, value);
                            written.add(q);
                            carried++;
                            // The default changed as well: mention it so the user can choose.
                            if (origin != null && origin.contains(p)
                                    && !origin.isConfigurationSection(p)
                                    && !same(origin.get(p), newDefault)) {
                                issue(relPath, p, value, "Your value was kept. Version " + version
                                        + " also changed the default of this setting to: "
                                        + show(newDefault) + " - check whether you want the new one.");
                            }
                            continue;
                        }
                        issue(relPath, p, value, "In version " + version + " this setting expects "
                                + kind(fresh.get(q)) + " (default: " + show(fresh.get(q))
                                + "). Your value was not carried over: set it again by hand.");
                    }
                    continue; // otherwise the new default stands
                }

                // First part of the target path that the new default does not have.
                String missing = firstMissing(fresh, q);
                // A key the previous default had but the new one dropped was removed on purpose.
                boolean ours = origin != null
                        && origin.contains(q.equals(p) ? missing : p);
                if (ours) {
                    if (!untouched) {
                        issue(relPath, p, value, noteFor(dots(p)));
                    }
                    continue;
                }
                // The entry would have to go under a key that is now a single value.
                String parent = parentOf(missing);
                if (parent != null && fresh.contains(parent) && !fresh.isConfigurationSection(parent)) {
                    issue(relPath, p, value, "In version " + version + " '" + dots(parent)
                            + "' is a single value, so this entry under it could not be carried over.");
                    continue;
                }
                // The key is the user's own addition (not in the old default), so it is added to
                // the new file.
                fresh.set(q, value);
                written.add(q);
                carried++;
            }

            // Pass 2: remove defaults the user had deleted, unless something was written there or a
            // rename moved one of the user's keys onto it.
            if (origin != null) {
                Set<String> renamedTargets = new LinkedHashSet<>();
                // getKeys(true) also lists sections, so a renamed section protects every key under
                // its target.
                for (String p : user.getKeys(true)) {
                    String q = renamed(p);
                    if (!q.equals(p)) {
                        renamedTargets.add(q);
                    }
                }
                for (String path : origin.getKeys(true)) {
                    if (user.contains(path) || neverCarried.contains(dots(path))) {
                        continue;
                    }
                    String parent = parentOf(path);
                    // Clearing the parent already removes its whole subtree. Visiting the children
                    // as well would be redundant.
                    if (parent != null && origin.contains(parent) && !user.contains(parent)) {
                        continue; // the deleted parent is handled on its own
                    }
                    String q = renamed(path);
                    // covers also matches paths below q, so a deleted default section stays if
                    // anything was carried into it.
                    if (!covers(written, q) && !covers(renamedTargets, q) && fresh.contains(q)) {
                        fresh.set(q, null);
                    }
                }
            }

            // Keep the user's file as it was before writing the merged one.
            File backup = new File(dataFolder, BACKUP_FOLDER + "/" + stamp + "/" + relPath);
            Files.createDirectories(backup.getParentFile().toPath());
            // The backup is written before the target is overwritten, so a failed write still
            // leaves the original recoverable.
            Files.writeString(backup.toPath(), current, StandardCharsets.UTF_8); // their file, verbatim

            // Strips lines that contain only spaces or tabs. The newlines themselves stay.
            String out = fresh.saveToString().replaceAll("(?m)^[ \t]+$", ""); // drop whitespace-only lines
            if (current.contains("\r\n")) { // keep the file's line endings
                // Normalising to \n first prevents already-CRLF output from turning into \r\r\n.
                out = out.replace("\r\n", "\n").replace("\n", "\r\n");
            }

            Files.writeString(target.toPath(), out, StandardCharsets.UTF_8);
            // The snapshot is updated only after the target is written. If the write fails, the
            // next run still sees the old snapshot and tries again.
            remember(snapshot, bundled);

            // This counts only the issues added for this file. issues holds the whole run.
            int found = issues.size() - before;
            String where = BACKUP_FOLDER + "/" + stamp + "/" + relPath;
            log.accept(relPath + " updated to version " + version + ": " + carried
                    + " of your settings carried over"
                    + (found > 0 ? ", " + found + " need your attention (see PORTING-" + version + ".txt)" : "")
                    + ". Your previous file is in " + where);
            return new Outcome(true, carried, found, where);
        }
        // Reached when the live file or the snapshot already equals the new default. Either way,
        // the new default becomes the previous default for the next update.
        remember(snapshot, bundled); // catch up the snapshot; nothing else to migrate
        return Outcome.UNCHANGED;
    }

    /** Stores the bundled default as the snapshot for {@code relPath}. */
    public void remember(String relPath, String bundled) throws IOException {
        remember(new File(dataFolder, DEFAULTS_FOLDER + "/" + relPath), bundled);
    }

    /** Writes the human-readable report for the whole run. Call once, after all files. */
    public void writeReport() throws IOException {
        if (issues.isEmpty()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append(pluginName).append(' ').append(version).append(" - settings to check by hand\n");
        text.append("=".repeat(60)).append("\n\n");
        text.append("The plugin was updated and its files were moved to the new version.\n");
        text.append("Everything you had changed was carried over automatically, except the\n");
        text.append("settings below. Your files as they were before are in ")
                .append(BACKUP_FOLDER).append('/').append(stamp).append("/.\n");
        text.append("When you have dealt with them, you can delete this file.\n");

        // port appends a file's issues together, so each file gets one heading when port runs once
        // per file.
        String file = null;
        for (Issue issue : issues) {
            if (!issue.file().equals(file)) {
                file = issue.file();
                text.append("\n--- ").append(file).append(" ---\n");
            }
            text.append("\n* ").append(issue.path()).append('\n');
            text.append("  Your value: ").append(issue.yourValue()).append('\n');
            text.append("  ").append(issue.advice()).append('\n');
        }
        File report = new File(dataFolder, "PORTING-" + version + ".txt");
        Files.writeString(report.toPath(), text.toString(), StandardCharsets.UTF_8);
        log.accept(issues.size() + " setting(s) could not be carried over automatically: see "
                + report.getName() + " in the plugin folder.");
    }

    /**
     * Reads the historical defaults of {@code relPath} through a resource lookup supplied by the plugin,
     * in the order the {@code versions.txt} index lists the versions. Blank lines and lines starting
     * with {@code #} in the index are skipped.
     */
    public static List<String> history(Function<String, String> resources, String relPath) {
        String index = resources.apply(HISTORY_FOLDER + "/versions.txt");
        if (index == null) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // \R splits on CRLF, LF and the other Unicode line breaks, so the index may use any line
        // ending.
        for (String line : index.split("\\R")) {
            String v = line.trim();
            if (!v.isEmpty() && !v.startsWith("#")) {
                // A version folder without this file is skipped, not an error.
                String text = resources.apply(HISTORY_FOLDER + "/" + v + "/" + relPath);
                if (text != null) {
                    out.add(text);
                }
            }
        }
        return out;
    }

    /** Issues collected so far (read-only). */
    public List<Issue> issues() {
        return List.copyOf(issues);
    }

    private void issue(String file, String path, Object value, String advice) {
        issues.add(new Issue(file, dots(path), show(value), advice));
    }

    /**
     * The note for {@code path}, resolved by walking up the dotted parents, so a key removed without
     * its own note is still explained by its parent's note.
     */
    private String noteFor(String path) {
        // This walks dotted parents. For a.b.c it tries a.b.c, then a.b, then a, and the nearest
        // note wins.
        for (String p = path; p != null; p = parentOfDots(p)) {
            String note = notes.get(p);
            if (note != null) {
                return note;
            }
        }
        return "This setting does not exist any more in version " + version
                + ", so your value was not carried over. Check the new file (and the changelog) for what replaced it.";
    }

    /** Applies the first rename that matches the path itself or one of its parents. */
    private String renamed(String path) {
        String dotted = dots(path);
        for (Map.Entry<String, String> r : renames.entrySet()) {
            String from = r.getKey();
            if (dotted.equals(from)) {
                return undots(r.getValue());
            }
            // The trailing dot keeps a rename of a.b from matching a.bc. For example, a.b -> x
            // maps a.b.c to x.c.
            if (dotted.startsWith(from + ".")) {
                return undots(r.getValue() + dotted.substring(from.length()));
            }
        }
        return path;
    }

    /** Stores the bundled default as a snapshot file. */
    private static void remember(File snapshot, String bundled) throws IOException {
        Files.createDirectories(snapshot.getParentFile().toPath());
        Files.writeString(snapshot.toPath(), bundled, StandardCharsets.UTF_8);
    }

    /** Most likely previous bundled default by shared keys and equal values; {@code null} when absent. */
    private static YamlConfiguration closest(YamlConfiguration user, List<String> history) {
        if (history == null || history.isEmpty()) {
            return null;
        }
        Set<String> mine = leaves(user).keySet();
        YamlConfiguration best = null;
        // Starting below any possible score (0 to 1) makes the first parsable candidate win even
        // when it scores 0.
        double bestScore = -1;
        for (String text : history) {
            YamlConfiguration candidate = parse(text, false);
            if (candidate == null) {
                continue;
            }
            Map<String, Object> theirs = leaves(candidate);

            int common = 0;
            int equal = 0;
            for (Map.Entry<String, Object> e : theirs.entrySet()) {
                if (!mine.contains(e.getKey())) {
                    continue;
                }
                common++;
                if (sameAsFactory(e.getValue(), user.get(e.getKey()))) {
                    equal++;
                }
            }
            int union = mine.size() + theirs.size() - common;
            // Shared keys and equal values are each measured against the union of keys, then
            // averaged. For example, 10 user leaves, 8 candidate leaves, 6 shared and 4 equal give
            // a union of 12 and a score of (6+4)/24 ≈ 0.42.
            double score = union == 0 ? 0 : (double) (common + equal) / (2 * union);
            if (score >= bestScore) { // ties favor the later history entry
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /** Parses YAML or returns {@code null}. */
    private static YamlConfiguration parse(String text, boolean comments) {
        if (text == null) {
            return null;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        // With a control character as separator, a key such as "world.nether" stays a single key.
        yaml.options().pathSeparator(SEP);
        // Comments are parsed only for the bundled default, so its comments survive saveToString
        // in the written file.
        yaml.options().parseComments(comments);
        try {
            yaml.loadFromString(emptyKeysAsSections(text));
            return yaml;
        } catch (Exception broken) {
            return null;
        }
    }

    /**
     * Appends {@code {}} to each empty {@code key:} line so it loads as an empty section instead of as
     * null, which Bukkit would hide from {@code contains} and {@code getKeys}. Text that cannot be
     * composed is returned unchanged.
     */
    static String emptyKeysAsSections(String text) {
        Set<Integer> emptyKeys = emptyKeyLines(text);
        if (emptyKeys == null) {
            return text;
        }
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        // Limit -1 keeps trailing empty strings, so a final newline survives the join. Mixed line
        // endings all become the one chosen above.
        String[] lines = text.split("\r?\n", -1);
        int blockIndent = -1;
        // SnakeYAML counts some characters as line breaks that the split above does not, so its line
        // numbers are tracked alongside the physical lines.
        int yamlLine = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // yamlLine is 0-based like SnakeYAML's marks. A key line holding extra breaks ends on
            // the last of those numbers.
            int lastYamlLine = yamlLine + extraLineBreaks(line);
            yamlLine = lastYamlLine + 1;

            String trimmed = line.strip();
            int indent = line.length() - line.stripLeading().length();

            // A block scalar's body is text, not keys: it only ends when the scope does.
            if (blockIndent >= 0) {
                // Blank lines and deeper-indented lines belong to the block scalar. The first line
                // at or left of the key's indent ends it.
                if (trimmed.isEmpty() || indent > blockIndent) {
                    continue;
                }
                blockIndent = -1;
            }
            if (trimmed.matches(".*:\\s*[|>][+-]?\\d*\\s*(#.*)?")) {
                blockIndent = indent;
                continue;
            }

            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("-")) {
                continue;
            }
            // For example, "a: b:" has content after the first colon and is not an empty key.
            if (!trimmed.endsWith(":") || trimmed.indexOf(": ") >= 0) {
                continue; // only a bare key with nothing after its colon
            }
            // A line must start with a quote exactly when it ends with a quote and colon.
            // Otherwise it is skipped.
            if (trimmed.startsWith("\"") != trimmed.endsWith("\":")) {
                continue;
            }

            // A key followed by indented children or by a list is not empty.
            int next = i + 1;
            while (next < lines.length && (lines[next].isBlank() || lines[next].strip().startsWith("#"))) {
                next++;
            }
            if (next < lines.length) {
                String following = lines[next];
                int nextIndent = following.length() - following.stripLeading().length();
                // YAML allows a list value at the same indent as its key, so a following "-" line
                // means the key has a value.
                if (nextIndent > indent || nextIndent == indent && following.stripLeading().startsWith("-")) {
                    continue;
                }
            }
            // Only keys SnakeYAML itself read as empty.
            if (emptyKeys.contains(lastYamlLine)) {
                // For example, "worlds:" becomes "worlds: {}".
                lines[i] = line + " {}";
            }
        }
        return String.join(newline, lines);
    }

    /**
     * Lines (as SnakeYAML numbers them) of block-mapping keys whose value is an empty plain null, or
     * {@code null} when the text cannot be composed.
     */
    private static Set<Integer> emptyKeyLines(String text) {
        LoaderOptions options = new LoaderOptions();
        // Raise the alias, size and nesting limits so large or alias-heavy files still compose.
        options.setMaxAliasesForCollections(Integer.MAX_VALUE);
        options.setCodePointLimit(Integer.MAX_VALUE);
        options.setNestingDepthLimit(100);

        Node root;
        try {
            // Empty text composes to a null root, which gives an empty set, not a failure.
            root = new Yaml(options).compose(new StringReader(text));
        } catch (RuntimeException broken) {
            return null; // unreadable: the text is left as it is
        }

        Set<Integer> lines = new HashSet<>();
        collectEmptyKeys(root, lines, Collections.newSetFromMap(new IdentityHashMap<>()));
        return lines;
    }

    /**
     * Walks the node tree, visiting each node once (aliases may share nodes), and collects the lines
     * of block-mapping keys with an empty value.
     */
    private static void collectEmptyKeys(Node node, Set<Integer> lines, Set<Node> seen) {
        if (node == null || !seen.add(node)) {
            return;
        }
        if (node instanceof MappingNode map) {
            for (NodeTuple entry : map.getValue()) {
                // Only block mappings with an empty plain null value are collected. "key: ~",
                // "key: null" and flow mappings like {a: } do not qualify.
                if (map.getFlowStyle() == DumperOptions.FlowStyle.BLOCK
                        && entry.getValueNode() instanceof ScalarNode value
                        && Tag.NULL.equals(value.getTag()) && value.getValue().isEmpty()
                        && value.getScalarStyle() == DumperOptions.ScalarStyle.PLAIN
                        && entry.getKeyNode().getEndMark() != null) {
                    lines.add(entry.getKeyNode().getEndMark().getLine());
                }
                collectEmptyKeys(entry.getValueNode(), lines, seen);
            }
        } else if (node instanceof SequenceNode list) {
            for (Node item : list.getValue()) {
                collectEmptyKeys(item, lines, seen);
            }
        }
    }

    /**
     * Counts the characters in a line that SnakeYAML treats as line breaks but the split on
     * {@code \n} does not.
     */
    private static int extraLineBreaks(String line) {
        int count = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // The split removes only a \r directly before \n. A lone \r left in the line still
            // counts as a break for SnakeYAML.
            if (c == '\r' || c == '\u0085' || c == '\u2028' || c == '\u2029') {
                count++;
            }
        }
        return count;
    }

    /**
     * Leaf paths of one file with their values. An empty section is given an empty-map leaf, so it
     * is compared like any other value instead of disappearing.
     */
    private static Map<String, Object> leaves(ConfigurationSection root) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String path : root.getKeys(true)) {
            // Sections with children add nothing themselves. Their leaves appear under their own
            // paths.
            if (root.isConfigurationSection(path)) {
                ConfigurationSection section = root.getConfigurationSection(path);
                if (section != null && section.getKeys(false).isEmpty()) {
                    out.put(path, Map.of());
                }
            } else {
                out.put(path, root.get(path));
            }
        }
        return out;
    }

    /** Whether two parsed files hold the same leaves with the same values. */
    private static boolean sameContent(YamlConfiguration a, YamlConfiguration b) {
        Map<String, Object> left = leaves(a);
        Map<String, Object> right = leaves(b);
        if (!left.keySet().equals(right.keySet())) {
            return false;
        }
        for (Map.Entry<String, Object> e : left.entrySet()) {
            if (!same(e.getValue(), right.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether two values are the same data. Numbers compare by value ({@code 0.05} and {@code 5.0E-2}
     * are equal), falling back to their double values when they cannot be read as decimals; empty maps
     * equal empty maps; everything else compares by its text form.
     */
    private static boolean same(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            try {
                // toString keeps the written precision, and compareTo ignores scale, so 5
                // (Integer) equals 5.0 (Double).
                return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString())) == 0;
            } catch (NumberFormatException notDecimal) {
                // NaN and infinity have no decimal form and fall back here. NaN is then never
                // equal, even to NaN.
                return x.doubleValue() == y.doubleValue();
            }
        }
        if (a instanceof Map<?, ?> m && m.isEmpty() && b instanceof Map<?, ?> n) {
            return n.isEmpty();
        }
        return Objects.equals(normal(a), normal(b));
    }

    /**
     * Whether a user value equals a bundled default, also after removing empty-mapping markers from a
     * copy of it. The user's value itself is not changed.
     */
    private static boolean sameAsFactory(Object factory, Object mine) {
        if (same(factory, mine)) {
            return true;
        }
        Object clean = withoutInjectedBraces(mine);
        // The identity check skips a second comparison when nothing was removed.
        return clean != mine && same(factory, clean);
    }

    /** Removes the markers from text and from text inside lists; returns the same object if none. */
    private static Object withoutInjectedBraces(Object value) {
        if (value instanceof String text) {
            // This matches the " {}" form that emptyKeysAsSections appends. For example, "x: {}"
            // becomes "x:".
            String clean = INJECTED_BRACES.matcher(text).replaceAll(":");
            return clean.equals(text) ? value : clean;
        }
        if (value instanceof List<?> list) {
            List<Object> clean = new ArrayList<>(list.size());
            boolean changed = false;
            for (Object item : list) {
                Object cleanItem = withoutInjectedBraces(item);
                changed |= cleanItem != item;
                clean.add(cleanItem);
            }
            return changed ? clean : value;
        }
        return value;
    }

    /** Text form used by {@link #same}; a section is represented by its values. */
    private static String normal(Object value) {
        if (value instanceof ConfigurationSection section) {
            return section.getValues(true).toString();
        }
        return String.valueOf(value);
    }

    /** Whether the user's value still fits the kind of value the new default uses for the same key. */
    private static boolean compatible(Object target, Object value) {
        // A null on either side accepts the value as it is.
        if (target == null || value == null) {
            return true;
        }
        if (target instanceof Number) {
            // Any number fits a number default, so 3 may replace 2.5 and the reverse.
            return value instanceof Number;
        }
        if (target instanceof Boolean) {
            return value instanceof Boolean;
        }
        if (target instanceof List) {
            return value instanceof List;
        }
        if (target instanceof Map) {
            // A section is accepted as fitting a map default.
            return value instanceof Map || value instanceof ConfigurationSection;
        }
        if (target instanceof String) {
            // A text default accepts numbers and booleans, which YAML may load from unquoted
            // words.
            return !(value instanceof List) && !(value instanceof Map);
        }
        return target.getClass() == value.getClass();
    }

    private static String kind(Object value) {
        if (value instanceof Number) {
            return "a number";
        }
        if (value instanceof Boolean) {
            return "true or false";
        }
        if (value instanceof List) {
            return "a list";
        }
        if (value instanceof String) {
            return "a text";
        }
        return "a different kind of value";
    }

    private static String show(Object value) {
        if (value instanceof ConfigurationSection section) {
            return section.getValues(true).toString();
        }
        String text = String.valueOf(value);
        // Long values are cut to 300 characters plus "...", which keeps the log and report
        // readable.
        return text.length() > 300 ? text.substring(0, 300) + "..." : text;
    }

    /** First prefix of {@code path} that does not exist yet, descending from the root. */
    private static String firstMissing(ConfigurationSection root, String path) {
        // Example: with a existing and a.b missing, the path a.b.c gives a.b.
        String[] parts = path.split(String.valueOf(SEP), -1);
        StringBuilder prefix = new StringBuilder();
        for (String part : parts) {
            if (!prefix.isEmpty()) {
                prefix.append(SEP);
            }
            prefix.append(part);
            if (!root.contains(prefix.toString())) {
                return prefix.toString();
            }
        }
        return path; // already exists
    }

    /** Whether {@code path} itself or a path below it is in {@code paths}. */
    private static boolean covers(Set<String> paths, String path) {
        if (paths.contains(path)) {
            return true;
        }
        // Appending the separator keeps "ab" from counting as being below "a".
        String prefix = path + SEP;
        for (String p : paths) {
            if (p.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static String parentOf(String path) {
        int cut = path.lastIndexOf(SEP);
        return cut < 0 ? null : path.substring(0, cut);
    }

    private static String parentOfDots(String path) {
        int cut = path.lastIndexOf('.');
        return cut < 0 ? null : path.substring(0, cut);
    }

    private static String dots(String path) {
        return path.replace(SEP, '.');
    }

    private static String undots(String path) {
        return path.replace('.', SEP);
    }

    private static boolean sameText(String a, String b) {
        // This compares text after CRLF-to-LF conversion, so line endings alone never force a
        // merge. Null on either side gives false.
        return a != null && b != null && a.replace("\r\n", "\n").equals(b.replace("\r\n", "\n"));
    }
}
