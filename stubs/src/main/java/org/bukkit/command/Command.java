// Stand-in for the Bukkit command API (stubs/): a command, with its usage and permission; the server keeps it by name.
package org.bukkit.command;

import java.util.List;

public abstract class Command {

    private final String usage;
    private final String permission;

    protected Command(String usage, String permission) {
        this.usage = usage;
        this.permission = permission;
    }

    public String getUsage() {
        return usage;
    }

    public String getPermission() {
        return permission;
    }

    /** Runs the command; true when it was handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
