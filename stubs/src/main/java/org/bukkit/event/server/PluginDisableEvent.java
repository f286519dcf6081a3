// Stand-in for Bukkit's PluginDisableEvent (the host's API is not served here).
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

public record PluginDisableEvent(Plugin getPlugin) {
}
