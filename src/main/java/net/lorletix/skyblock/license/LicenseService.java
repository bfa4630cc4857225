package net.lorletix.skyblock.license;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.skyblock.LicenseFile;
import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.license.LicenseKey.Status;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Holds the edition this server runs: the licence key, its state and the limits it grants.
 *
 * <p>The key is looked for in the order license.yml's header gives. Without a valid key the
 * plugin runs as the Free edition. The state can change at runtime (activate, claim, reload),
 * so it is held in one volatile snapshot that every thread reads whole.
 */
public class LicenseService {

    /** The editions; the lower-case name is the bStats "edition" value. */
    public enum Tier { FREE, PREMIUM }

    /** Where the key stands: none set, valid, expired within the grace days, or not accepted. */
    public enum State { NONE, ACTIVE, GRACE, INVALID }

    /** Days an expired licence keeps the Premium edition, with a warning on the status screen. */
    static final int GRACE_DAYS = 7;

    /** The key, why it was accepted or not, its licence and the resulting state. */
    private record Standing(String key, Status status, License license, State state) {
    }

    private final ShadowSkyBlockPlugin plugin;
    /** Features already reported as off, so each is logged once. */
    private final Set<String> announced = ConcurrentHashMap.newKeySet();
    private volatile Standing standing = new Standing(null, Status.MISSING, null, State.NONE);

    public LicenseService(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
    }

    /** Reads the key and settles the edition before the first limits() call. */
    public void start() {
        reload();
        plugin.getLogger().info("Licence: " + tierName() + " edition (" + standing.status() + ").");
    }

    /** Looks the key up again in every source and re-evaluates it. */
    public void reload() {
        standing = settle(findKey());
    }

    private String findKey() {
        File folder = plugin.getDataFolder();
        String key = System.getenv("SHADOWSKYBLOCK_LICENSE");
        if (key == null || key.isBlank()) {
            key = System.getProperty("shadowskyblock.license");
        }
        if (key == null || key.isBlank()) {
            key = read(new File(folder, "license.yml"), "key");
        }
        if (key == null || key.isBlank()) {
            key = read(new File(folder.getParentFile(), "ShadowControl/licenses.yml"), "shadowskyblock");
        }
        // An empty value counts as no key, so the next source is tried.
        return key == null || key.isBlank() ? null : key.trim();
    }

    private static String read(File file, String path) {
        return file.isFile() ? YamlConfiguration.loadConfiguration(file).getString(path) : null;
    }

    private static Standing settle(String key) {
        LicenseKey.Result result = LicenseKey.verify(key);
        State state;
        if (result.ok()) {
            state = State.ACTIVE;
        } else if (result.status() == Status.MISSING) {
            state = State.NONE;
        } else if (result.status() == Status.EXPIRED
                && !LocalDate.now().isAfter(result.license().expires().plusDays(GRACE_DAYS))) {
            state = State.GRACE;
        } else {
            state = State.INVALID;
        }
        return new Standing(key, result.status(), result.license(), state);
    }

    /**
     * Verifies {@code key} and, when it is valid, switches to it and writes it into license.yml.
     * A key that is not valid leaves the edition and the file as they were.
     */
    public synchronized LicenseKey.Result activate(String key) {
        LicenseKey.Result result = LicenseKey.verify(key);
        if (result.ok()) {
            String clean = key.replaceAll("\\s", "");
            standing = new Standing(clean, result.status(), result.license(), State.ACTIVE);
            writeKey(clean);
        }
        return result;
    }

    private void writeKey(String key) {
        File folder = plugin.getDataFolder();
        // The template is written first if it is missing, so the key lands below its explanation.
        LicenseFile.ensure(folder, "ShadowSkyBlock", "island", plugin.getLogger());
        try {
            File file = new File(folder, "license.yml");
            List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            String entry = "key: \"" + key + "\"";
            lines.replaceAll(line -> line.startsWith("key:") ? entry : line);
            if (!lines.contains(entry)) {
                lines.add(entry);
            }
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException failure) {
            plugin.getLogger().warning("Could not write the key into license.yml: " + failure.getMessage());
        }
    }

