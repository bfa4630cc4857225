package net.lorletix.skyblock.suite;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Reflective access to the services ShadowEssentials (the hub) publishes.
 *
 * <p>Two facades are reached through the hub core's {@code serviceOrNull(Class)}: the
 * {@code VipService} and the {@code TeleportService}. Every call owns a graceful
 * fallback when the hub is absent, and since every hook is reached by name at runtime,
 * SkyBlock never depends on the hub at build time.</p>
 */
public final class HubBridge {

    private static final String VIP_SERVICE = "net.lorletix.essentials.module.vip.VipService";

    private static final String TELEPORT_SERVICE = "net.lorletix.essentials.module.teleport.TeleportService";

    private final Logger logger;

    /**
     * Keyed by owner class name, method name and parameter type names. Cleared on every detect so
     * a reloaded hub, whose classes keep the same names, is never served Methods from its previous
     * classes.
     */
    private final ConcurrentHashMap<String, Method> methods = new ConcurrentHashMap<>();

    private Object hubCore;

    private String version = "";

    public HubBridge(Logger logger) {
        this.logger = logger;
    }

    // --- Lifecycle ----------------------------------------------------------------------------

    /** (Re-)looks for ShadowEssentials; call on enable and from a {@code PluginEnableEvent}. */
    public void detect() {
        // Captured before the reset so the log lines below fire only when availability actually
        // changes.
        boolean wasAvailable = hubCore != null;
        // Everything is reset up front, so an absent hub or a failed hook leaves no stale core,
        // version or cached Method.
        methods.clear();
        hubCore = null;
        version = "";
        Plugin hub = Bukkit.getPluginManager().getPlugin("ShadowEssentials");
        if (hub == null || !hub.isEnabled()) {
            if (wasAvailable) {
                logger.info("Suite: ShadowEssentials is no longer available; VIP perks, safe teleport and ranks fall back to their defaults.");
            }
            return;
        }
        try {
            hubCore = hub.getClass().getMethod("core").invoke(hub);
            version = hub.getPluginMeta().getVersion();
            if (!wasAvailable) {
                logger.info("Suite: hooked into ShadowEssentials " + version + ".");
            }
        } catch (Throwable error) {
            // Any failure, including one while reading the version after the core was obtained,
            // leaves the bridge unavailable.
            hubCore = null;
        }
    }

    public boolean available() {
        return hubCore != null;
    }

    /** The hub version, or the empty string whenever the hub is absent. */
    public String version() {
        return version;
    }

    /** The live hub core, or {@code null} when the hub is absent. */
    public Object core() {
        return hubCore;
    }

    // --- VIP ----------------------------------------------------------------------------------

    /** The perk value from the VIP module; returns {@code fallback} when the module is absent or the call fails. */
    public double multiplier(UUID player, String perk, double fallback) {
        Object vip = service(VIP_SERVICE);
        if (vip == null || player == null) {
            return fallback;
        }
        try {
            // The fallback is also handed to the hub. A result that is not a Number still yields
            // the local fallback.
            Method method = method(vip.getClass(), "multiplier", UUID.class, String.class, double.class);
            Object result = method.invoke(vip, player, perk, fallback);
            return result instanceof Number number ? number.doubleValue() : fallback;
        } catch (Throwable error) {
            return fallback;
        }
    }

    /** Whether the VIP module grants a boolean perk. */
    public boolean flag(UUID player, String perk) {
        Object vip = service(VIP_SERVICE);
        if (vip == null || player == null) {
            return false;
        }
        try {
            Method method = method(vip.getClass(), "flag", UUID.class, String.class);
            // A null or non-Boolean answer counts as not granted.
            return Boolean.TRUE.equals(method.invoke(vip, player, perk));
        } catch (Throwable error) {
            return false;
        }
    }

    // --- Safe teleport ------------------------------------------------------------------------

    /** Routes one teleport through the hub's {@code TeleportService}; see {@link TeleportOutcome}. */
    public TeleportOutcome teleport(Player player, Location target) {
        Object teleport = service(TELEPORT_SERVICE);
        if (teleport == null || player == null || target == null) {
            return TeleportOutcome.UNAVAILABLE;
        }
        try {
            // The nested Options type is resolved by its binary name through the service's own
            // class loader, without initialising it here.
            Class<?> options = Class.forName(TELEPORT_SERVICE + "$Options", false, teleport.getClass().getClassLoader());
            Object instant = options.getMethod("instant").invoke(null);
            Method method = teleport.getClass().getMethod("teleport", Player.class, Location.class, options);
            // Only a Boolean answer becomes ACCEPTED or REFUSED; anything else maps to
            // UNAVAILABLE.
            return TeleportOutcome.of(method.invoke(teleport, player, target, instant));
        } catch (Throwable unusable) {
            return TeleportOutcome.UNAVAILABLE;
        }
    }

    // --- Ranks --------------------------------------------------------------------------------

    /** The rank prefix; empty whenever the hub or the rank service is absent. */
    public String rankPrefix(Player player) {
        return rank("prefix", player);
    }

    /** The rank suffix; empty whenever the hub or the rank service is absent. */
    public String rankSuffix(Player player) {
        return rank("suffix", player);
    }

    /** The rank's permission group; empty whenever the hub or the rank service is absent. */
    public String rankGroup(Player player) {
        return rank("group", player);
    }

    private String rank(String what, Player player) {
        if (hubCore == null || player == null) {
            return "";
        }
        try {
            // Ranks come from a direct accessor on the core rather than through serviceOrNull; a
            // null result means no rank service.
            Object ranks = method(hubCore.getClass(), "ranks").invoke(hubCore);
            if (ranks == null) {
                return "";
            }
            // The perk name doubles as the method name, e.g. "prefix" calls prefix(UUID) on the
            // rank service.
            Object value = method(ranks.getClass(), what, UUID.class).invoke(ranks, player.getUniqueId());
            return value == null ? "" : value.toString();
        } catch (Throwable error) {
            return "";
        }
    }

    // --- Reflection plumbing -------------------------------------------------------------------

    /** The hub core's {@code serviceOrNull(Class)}; {@code null} whenever the service is absent. */
    private Object service(String className) {
        if (hubCore == null) {
            return null;
        }
        try {
            Class<?> type = Class.forName(className, false, hubCore.getClass().getClassLoader());
            return method(hubCore.getClass(), "serviceOrNull", Class.class).invoke(hubCore, type);
        } catch (Throwable error) {
            return null;
        }
    }

    private Method method(Class<?> owner, String name, Class<?>... parameters) throws NoSuchMethodException {
        // Example key: the owner's class name followed by "#prefix:java.util.UUID". Overloads
        // therefore get distinct entries.
        StringBuilder key = new StringBuilder(owner.getName()).append('#').append(name);
        for (Class<?> parameter : parameters) {
            key.append(':').append(parameter.getName());
        }
        Method cached = methods.get(key.toString());
        if (cached != null) {
            return cached;
        }
        // Only public methods are found. NoSuchMethodException propagates to the callers, which
        // turn it into their fallback. Two threads missing at once both look up, and the later put
        // stores an equal Method.
        Method found = owner.getMethod(name, parameters);
        methods.put(key.toString(), found);
        return found;
    }

}
