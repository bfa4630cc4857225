package net.lorletix.skyblock.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Pending-confirm book-keeping for destructive admin actions.
 * <p>
 * Callers hand over the prompt text, the {@code Runnable} to execute on
 * confirm and the one to execute on cancel. The prompt is rendered via
 * {@link ChatConfirm} as two clickable chat entries wired to
 * {@code /<plugin>:<command> admin confirm} and
 * {@code /<plugin>:<command> admin cancel}.
 *
 * <p>State is in-memory, keyed by player UUID.
 */
public class AdminConfirmPrompt {

    /**
     * Both maps are keyed by player UUID, so each admin has at most one pending prompt at a time.
     */
    private final Map<UUID, Runnable> pendingConfirm = new ConcurrentHashMap<>();
    private final Map<UUID, Runnable> pendingCancel = new ConcurrentHashMap<>();
    private final Plugin plugin;
    private final String commandName;

    /**
     * @param commandName the Bukkit command this prompt routes back to,
     *                    minus the leading slash (e.g. {@code "island"}).
     *                    Used to build the {@code /<plugin>:<command>
     *                    admin (confirm|cancel)} commands.
     */
    public AdminConfirmPrompt(Plugin plugin, String commandName) {
        this.plugin = plugin;
        this.commandName = commandName;
    }

    /**
     * Ask for confirmation. Stashes the runnables under
     * {@code admin.getUniqueId()} and writes a clickable [✔]/[✖] row.
     *
     * @param confirmHover hover text for the [✔] entry
     * @param cancelHover  hover text for the [✖] entry
     * @param onConfirm    runs once when the admin clicks [✔];
     *                     drops the cancel runner too
     * @param onCancel     runs once when the admin clicks [✖];
     *                     drops the confirm runner too
     */
    public void ask(Player admin,
                    String promptText,
                    String confirmHover,
                    String cancelHover,
                    Runnable onConfirm,
                    Runnable onCancel) {
        // A second ask for the same admin replaces both earlier runners, and the replaced runners
        // never run.
        pendingConfirm.put(admin.getUniqueId(), onConfirm);
        pendingCancel.put(admin.getUniqueId(), onCancel);
        ChatConfirm.ask(
                admin,
                promptText,
                ChatConfirm.command(plugin.getName(), commandName, "admin confirm"),
                ChatConfirm.command(plugin.getName(), commandName, "admin cancel"),
                confirmHover,
                cancelHover
        );
    }

    /**
     * Runs the pending confirm action. No-op when there's no
     * pending prompt for {@code adminId}.
     */
    public void confirm(UUID adminId) {
        // The opposite runner is dropped first, so a later click on [✖] for this prompt finds
        // nothing and does nothing.
        pendingCancel.remove(adminId);
        // remove returns the runner and clears it in one step, so a repeated click runs the action
        // at most once.
        Runnable r = pendingConfirm.remove(adminId);
        if (r != null) r.run();
    }

    /**
     * Runs the pending cancel action. No-op when there's no
     * pending prompt for {@code adminId}.
     */
    public void cancel(UUID adminId) {
        // Mirrors confirm: the [✔] runner is dropped first, so only one of the two actions can
        // ever run per prompt.
        pendingConfirm.remove(adminId);
        Runnable r = pendingCancel.remove(adminId);
        if (r != null) r.run();
    }
}
