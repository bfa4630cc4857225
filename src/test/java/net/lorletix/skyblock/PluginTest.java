package net.lorletix.skyblock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.lorletix.skyblock.island.Island;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.PlaceholderAPIPlugin;
import standin.StandInServer;
import standin.VaultPlugin;
import standin.WorldEditPlugin;

/**
 * Starts the stand-in server in a fresh folder with the stand-in Vault, PlaceholderAPI and WorldEdit,
 * loads the plug-in from the class path and enables it, as the start does with the jar. Tests act as
 * players through the driver's lines and read what each player was told.
 */
public abstract class PluginTest {

    @TempDir
    protected Path folder;
    protected StandInServer server;
    protected ShadowSkyBlockPlugin plugin;

    @BeforeEach
    void startServer() throws Exception {
        start();
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Starts the server, the stand-ins of the suite plug-ins named, and the plug-in on the test's folder (what is
     * there from an earlier start stays).
     */
    protected void start(String... suite) throws Exception {
        server = new StandInServer(folder.toFile());
        server.addStandInPlugin(new VaultPlugin(), "Vault", "1.7.3");
        server.addStandInPlugin(new PlaceholderAPIPlugin(), "PlaceholderAPI", "2.11.6");
        server.addStandInPlugin(new WorldEditPlugin(), "WorldEdit", "7.3.0");
        for (String name : suite) server.addSuitePlugin(name);
        plugin = (ShadowSkyBlockPlugin) server.loadPluginFromClassPath();
        server.enablePlugin(plugin);
    }

    /** Stops the server (the plug-in is disabled) and starts it again on the same folder, with those suite stand-ins. */
    protected void restart(String... suite) throws Exception {
        server.stop();
        start(suite);
    }

    /** Acts out driver lines, e.g. {@code "Alice /island create"}. */
    protected void run(String... lines) {
        for (String line : lines) server.perform(line);
    }

    protected Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    /** Each player joins and takes the owner's invite to the island. */
    protected void joinIsland(String owner, String... names) {
        for (String name : names) {
            run("join " + name, owner + " /island invite " + name, name + " /island accept " + owner);
            assertTold(name, "You joined the island of " + owner);
        }
    }

    /**
     * A player joins and creates an island, whose row the database writer has stored on return,
     * as rows that reference it (likes, bank log) need.
     */
    protected Player islandOwner(String name) {
        run("join " + name, name + " /island create");
        while (plugin.getDatabaseWriter().pending() > 0) Thread.onSpinWait();
        return player(name);
    }

    /** What the player was told since the last call, each line as shown. */
    protected List<String> told(String name) {
        List<String> lines = new ArrayList<>(player(name).messages);
        player(name).messages.clear();
        return lines;
    }

    /** Whether one line the player was told since the last call holds the text. */
    protected boolean wasTold(String name, String text) {
        return told(name).stream().anyMatch(line -> line.contains(text));
    }

    protected void assertTold(String name, String text) {
        List<String> lines = told(name);
        assertTrue(lines.stream().anyMatch(line -> line.contains(text)), name + " was told " + lines + ", not '" + text + "'");
    }

    /** Runs plug-in code on the main thread and returns what it gives. */
    protected <T> T onMain(Supplier<T> action) {
        List<T> result = new ArrayList<>(1);
        server.runOnMain(() -> result.add(action.get()));
        return result.get(0);
    }

    /** The island the player (online or not) owns or belongs to, or null. */
    protected Island islandOf(String name) {
        UUID id = server.getOfflinePlayer(name).getUniqueId();
        return onMain(() -> plugin.getIslandManager().getIslandOf(id));
    }

    /** Calls a step behind the check on the main thread; {@code target} is a class for a static one. */
    protected Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        return onMain(() -> {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target instanceof Class ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            throw new IllegalArgumentException(name);
        });
    }

    /** Fires an event that no driver line causes, on the main thread, then runs what it scheduled. */
    protected <E extends Event> E fire(E event) {
        server.runOnMain(() -> Bukkit.getPluginManager().callEvent(event));
        server.tickUntilIdle();
        return event;
    }

    protected World world() {
        return Bukkit.getWorld("skyblock_world");
    }

    protected File dataFolder() {
        return plugin.getDataFolder();
    }
}
