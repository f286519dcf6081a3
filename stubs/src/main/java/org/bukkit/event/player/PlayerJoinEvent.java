// Stand-in for Bukkit's PlayerJoinEvent (the host's API is not served here): a player who got past
// login is now online.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public record PlayerJoinEvent(Player getPlayer) {
}
