// Stand-in for the server console as a command sender: named CONSOLE, holds every permission and
// prints what it is sent.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

public class ConsoleCommandSender implements CommandSender {
    /** Every message sent, as plain text. */
    public final List<String> received = new ArrayList<>();

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        received.add(CommandSender.show("", message));
    }
}
