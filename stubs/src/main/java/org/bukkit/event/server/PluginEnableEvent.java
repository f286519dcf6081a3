// Stand-in for Bukkit's PluginEnableEvent (the host's API is not served here).
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

public record PluginEnableEvent(Plugin getPlugin) {
}
