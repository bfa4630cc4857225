package net.lorletix.skyblock.suite;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.skyblock.Messages;
import net.lorletix.skyblock.ShadowSkyBlockPlugin;
import net.lorletix.skyblock.api.IslandProvider;
import net.lorletix.skyblock.api.IslandProviderImpl;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

/**
 * Composes the two integrations — the hub and the region layer — together with
 * the {@code IslandProvider} published for its own dependents, and keeps their
 * state current as plugins and services come and go at runtime.
 */
public final class SuiteBridge implements Listener {

    /**
     * Insertion order is the role order that installed() lists first.
     */
    private static final Map<String, String> ROLES = new LinkedHashMap<>();
    static {
        ROLES.put("ShadowEssentials", "hub");
        ROLES.put("ShadowEconomy", "economy");
        ROLES.put("ShadowPermissions", "permissions");
        ROLES.put("ShadowRegions", "regions");
        ROLES.put("ShadowCrazyChest", "chests");
        ROLES.put("ShadowMinions", "minions");
        ROLES.put("ShadowSkyBlock", "islands");
    }

    /**
     * The nested class uses its binary name with '$', as Class.forName requires.
     */
    private static final String PLUGIN_INFO =
            "net.lorletix.essentials.api.suite.SuiteRegistry$PluginInfo";

    private final ShadowSkyBlockPlugin plugin;

    private final HubBridge hub;

    private final RegionBridge regions;

    private final IslandProviderImpl provider;

    private boolean announced;

    private boolean registered;

    public SuiteBridge(ShadowSkyBlockPlugin plugin) {
        this.plugin = plugin;
        this.hub = new HubBridge(plugin.getLogger());
        this.regions = new RegionBridge(plugin.getLogger());
        this.provider = new IslandProviderImpl(plugin);
    }

    /** The reflective ShadowEssentials bridge. */
    public HubBridge hub() {
        return hub;
    }

    /** The reflective ShadowRegions bridge. */
    public RegionBridge regions() {
        return regions;
    }

    /** The provider published for dependents. */
    public IslandProvider provider() {
        return provider;
    }

    /** Registers the provider service, starts listening and runs a first refresh. */
    public void enable() {
        // The flag makes repeated enable calls register the provider only once.
        if (!registered) {
            Bukkit.getServicesManager().register(IslandProvider.class, provider, plugin, ServicePriority.Normal);
            registered = true;
            plugin.getLogger().info("Suite: IslandProvider v" + provider.apiVersion() + " registered with the ServicesManager.");
        }
        Bukkit.getPluginManager().registerEvents(this, plugin);
        refresh();
    }

    /** Drops the provider registration. */
    public void disable() {
        if (registered) {
            Bukkit.getServicesManager().unregister(IslandProvider.class, provider);
            registered = false;
        }
    }

    /** Re-detects the hub, the regions and the economy, then announces to the hub if not yet done. */
    public void refresh() {
        // The hub must be detected before announceToHub, which checks availability from this
        // detection.
        hub.detect();
        regions.detect();
        plugin.getEconomyService().detect();
        announceToHub();
    }

    /** Tells ShadowEssentials what SkyBlock offers, once per hub start. */
    private void announceToHub() {
        // Reset only when ShadowEssentials disables, so each hub start gets one announcement.
        if (announced || !hub.available()) {
            return;
        }
        Object core = hub.core();
        try {
            Object registry = core.getClass().getMethod("suite").invoke(core);
            Class<?> infoClass = Class.forName(PLUGIN_INFO, false, core.getClass().getClassLoader());
            Object builder = infoClass.getMethod("builder", String.class).invoke(null, "shadowskyblock");
            Class<?> builderClass = builder.getClass();
            builder = builderClass.getMethod("displayName", String.class).invoke(builder, plugin.getName());
            builder = builderClass.getMethod("version", String.class).invoke(builder, plugin.getPluginMeta().getVersion());
            builder = builderClass.getMethod("apiVersion", int.class).invoke(builder, provider.apiVersion());
            // The cast passes the array as the single varargs argument instead of spreading it as
            // the argument list.
            builder = builderClass.getMethod("provides", Class[].class)
                    .invoke(builder, (Object) new Class<?>[] { IslandProvider.class });
            Object info = builderClass.getMethod("build").invoke(builder);
            registry.getClass().getMethod("announce", infoClass).invoke(registry, info);
            Method publish = core.getClass().getMethod("publish", Class.class, Object.class);
            publish.invoke(core, IslandProvider.class, provider);
            // Set only after both announce and publish succeed. A failure in either leaves it
            // false, and the next refresh announces again.
            announced = true;
            plugin.getLogger().info("Suite: announced to ShadowEssentials.");
        } catch (Throwable error) {
            // Logged at fine level because the announcement is retried on every refresh.
            plugin.getLogger().fine("Suite: could not announce to the hub ("
                    + error.getClass().getSimpleName() + ").");
        }
    }

