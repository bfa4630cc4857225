package net.lorletix.skyblock.util;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/**
 * Shared Adventure-component confirm prompt builder.
 * Emits "[✔] [✖]" with click + hover events wired to /<plugin>:command
 * with the given arguments.
 * <p>
 * Prompt and hover strings are sent as plain literal text; no
 * &-code parsing is done here.
 */
public final class ChatConfirm {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ChatConfirm() {
    }

    /**
     * Build the /<plugin>:<command> <action> command string the
     * confirm flow dispatches back to.
     */
    public static String command(String pluginName, String command, String action) {
        // Only the plugin name is lowercased, with Locale.ROOT so the result does not depend on
        // the server locale. The command and action pass through as given. Example: ("MyPlugin",
        // "island", "admin confirm") gives "/myplugin:island admin confirm".
        return "/" + pluginName.toLowerCase(Locale.ROOT) + ":" + command + " " + action;
    }

    /**
     * Emit the [✔] [✖] confirm prompt to the audience. The body string
     * is used as the leading chat line; the green [✔] / red [✖] entries
     * carry click + hover events that fire {@code confirmCommand} /
     * {@code cancelCommand} on click.
     */
    public static void ask(Player audience,
                           String promptText,
                           String confirmCommand,
                           String cancelCommand,
                           String confirmHover,
                           String cancelHover) {
        // The click makes the player's client run confirmCommand as that player, so the command's
        // own permission checks still apply.
        Component confirm = Component.text("[✔]")
                .color(NamedTextColor.GREEN)
                .clickEvent(ClickEvent.runCommand(confirmCommand))
                .hoverEvent(HoverEvent.showText(Component.text(confirmHover, NamedTextColor.GREEN)));
        Component cancel = Component.text("[✖]")
                .color(NamedTextColor.RED)
                .clickEvent(ClickEvent.runCommand(cancelCommand))
                .hoverEvent(HoverEvent.showText(Component.text(cancelHover, NamedTextColor.RED)));
        // The prompt is one message in this order: prompt text, space, [✔], space, [✖]. promptText
        // is literal, so any &-codes show as typed.
        Component line = Component.text(promptText)
                .append(Component.space())
                .append(confirm)
                .append(Component.space())
                .append(cancel);
        audience.sendMessage(line);
    }
}
