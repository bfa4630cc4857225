/*
 * Moves the text entries of a bundled yml over to the language files without losing what the
 * administrator wrote. prepare compares the administrator's file with the new bundled copy and
 * with each earlier origin (the .defaults snapshot if present, otherwise the history list). It
 * collects the texts the administrator rewrote and the text lists they deleted. It also strips the
 * rewritten texts from the origins, so a later merge leaves them alone. finish then takes that
 * Plan, writes the deleted lists back as empty lists, and logs what happened.
 */
package net.lorletix.skyblock.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Les textes d'un yml passent au lang. Ceux que l'administrateur a ecrits lui-meme
 * restent dans le fichier, et ceux qu'il avait effaces y sont reecrits en listes vides.
 **/
final class TextsToLang {
    /**
     * Control character used as the YAML path separator, so a key that itself contains a dot stays
     * one key instead of being split into nested sections.
     */
    private static final char SEP = '\u001F';

    /**
     * Les chemins qui portent un texte, par yml.
     **/
    static final Map<String, List<Pattern>> TEXT_PATHS = Map.of(
            "menus.yml", List.of(
                    Pattern.compile("common\\.[^.]+\\.(name|lore)"),
                    Pattern.compile("menus\\.[^.]+\\.title"),
                    Pattern.compile("menus\\.[^.]+\\.items\\.[^.]+\\.(name|lore)")
            ),
            "roles.yml", List.of(
                    Pattern.compile("roles\\.[^.]+\\.display-name")
            ),
            "island_scoreboard.yml", List.of(
                    Pattern.compile("lines|no-island-lines")
            ),
            "starter_chest.yml", List.of(
                    Pattern.compile("fallback-sign")
            )
    );

    /**
     * Ce qu'a choisi le demarrage : l'historique a utiliser pour la fusion, les textes
     * ecrits par l'administrateur ({@code own}) et ceux qu'il avait effaces
     * ({@code emptied}).
     **/
    record Plan(List<String> history, Set<String> own, Set<String> emptied) {
        /**
         * Passes the history through untouched with no own or emptied paths, which leaves the
         * merge to proceed as if no text needed protecting.
         */
        static Plan nothing(final List<String> history) {
            return new Plan(history, Set.of(), Set.of());
        }
    }

    private TextsToLang() {
    }