    /**
     * Exchanges a claim code for a key at the licence server named by config.yml
     * {@code license.server}, off the main thread, and tells the player the answer.
     */
    public void claim(Player player, String code) {
        String server = plugin.getConfig().getString("license.server", "http://127.0.0.1:8765");
        String form = "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                + "&fingerprint=" + URLEncoder.encode(fingerprint(), StandardCharsets.UTF_8);
        plugin.scheduler().async(() -> {
            LicenseKey.Result result;
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(server + "/claim"))
                        .timeout(Duration.ofSeconds(10))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(form))
                        .build();
                HttpResponse<String> answer = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10)).build()
                        .send(request, HttpResponse.BodyHandlers.ofString());
                // A granted claim answers with the key itself, which is verified like a typed one.
                result = answer.statusCode() == 200
                        ? activate(answer.body()) : new LicenseKey.Result(Status.REFUSED, null);
            } catch (IOException | IllegalArgumentException unreachable) {
                result = new LicenseKey.Result(Status.UNREACHABLE, null);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                result = new LicenseKey.Result(Status.UNREACHABLE, null);
            }
            LicenseKey.Result outcome = result;
            plugin.scheduler().runFor(player, () -> {
                if (outcome.ok()) {
                    plugin.getMessages().send(player, "license.activate-ok", "%licence%", describe(outcome.license()));
                    plugin.getMessages().send(player, "license.tier", "%tier%", tierName());
                } else {
                    plugin.getMessages().send(player, "license.claim-failed",
                            "%reason%", plugin.getMessages().raw(reasonKey(outcome.status())));
                }
            });
        });
    }

    /**
     * True when this edition grants the feature named by {@code featureKey}; otherwise the player
     * is sent license.premium-only with the feature's text.
     */
    public boolean require(Player player, String featureKey) {
        // Every feature the Free edition lacks comes with the Premium edition as a whole.
        boolean granted = isPremium();
        if (!granted) {
            plugin.getMessages().send(player, "license.premium-only", "%feature%", plugin.getMessages().line(featureKey));
        }
        return granted;
    }

    /** Logs once that {@code name} is off in this edition when it is not granted; returns granted. */
    public boolean feature(String name, boolean granted) {
        if (!granted && announced.add(name)) {
            plugin.getLogger().info(name + " is a Premium feature, off in the " + tierName() + " edition.");
        }
        return granted;
    }

    public Limits limits() {
        return isPremium() ? Limits.FULL : Limits.FREE;
    }

    public Tier tier() {
        State state = standing.state();
        return state == State.ACTIVE || state == State.GRACE ? Tier.PREMIUM : Tier.FREE;
    }

    public boolean isPremium() {
        return tier() == Tier.PREMIUM;
    }

    public String tierName() {
        return display(tier().name());
    }

    public State state() {
        return standing.state();
    }

    public String stateName() {
        return display(standing.state().name());
    }

    private static String display(String constant) {
        return constant.charAt(0) + constant.substring(1).toLowerCase(Locale.ROOT);
    }

    /** The message key that explains the current state. */
    public String reasonKey() {
        return reasonKey(standing.status());
    }

    /** The message key for a verification or claim status, e.g. license.reason.bad-signature. */
    public static String reasonKey(Status status) {
        return "license.reason." + status.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** Days left before an expired licence falls back to Free; 0 outside the grace state. */
    public long graceDaysLeft() {
        Standing now = standing;
        return now.state() == State.GRACE
                ? ChronoUnit.DAYS.between(LocalDate.now(), now.license().expires().plusDays(GRACE_DAYS)) : 0;
    }

    /** The licence of the current key, or null when no key was verified. */
    public License license() {
        return standing.license();
    }

    public String describe(License license) {
        return license.holder() + ", valid until " + license.expires();
    }

    /** The key with all but its first and last four characters hidden; "-" without a key. */
    public String maskedKey() {
        String key = standing.key();
        if (key == null) {
            return "-";
        }
        return key.length() <= 8 ? "****" : key.substring(0, 4) + "..." + key.substring(key.length() - 4);
    }

    /** Identifies this installation by its data folder, so a claimed key can be tied to it. */
    public String fingerprint() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    plugin.getDataFolder().getAbsolutePath().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().withUpperCase().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java runtime ships SHA-256.
            throw new IllegalStateException(impossible);
        }
    }
}
