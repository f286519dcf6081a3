// Stand-in for Bukkit's OfflinePlayer (the host's API is not served here): only what the plug-in calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
}
