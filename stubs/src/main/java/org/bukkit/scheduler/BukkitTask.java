// Stand-in for Bukkit's BukkitTask (the host's API is not served here): a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