    /**
     * The known suite plugins in role order, then every other plugin whose name starts
     * with "shadow", each with whether it is usable.
     */
    public Map<String, Boolean> installed() {
        Map<String, Boolean> map = new LinkedHashMap<>();
        for (String name : ROLES.keySet()) {
            map.put(name, running(Bukkit.getPluginManager().getPlugin(name)));
        }
        for (Plugin other : Bukkit.getPluginManager().getPlugins()) {
            String name = other.getName();
            // The prefix test ignores case, but the duplicate check compares exact names, so known
            // suite plugins are not listed twice.
            if (name.toLowerCase(Locale.ROOT).startsWith("shadow") && !map.containsKey(name)) {
                map.put(name, running(other));
            }
        }
        return map;
    }

    // Plugins that only count as running once they have registered at least one service.
    private static final Set<String> LICENSED = Set.of(
            "ShadowSpawners", "ShadowMinions", "ShadowLogin", "ShadowBlocker",
            "ShadowGames", "ShadowCustomizer", "ShadowBattlePass",
            "ShadowOneBlock", "ShadowAcidIsland");

    /**
     * Whether a plugin is enabled and, for those in {@link #LICENSED}, has registered
     * at least one service.
     */
    private static boolean running(Plugin plugin) {
        if (plugin == null || !plugin.isEnabled()) {
            return false;
        }
        if (!LICENSED.contains(plugin.getName())) {
            return true;
        }
        // An enabled licensed plugin with no registered service counts as not running.
        return !Bukkit.getServicesManager().getRegistrations(plugin).isEmpty();
    }

    /** The translated role of a known suite plugin, or "?" for an unknown one. */
    public String role(String pluginName) {
        String role = ROLES.get(pluginName);
        // Example: ShadowEconomy looks up the message key "suite.role.economy".
        return role == null ? "?" : plugin.getMessages().raw("suite.role." + role);
    }

    /** The labelled integration lines of the suite summary, in order. */
    public Map<String, String> status() {
        Messages messages = plugin.getMessages();
        Map<String, String> map = new LinkedHashMap<>();
        map.put(messages.raw("suite.label.hub"), hub.available()
                ? messages.raw("suite.hub-on").replace("%version%", String.valueOf(hub.version()))
                : messages.raw("suite.hub-off"));
        map.put(messages.raw("suite.label.economy"), plugin.getEconomyService().sourceName(messages));
        map.put(messages.raw("suite.label.regions"), regions.available()
                ? messages.raw("suite.regions-on").replace("%version%", String.valueOf(regions.apiVersion()))
                : messages.raw("suite.regions-off"));
        // The announced suffix can only appear after the provider-on text.
        map.put(messages.raw("suite.label.provider"), registered
                ? messages.raw("suite.provider-on").replace("%version%", String.valueOf(provider.apiVersion()))
                        + (announced ? messages.raw("suite.provider-announced") : "")
                : messages.raw("suite.provider-off"));
        return map;
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        // Any plugin enabling triggers a full refresh, which also announces to a hub that has just
        // come up.
        refresh();
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        if (event.getPlugin().getName().equals("ShadowEssentials")) {
            // Cleared so the hub's next start receives a fresh announcement.
            announced = false;
        }
        refresh();
    }

    @EventHandler
    public void onServiceRegister(ServiceRegisterEvent event) {
        // Service changes re-detect only regions and the economy; the hub is re-detected only on
        // plugin enable and disable.
        regions.detect();
        plugin.getEconomyService().detect();
    }

    @EventHandler
    public void onServiceUnregister(ServiceUnregisterEvent event) {
        regions.detect();
        plugin.getEconomyService().detect();
    }

}
