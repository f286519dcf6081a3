/*
 * Holds the single rule for who may stay on the server during maintenance. Enforcement needs
 * non-null settings, the config's enabled flag and an active state. A player passes only with the
 * configured bypass permission. mayJoin and shouldKick are complementary views of these two
 * checks. The message methods render config templates against the current state, and
 * kickDisallowedPlayers applies shouldKick to every online player. Settings are fetched fresh on
 * each call.
 */
package com.fenrorel.maintenance.access;

import com.fenrorel.maintenance.config.MaintenanceSettings;
import com.fenrorel.maintenance.message.MaintenanceMessageRenderer;
import com.fenrorel.maintenance.state.MaintenanceState;
import com.fenrorel.maintenance.state.MaintenanceStateService;

import java.util.Objects;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class MaintenanceAccessManager {
    private final Plugin plugin;
    private final MaintenanceStateService stateService;
    private final Supplier<MaintenanceSettings> settingsSupplier;
    private final MaintenanceMessageRenderer renderer;

    public MaintenanceAccessManager(
            Plugin plugin,
            MaintenanceStateService stateService,
            Supplier<MaintenanceSettings> settingsSupplier,
            MaintenanceMessageRenderer renderer
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.stateService = Objects.requireNonNull(stateService, "stateService");
        this.settingsSupplier = Objects.requireNonNull(settingsSupplier, "settingsSupplier");
        this.renderer = Objects.requireNonNull(renderer, "renderer");
    }

    public boolean shouldEnforce() {
        MaintenanceSettings settings = settingsSupplier.get();
        // Example: enabled in config but state inactive gives false, so no login is refused.
        return settings != null && settings.enabled() && stateService.isActive();
    }

    public boolean hasBypass(Player player) {
        Objects.requireNonNull(player, "player");
        MaintenanceSettings settings = settingsSupplier.get();
        // Without settings there is no bypass, but shouldEnforce is also false, so mayJoin still
        // returns true.
        if (settings == null) {
            return false;
        }
        return player.hasPermission(settings.bypassPermission());
    }

    public boolean mayJoin(Player player) {
        // When enforcement is off, any player may join, whether or not they hold the permission.
        return !shouldEnforce() || hasBypass(player);
    }

    public boolean shouldKick(Player player) {
        return shouldEnforce() && !hasBypass(player);
    }

    public Component joinDeniedMessage() {
        // Throws IllegalStateException when settings are null.
        MaintenanceSettings settings = requireSettings();
        return renderer.render(settings.messages().joinDenied(), stateService.current());
    }

    public Component bypassReminderMessage() {
        MaintenanceSettings settings = requireSettings();
        return renderer.render(settings.messages().bypassReminder(), stateService.current());
    }

    public int kickDisallowedPlayers() {
        if (!shouldEnforce()) {
            return 0;
        }

        MaintenanceSettings settings = requireSettings();
        MaintenanceState state = stateService.current();
        // Rendered once and sent to every player kicked in this sweep.
        Component kickMessage = renderer.render(settings.messages().kick(), state);
        int kicked = 0;
        // Players holding the bypass permission stay online.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // shouldKick re-evaluates enforcement for each player. Example: 5 online with 2 bypass
            // holders returns 3.
            if (!shouldKick(player)) {
                continue;
            }
            player.kick(kickMessage);
            kicked++;
        }
        return kicked;
    }

    private MaintenanceSettings requireSettings() {
        MaintenanceSettings settings = settingsSupplier.get();
        if (settings == null) {
            throw new IllegalStateException("DratariaMaintenance settings are unavailable.");
        }
        return settings;
    }
}