    /**
     * Devine quels textes l'administrateur a ecrits ou effaces, en comparant son fichier
     * aux versions d'origine (l'instantane de {@code .defaults/}, sinon l'historique).
     **/
    static Plan prepare(final File dataFolder, final String relPath, final String bundled,
            final List<String> history) throws IOException {
        final List<Pattern> patterns = TEXT_PATHS.get(relPath);
        final File onDisk = new File(dataFolder, relPath);
        // A yml with no text patterns, or one not yet on disk, has nothing written by the
        // administrator to protect.
        if (patterns == null || !onDisk.isFile()) {
            return Plan.nothing(history);
        }
        final YamlConfiguration user = parse(Files.readString(onDisk.toPath(), StandardCharsets.UTF_8));
        final YamlConfiguration fresh = parse(bundled);
        // If either the administrator's file or the bundled file cannot be parsed, no comparison
        // is possible, so nothing is guessed.
        if (user == null || fresh == null) {
            return Plan.nothing(history);
        }

        final File snapshot = new File(dataFolder, ConfigPorter.DEFAULTS_FOLDER + "/" + relPath);
        // The snapshot, when present, is the only origin; the history list is used only without
        // one.
        final List<String> origins = snapshot.isFile()
                ? List.of(Files.readString(snapshot.toPath(), StandardCharsets.UTF_8))
                : history;

        final Set<String> own = new LinkedHashSet<>();
        final Set<String> emptied = new LinkedHashSet<>();

        final List<YamlConfiguration> parsed = new ArrayList<>();
        final List<String> tailored = new ArrayList<>();
        for (final String text : origins) {
            final YamlConfiguration origin = parse(text);
            // An unparsable origin cannot be tailored, but it is kept so the history keeps the
            // same entries.
            if (origin == null) {
                // Illisible : gardee telle quelle.
                tailored.add(text);
                continue;
            }
            parsed.add(origin);

            // Textes que l'utilisateur a modifies par rapport a cette origine.
            final Set<String> rewritten = new LinkedHashSet<>();
            for (final String path : user.getKeys(true)) {
                if (user.isConfigurationSection(path)) {
                    continue;
                }
                // A path counts as rewritten when it is a text path, the fresh bundle no longer
                // has it (the text now lives in lang), and the origin has it with a different
                // value; e.g. origin title "Menu" versus user title "My island".
                if (isText(path, patterns) && !fresh.contains(path)
                        && origin.contains(path)
                        && !Objects.equals(origin.get(path), user.get(path))) {
                    rewritten.add(path);
                }
            }
            // Listes de texte de l'origine que l'utilisateur a retirees.
            for (final String path : origin.getKeys(true)) {
                final String parent = parentOf(path);
                // Only lists are considered, and only when the parent still exists as a section in
                // the user's file, meaning that one entry was removed rather than its whole
                // section.
                if (origin.isList(path)
                        && isText(path, patterns) && !fresh.contains(path) && !user.contains(path)
                        && (parent == null || user.isConfigurationSection(parent))) {
                    emptied.add(path);
                }
            }
            own.addAll(rewritten);

            // An origin with nothing rewritten is kept as its original text, not re-serialized.
            if (rewritten.isEmpty()) {
                tailored.add(text);
                continue;
            }

            // L'origine perd les textes reecrits, pour que la fusion ne les touche pas.
            for (final String path : rewritten) {
                // Setting null deletes the key from this origin copy.
                origin.set(path, null);
            }
            tailored.add(origin.saveToString());
        }

        // Drops an emptied path as soon as any parsed origin has its parent as a section (or the
        // path is top-level) but holds no list at that path.
        emptied.removeIf(path -> {
            final String parent = parentOf(path);
            for (final YamlConfiguration origin : parsed) {
                final boolean wouldWrite = (parent == null || origin.isConfigurationSection(parent))
                        && !origin.isList(path);
                if (wouldWrite) {
                    return true;
                }
            }
            return false;
        });

        // Without a snapshot, mostTextsGone decides whether the missing lists can be trusted as
        // deliberate removals.
        if (!snapshot.isFile() && !emptied.isEmpty() && mostTextsGone(user, parsed, fresh, patterns)) {
            // Sans instantane, un fichier dont presque tous les textes manquent ne
            // permet pas de dire lesquels ont ete effaces expres.
            emptied.clear();
        }

        if (own.isEmpty() && emptied.isEmpty()) {
            return Plan.nothing(history);
        }
        // With a snapshot, origins held one text, so tailored holds exactly one; it replaces the
        // snapshot and the history is returned unchanged.
        if (snapshot.isFile()) {
            Files.writeString(snapshot.toPath(), tailored.get(0), StandardCharsets.UTF_8);
            return new Plan(history, dotted(own), dotted(emptied));
        }
        // Without a snapshot, the tailored history replaces the given one for the merge.
        return new Plan(tailored, dotted(own), dotted(emptied));
    }

