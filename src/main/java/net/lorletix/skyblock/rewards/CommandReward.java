package net.lorletix.skyblock.rewards;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Runs a command from the console. %player% is replaced with the recipient's name. */
public class CommandReward implements Reward {

    private final Plugin plugin;
    private final String command;

    public CommandReward(Plugin plugin, String command) {
        this.plugin = plugin;
        this.command = command;
    }

    @Override
    public void grant(Player player) {
        String line = this.command.replace("%player%", player.getName());
        // The console belongs to the global thread, which may not be the one granting the reward.
        Bukkit.getGlobalRegionScheduler().run(this.plugin,
                task -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line));
    }
}
