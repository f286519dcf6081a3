/*
 * Enforces maintenance at two points: at login, players without bypass are refused, and at join,
 * bypass holders may get a reminder while others are kicked one tick later. Both handlers do
 * nothing unless the access manager reports enforcement at that moment, and all decisions and
 * messages come from the manager. Settings are read through the supplier on each event, so reloads
 * apply to the next connection.
 */
package com.fenrorel.maintenance.access;

import com.fenrorel.maintenance.config.MaintenanceSettings;

import java.util.Objects;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.Plugin;

public final class MaintenanceAccessListener implements Listener {
    private final Plugin plugin;
    private final Supplier<MaintenanceSettings> settingsSupplier;
    private final MaintenanceAccessManager accessManager;

    public MaintenanceAccessListener(
            Plugin plugin,
            Supplier<MaintenanceSettings> settingsSupplier,
            MaintenanceAccessManager accessManager
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.settingsSupplier = Objects.requireNonNull(settingsSupplier, "settingsSupplier");
        this.accessManager = Objects.requireNonNull(accessManager, "accessManager");
    }

    /**
     * HIGHEST priority runs after lower-priority handlers, so their refusals are already visible
     * here.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(PlayerLoginEvent event) {
        if (!accessManager.shouldEnforce()) {
            return;
        }

        // Logins already refused by another handler are left unchanged.
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            return;
        }

        if (!accessManager.mayJoin(event.getPlayer())) {
            // Uses the config's join-denied template, rendered against the current maintenance
            // state.
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, accessManager.joinDeniedMessage());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        if (!accessManager.shouldEnforce()) {
            return;
        }

        Player player = event.getPlayer();
        MaintenanceSettings settings = settingsSupplier.get();
        // shouldEnforce already needs non-null settings; this read supplies the notifyBypassOnJoin
        // flag.
        if (settings == null) {
            return;
        }

        if (accessManager.hasBypass(player)) {
            if (settings.notifyBypassOnJoin()) {
                player.sendMessage(accessManager.bypassReminderMessage());
            }
            return;
        }

        // Kick on the next tick, re-checking that the player is still online and without bypass.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The task re-checks both conditions because maintenance may have been turned off, or
            // bypass granted, before the tick ran.
            if (player.isOnline() && accessManager.shouldKick(player)) {
                player.kick(accessManager.joinDeniedMessage());
            }
        });
    }
}
