// Stand-in for Bukkit's CommandSender (the host's API is not served here): only what the plug-in calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public interface CommandSender {
    String getName();

    boolean hasPermission(String permission);

    void sendMessage(Component message);

    /** Prints a message as plain text after the prefix and returns that text. */
    static String show(String prefix, Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        System.out.println(prefix + text);
        return text;
    }
}
