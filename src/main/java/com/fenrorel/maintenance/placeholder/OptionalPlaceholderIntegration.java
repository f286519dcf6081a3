/*
 * Connects the placeholder expansion to PlaceholderAPI only while that plugin is enabled, coping
 * with it loading late, unloading or coming back. start registers this object as a listener and
 * tries registration at once; later PlaceholderAPI enable and disable events retry or tear down.
 * The registered flag and the unregister callback are the shared state: a successful registration
 * sets both and disconnect resets both. The returned Runnable is the shutdown handle, which
 * disconnects and removes the listeners so later events cannot revive the expansion.
 */
package com.fenrorel.maintenance.placeholder;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class OptionalPlaceholderIntegration implements Listener, Runnable {

    private final JavaPlugin plugin;
    private final Function<Player, Map<String, String>> values;
    private final Supplier<Map<UUID, Map<String, String>>> offlineValues;
    private final String identifier;
    private final Set<String> keys;
    /**
     * Starts as a no-op so disconnect can run before any registration has succeeded; after success
     * it closes the live expansion.
     */
    private Runnable unregister = () -> {};
    private boolean registered;

    private OptionalPlaceholderIntegration(
            JavaPlugin plugin,
            Function<Player, Map<String, String>> values,
            String identifier,
            Set<String> keys,
            Supplier<Map<UUID, Map<String, String>>> offlineValues) {
        this.plugin = plugin;
        this.values = values;
        this.identifier = identifier;
        this.keys = keys;
        this.offlineValues = offlineValues;
    }

    /**
     * Overload for callers without offline data; Map::of supplies an empty map on each refresh, so
     * only online players and global values get entries.
     */
    public static Runnable start(
            JavaPlugin plugin,
            Function<Player, Map<String, String>> values,
            String identifier,
            Set<String> keys) {
        return start(plugin, values, identifier, keys, Map::of);
    }

    public static Runnable start(
            JavaPlugin plugin,
            Function<Player, Map<String, String>> values,
            String identifier,
            Set<String> keys,
            Supplier<Map<UUID, Map<String, String>>> offlineValues) {
        OptionalPlaceholderIntegration integration = new OptionalPlaceholderIntegration(
                plugin,
                values,
                identifier,
                keys,
                offlineValues);
        // The listener goes in before the first attempt so a later PlaceholderAPI enable is still
        // seen; if PlaceholderAPI is already enabled, the immediate call covers it and the
        // registered flag stops a second registration.
        plugin.getServer().getPluginManager().registerEvents(integration, plugin);
        integration.registerIfAvailable();
        return integration;
    }

    @EventHandler
    public void onEnable(PluginEnableEvent event) {
        if (event.getPlugin().getName().equals("PlaceholderAPI")) {
            registerIfAvailable();
        }
    }

    @EventHandler
    public void onDisable(PluginDisableEvent event) {
        if (event.getPlugin().getName().equals("PlaceholderAPI")) {
            disconnect();
        }
    }

    private void registerIfAvailable() {
        if (registered
                || !plugin.isEnabled()
                || !plugin.getConfig().getBoolean("integrations.placeholderapi.enabled", true)
                || !plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return;
        }
        // LinkageError is caught as well, since building the expansion needs PlaceholderAPI
        // classes; a load or link failure then only logs a warning.
        try {
            PluginPlaceholderExpansion expansion = new PluginPlaceholderExpansion(
                    plugin,
                    values,
                    identifier,
                    keys,
                    offlineValues);
            if (!expansion.register()) {
                plugin.getLogger().warning("PlaceholderAPI namespace could not register: " + identifier);
                return;
            }
            // The flag and callback are set before start, so if start or the log call throws, the
            // catch's disconnect closes the already registered expansion.
            unregister = expansion::close;
            registered = true;
            expansion.start();
            plugin.getLogger().info("PlaceholderAPI expansion registered: " + identifier);
        } catch (RuntimeException | LinkageError failure) {
            disconnect();
            plugin.getLogger().warning("Optional PlaceholderAPI integration unavailable: "
                    + failure.getClass().getSimpleName());
        }
    }

    private void disconnect() {
        try {
            unregister.run();
        } catch (RuntimeException | LinkageError ignored) {
            // Cleanup failures are ignored; the state is reset regardless.
        }
        unregister = () -> {};
        registered = false;
    }

    @Override
    public void run() {
        disconnect();
        HandlerList.unregisterAll(this);
    }
}
