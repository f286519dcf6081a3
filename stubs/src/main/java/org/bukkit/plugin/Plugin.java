// Stand-in for Bukkit's Plugin (the host's API is not served here): only what the plug-in and the
// stand-in server call.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    Server getServer();

    Logger getLogger();

    String getName();

    boolean isEnabled();
}
