// Stand-in for the Bukkit command API (stubs/): who runs a command: a player or the console. An adventure Audience, so it takes components too.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