    /**
     * Ecrit les textes effaces en listes vides dans le fichier de l'utilisateur et
     * journalise ce qui a ete fait.
     **/
    static void finish(final File dataFolder, final String relPath, final Plan plan,
            final Consumer<String> log) throws IOException {
        final File target = new File(dataFolder, relPath);
        if (!target.isFile()) {
            return;
        }
        final String current = Files.readString(target.toPath(), StandardCharsets.UTF_8);

        // Paths in the plan are dotted; they are turned back into SEP-separated keys before
        // writing.
        if (!plan.emptied().isEmpty()) {
            final YamlConfiguration yaml = new YamlConfiguration();
            yaml.options().pathSeparator(SEP);
            // Comments are parsed so that saving the file keeps the administrator's comments.
            yaml.options().parseComments(true);
            try {
                yaml.loadFromString(ConfigPorter.emptyKeysAsSections(current));
            } catch (final Exception broken) {
                // A file that no longer parses is left as it is, and no empty lists are written.
                return;
            }
            final List<String> written = new ArrayList<>();
            for (final String path : plan.emptied()) {
                final String key = path.replace('.', SEP);
                final String parent = parentOf(key);
                // Deja present, ou parent qui n'est plus une section : rien a ecrire.
                if (yaml.contains(key) || (parent != null && !yaml.isConfigurationSection(parent))) {
                    continue;
                }
                yaml.set(key, List.of());
                written.add(path);
            }
            if (!written.isEmpty()) {
                // Lines made only of spaces or tabs are blanked, and CRLF line endings are
                // restored if the file used them.
                String out = yaml.saveToString().replaceAll("(?m)^[ \t]+$", "");
                if (current.contains("\r\n")) {
                    out = out.replace("\r\n", "\n").replace("\n", "\r\n");
                }
                Files.writeString(target.toPath(), out, StandardCharsets.UTF_8);
                log.accept(relPath + ": you had removed " + String.join(", ", written)
                        + ". They are now written as empty lists, so that nothing from the language file"
                        + " shows up in their place.");
            }
        }

        if (!plan.own().isEmpty()) {
            // Reports the count of kept texts and names at most five of them through shortList.
            log.accept(relPath + ": the texts of this file now come from lang/, in the server's language."
                    + " The " + plan.own().size() + " you had written yourself stay here and win over it"
                    + " in every language (" + shortList(plan.own()) + "): remove one to use the translated text instead.");
        }
    }

    /**
     * Vrai si, pour chaque origine, moins de la moitie de ses anciens textes subsiste
     * dans le fichier de l'utilisateur.
     **/
    private static boolean mostTextsGone(final YamlConfiguration user, final List<YamlConfiguration> origins,
            final YamlConfiguration fresh, final List<Pattern> patterns) {
        // Returns false as soon as one origin still has at least half its old text paths in the
        // user's file; e.g. 4 old and 2 kept gives 2*2 >= 4. An origin with no old texts never
        // counts as kept, so only such origins yield true.
        for (final YamlConfiguration origin : origins) {
            int old = 0;
            int kept = 0;
            for (final String path : origin.getKeys(true)) {
                // Only text leaves missing from the fresh bundle count, because those are the
                // texts that moved to lang.
                if (origin.isConfigurationSection(path) || !isText(path, patterns)
                        || fresh.contains(path)) {
                    continue;
                }
                old++;
                if (user.contains(path)) {
                    kept++;
                }
            }
            if (old > 0 && kept * 2 >= old) {
                return false;
            }
        }
        return true;
    }

    private static boolean isText(final String path, final List<Pattern> patterns) {
        // A literal dot inside a SEP-separated path belongs to a key name, so such a path never
        // matches the dotted patterns.
        if (path.indexOf('.') >= 0) {
            return false;
        }
        final String dotted = path.replace(SEP, '.');
        for (final Pattern pattern : patterns) {
            if (pattern.matcher(dotted).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses with SEP as separator after ConfigPorter.emptyKeysAsSections, returning null on any
     * failure so callers can fall back.
     */
    private static YamlConfiguration parse(final String text) {
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().pathSeparator(SEP);
        try {
            yaml.loadFromString(ConfigPorter.emptyKeysAsSections(text));
            return yaml;
        } catch (final Exception broken) {
            return null;
        }
    }

    /**
     * Returns null for a top-level path, which callers treat as having no parent section to check.
     */
    private static String parentOf(final String path) {
        final int cut = path.lastIndexOf(SEP);
        return cut < 0 ? null : path.substring(0, cut);
    }

    private static Set<String> dotted(final Set<String> paths) {
        final Set<String> out = new LinkedHashSet<>();
        for (final String path : paths) {
            out.add(path.replace(SEP, '.'));
        }
        return out;
    }

    /**
     * Lists at most five paths; seven give the first five followed by "and 2 more".
     */
    private static String shortList(final Set<String> paths) {
        final List<String> all = new ArrayList<>(paths);
        if (all.size() <= 5) {
            return String.join(", ", all);
        }
        return String.join(", ", all.subList(0, 5)) + " and " + (all.size() - 5) + " more";
    }
}
