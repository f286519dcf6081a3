// Stand-in for Bukkit's Listener (the host's API is not served here): marks a class whose
// @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
