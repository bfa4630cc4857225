/*
 * Wraps the region plugin's provider contract behind plain boolean calls, with the contract found
 * only by class name at runtime. detect() must run before any query: it loads the contract,
 * resolves five methods once into fields, then stores the registered provider. Until the provider
 * is set, every query short-circuits to its default. The provider and the cached methods are
 * shared by all queries and are rewritten only by detect().
 */
package net.lorletix.skyblock.suite;

import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Reflective access to the {@code RegionProvider} ShadowRegions publishes through
 * the Bukkit {@code ServicesManager}.
 *
 * <p>When the provider is missing or a call fails, the permission checks allow and
 * {@link #claims(Location)} reports nothing claimed, so a broken hook never costs an
 * island its own rules.</p>
 */
public final class RegionBridge {

    private static final String PROVIDER = "net.lorletix.regions.api.RegionProvider";

    private final Logger logger;

    /**
     * Null means no usable hook; every query checks it before touching the cached methods.
     */
    private Object provider;

    private Method canBuild;

    private Method canEnter;

    private Method canTeleport;

    private Method regionsAt;

    private Method isMember;

    /**
     * Zero while unhooked; 1 when the provider answers apiVersion with something other than a
     * Number.
     */
    private int apiVersion;

    public RegionBridge(Logger logger) {
        this.logger = logger;
    }

    // --- Lifecycle ----------------------------------------------------------------------------

    /** (Re-)looks for ShadowRegions; call on enable and whenever plugins or services change. */
    public void detect() {
        boolean wasAvailable = provider != null;
        // Cleared up front so that a failed or partial detection leaves the bridge unhooked rather
        // than pointing at an old provider.
        provider = null;
        apiVersion = 0;
        Plugin regions = Bukkit.getPluginManager().getPlugin("ShadowRegions");
        if (regions == null || !regions.isEnabled()) {
            if (wasAvailable) {
                logger.info("Suite: ShadowRegions is no longer available; inside the skyblock world only the island rules decide.");
            }
            return;
        }
        try {
            // Loaded without initialising, through the region plugin's own class loader, so the
            // type is resolved without a compile-time dependency on it.
            Class<?> contract = Class.forName(PROVIDER, false, regions.getClass().getClassLoader());
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(contract);
            // No registered provider yet: stay unhooked; a later service event calling detect()
            // again can pick it up.
            if (registration == null) {
                return;
            }
            canBuild = contract.getMethod("canBuild", Player.class, Location.class);
            canEnter = contract.getMethod("canEnter", Player.class, Location.class);
            canTeleport = contract.getMethod("canTeleport", Player.class, Location.class);
            regionsAt = contract.getMethod("regionsAt", Location.class);
            isMember = contract.getMethod("isMember", Player.class, Location.class);
            // Stored only after all five lookups succeed, so a missing method throws before
            // available() can report true.
            provider = registration.getProvider();
            Object version = contract.getMethod("apiVersion").invoke(provider);
            // For example, an Integer 3 gives apiVersion 3, while a null answer gives 1.
            apiVersion = version instanceof Number number ? number.intValue() : 1;
            if (!wasAvailable) {
                logger.info("Suite: hooked into ShadowRegions (RegionProvider v" + apiVersion + ").");
            }
        } catch (Throwable error) {
            // Also covers a failing apiVersion call after the provider was stored, so a
            // half-working hook is dropped.
            provider = null;
        }
    }

    public boolean available() {
        return provider != null;
    }

    public int apiVersion() {
        return apiVersion;
    }

    // --- Decisions and lookups -----------------------------------------------------------------

    /** Whether any region covers the location; {@code false} when the provider is absent or the lookup fails. */
    public boolean claims(Location location) {
        if (provider == null || location == null) {
            return false;
        }
        try {
            Object result = regionsAt.invoke(provider, location);
            // A non-List answer counts as unclaimed, just like an empty list.
            return result instanceof List<?> list && !list.isEmpty();
        } catch (Throwable error) {
            return false;
        }
    }

    public boolean canBuild(Player player, Location location) {
        return ask(canBuild, player, location);
    }

    public boolean canEnter(Player player, Location location) {
        return ask(canEnter, player, location);
    }

    public boolean canTeleport(Player player, Location location) {
        return ask(canTeleport, player, location);
    }

    public boolean isMember(Player player, Location location) {
        return ask(isMember, player, location);
    }

    private boolean ask(Method method, Player player, Location location) {
        if (provider == null || method == null || player == null || location == null) {
            return true;
        }
        try {
            // Once the provider answers, a null or non-Boolean result denies; only missing inputs,
            // no hook or a thrown call allow.
            return Boolean.TRUE.equals(method.invoke(provider, player, location));
        } catch (Throwable error) {
            return true;
        }
    }

}
