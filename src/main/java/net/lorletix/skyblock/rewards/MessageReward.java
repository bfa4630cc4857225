package net.lorletix.skyblock.rewards;

import net.lorletix.skyblock.Messages;

import org.bukkit.entity.Player;

/** Sends a personal message. %player% is replaced with the recipient's name. */
public class MessageReward implements Reward {

    private final Messages messages;
    private final String text;

    public MessageReward(Messages messages, String text) {
        this.messages = messages;
        this.text = text;
    }

    /**
     * The name is substituted before translate() runs. With no describe() override, the label is
     * null unless wrapped.
     */
    @Override
    public void grant(Player player) {
        player.sendMessage(this.messages.translate(this.text.replace("%player%", player.getName())));
    }
}
