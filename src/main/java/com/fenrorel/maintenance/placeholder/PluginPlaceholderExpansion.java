/*
 * Serves PlaceholderAPI requests from a snapshot that a repeating main-thread task rebuilds, so
 * onRequest never calls the value functions itself. start fills the snapshot once and then
 * schedules refresh; close cancels the task, empties the snapshot and unregisters. persist returns
 * true, so PlaceholderAPI keeps the expansion across its own reloads until close unregisters it.
 */
package com.fenrorel.maintenance.placeholder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PluginPlaceholderExpansion extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final Function<Player, Map<String, String>> values;
    private final Supplier<Map<UUID, Map<String, String>>> offlineValues;
    private final String identifier;
    private final PlaceholderSnapshot snapshot;
    private BukkitTask task;
    private boolean warned;

    public PluginPlaceholderExpansion(
            JavaPlugin plugin,
            Function<Player, Map<String, String>> values,
            String identifier,
            Set<String> keys,
            Supplier<Map<UUID, Map<String, String>>> offlineValues) {
        this.plugin = plugin;
        this.values = values;
        this.identifier = identifier;
        this.snapshot = new PlaceholderSnapshot(keys);
        this.offlineValues = offlineValues;
    }

    @Override public @NotNull String getIdentifier() { return identifier; }
    @Override public @NotNull String getAuthor() { return "Exampleland Studio"; }
    @Override public @NotNull String getVersion() { return plugin.getPluginMeta().getVersion(); }
    @Override public boolean persist() { return true; }

    public void start() {
        refresh();
        // The first scheduled run comes after 1 tick, then every 100 ticks, which is 5 seconds at
        // the normal 20 ticks per second; the direct refresh above fills the gap.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::refresh, 1L, 100L);
    }

    private void refresh() {
        try {
            // Global values come from applying the function to null. Offline entries go in first,
            // so an online player's fresh values overwrite them for the same UUID. A failure for
            // one online player only drops that player, but a failure in the global or offline
            // values clears the whole snapshot.
            Map<String, String> global = Map.copyOf(values.apply(null));
            Map<UUID, Map<String, String>> players = new HashMap<>();
            offlineValues.get().forEach((id, data) -> players.put(id, Map.copyOf(data)));
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                try { players.put(player.getUniqueId(), Map.copyOf(values.apply(player))); }
                catch (RuntimeException ignored) {}
            }
            snapshot.replace(global, players);
            warned = false;
        } catch (RuntimeException failure) {
            snapshot.clear();
            // The flag limits the warning to the first failure in a run of failures; the next
            // successful refresh resets it.
            if (!warned) {
                plugin.getLogger().warning("Placeholder snapshot unavailable: " + identifier);
            }
            warned = true;
        }
    }

    @Override public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        return snapshot.lookup(player == null ? null : player.getUniqueId(), params);
    }

    public void close() {
        if (task != null) { task.cancel(); task = null; }
        snapshot.clear();
        unregister();
    }
}
