// Stand-in for the Bukkit command API (stubs/): the server console; it has every permission and prints
// what it is sent as "[console] text".
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class ConsoleCommandSender implements CommandSender {

    /** Every line sent, colour codes stripped. */
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void sendMessage(String message) {
        String plain = message.replaceAll("§.", "");
        messages.add(plain);
        System.out.println("[console] " + plain);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
