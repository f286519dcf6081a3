// Stand-in for Bukkit's Player (the host's API is not served here): a name, a UUID and the
// permissions it was given; it prints what it receives and goes offline when kicked.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uniqueId;
    private final Set<String> permissions;
    private boolean online;
    /** Everything shown to the player, kick and login refusal messages included, as plain text. */
    public final List<String> received = new ArrayList<>();

    public Player(String name, Set<String> permissions) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.permissions = Set.copyOf(permissions);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        received.add(CommandSender.show("[to " + name + "] ", message));
    }

    public void kick(Component message) {
        online = false;
        received.add(CommandSender.show(name + " was kicked: ", message));
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
