/*
 * Collects a typed value from an admin through chat and applies it only after a second, explicit
 * confirmation. Each public prompt closes the viewer's inventory, sends the question, and hands a
 * reply handler to the chat input prompt. That handler parses the reply. On bad input it reports
 * an error and runs the reopen callback without applying anything. Valid input becomes a preview
 * line that is passed to confirm, which asks through the admin confirm prompt and runs either the
 * caller's apply callback or a cancelled message, followed by reopen. fmt renders numbers for
 * those previews.
 */
package net.lorletix.skyblock.gui.menus;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.lorletix.skyblock.ShadowSkyBlockPlugin;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Admin chat-input helpers
 *
 * <p>Each prompt follows the same two-step pattern: ask the admin to type a
 * value in chat, show a preview with confirm/cancel options, and only apply
 * the value after an explicit confirm. Either way the menu is reopened.
 */
public final class AdminPrompt {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AdminPrompt() {}

    /**
     * Prompts for a plain-text value; colour codes are translated in the
     * preview, the confirmed value is passed on as typed (trimmed)
     */
    public static void text(ShadowSkyBlockPlugin plugin, Player viewer,
                            String question, Consumer<String> onConfirmed,
                            Runnable reopen) {
        // The menu is closed so the admin types the reply in chat with no inventory open; the
        // reopen callback brings a menu back afterwards.
        viewer.closeInventory();
        viewer.sendMessage(plugin.getMessages().translate("&e" + question));
        plugin.getChatInputPrompt().await(viewer, raw -> {
            // The reply is trimmed once, and that same string is both previewed and passed on, so
            // the confirmed value matches the preview apart from colour translation.
            String input = raw.trim();
            String preview = plugin.getMessages().translate(input);
            confirm(plugin, viewer,
                plugin.getMessages().line("admin.prompt.preview-value",
                    Map.of("%value%", preview)),
                () -> onConfirmed.accept(input),
                reopen);
        });
    }

    /** Prompts for a number (double). */
    public static void number(ShadowSkyBlockPlugin plugin, Player viewer,
                              String question, DoubleConsumer onConfirmed,
                              Runnable reopen) {
        viewer.closeInventory();
        viewer.sendMessage(plugin.getMessages().translate("&e" + question));
        plugin.getChatInputPrompt().await(viewer, raw -> {
            double value;
            try {
                // A comma is accepted as the decimal separator, so "12,5" becomes "12.5" and
                // parses to 12.5. An empty or non-numeric reply throws and lands in the catch.
                value = Double.parseDouble(raw.trim().replace(',', '.'));
            } catch (NumberFormatException ex) {
                // The error echoes the raw, untrimmed reply. No confirmation is asked and the menu
                // is reopened straight away.
                viewer.sendMessage(plugin.getMessages().line(
                    "admin.prompt.error-invalid-number", Map.of("%value%", raw)));
                reopen.run();
                return;
            }
            confirm(plugin, viewer,
                plugin.getMessages().line("admin.prompt.preview-number",
                    Map.of("%value%", fmt(plugin, value))),
                () -> onConfirmed.accept(value),
                reopen);
        });
    }

    /** Prompts for a "material amount" pair, e.g. {@code DIAMOND 9}. */
    public static void materialAmount(ShadowSkyBlockPlugin plugin, Player viewer,
                                      String question, MaterialAmountConsumer onConfirmed,
                                      Runnable reopen) {
        viewer.closeInventory();
        viewer.sendMessage(plugin.getMessages().translate("&e" + question));
        plugin.getChatInputPrompt().await(viewer, raw -> {
            // Splitting on runs of whitespace after trimming makes "diamond   9" two parts.
            // "DIAMOND" alone or "DIAMOND 9 x" fail the two-part check.
            String[] parts = raw.trim().split("\\s+");
            if (parts.length != 2) {
                viewer.sendMessage(plugin.getMessages().line("admin.prompt.error-invalid-format"));
                reopen.run();
                return;
            }
            // Upper-casing lets lower-case names such as "diamond" resolve. A null result means
            // the name matches no material.
            Material material = Material.matchMaterial(parts[0].toUpperCase());
            if (material == null) {
                viewer.sendMessage(plugin.getMessages().line(
                    "admin.prompt.error-unknown-material", Map.of("%value%", parts[0])));
                reopen.run();
                return;
            }
            double amount;
            try {
                // The amount stays a double with comma decimals accepted, e.g. "2,5" gives 2.5.
                // Each caller decides how to turn it into a whole number.
                amount = Double.parseDouble(parts[1].replace(',', '.'));
            } catch (NumberFormatException ex) {
                viewer.sendMessage(plugin.getMessages().line(
                    "admin.prompt.error-invalid-number", Map.of("%value%", parts[1])));
                reopen.run();
                return;
            }
            String preview = plugin.getMessages().line("admin.prompt.preview-material-amount",
                Map.of(
                    "%amount%", fmt(plugin, amount),
                    "%material%", material.name()));
            confirm(plugin, viewer, preview,
                () -> onConfirmed.accept(material, amount),
                reopen);
        });
    }

    private static void confirm(ShadowSkyBlockPlugin plugin, Player viewer,
                                String previewLine, Runnable onConfirm, Runnable reopen) {
        // The preview and a configured suffix form one message, and the two hover texts are passed
        // raw. On confirm, the value is applied before reopen runs, so a menu rebuilt by reopen
        // reads the updated value.
        plugin.getAdminConfirmPrompt().ask(viewer,
            previewLine + plugin.getMessages().line("admin.prompt.confirm-suffix"),
            plugin.getMessages().raw("admin.prompt.confirm-hover"),
            plugin.getMessages().raw("admin.prompt.cancel-hover"),
            () -> {
                onConfirm.run();
                reopen.run();
            },
            () -> {
                viewer.sendMessage(plugin.getMessages().line("admin.prompt.cancelled"));
                reopen.run();
            });
    }

    private static String fmt(ShadowSkyBlockPlugin plugin, double value) {
        // Whole values print with no decimal part, so 9.0 gives "9". Other values get two decimals
        // in the messages locale, so 2.5 shows as "2.50" or "2,50" depending on that locale.
        return value == Math.floor(value)
            ? String.valueOf((long) value)
            : String.format(plugin.getMessages().locale(), "%.2f", value);
    }

    /** Callback for materialAmount prompts */
    public interface MaterialAmountConsumer {
        /**
         * Receives the parsed material and the amount as an unrounded double.
         */
        void accept(Material material, double amount);
    }
}
