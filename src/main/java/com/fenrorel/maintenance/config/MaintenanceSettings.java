/*
 * Builds the runtime settings from a Bukkit configuration. load reads the maintenance and messages
 * sections, fills each absent key with a built-in default, and passes the values through both
 * record constructors. All checks run during construction, so any invalid value surfaces as an
 * IllegalArgumentException from load and no half-built settings object is returned. The nested
 * MaintenanceMessages does the per-template blank checks.
 */
package com.fenrorel.maintenance.config;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public record MaintenanceSettings(
        boolean enabled,
        boolean kickOnlineOnEnable,
        boolean notifyBypassOnJoin,
        String bypassPermission,
        String defaultReason,
        MaintenanceMessages messages
) {

    /**
     * Values from load arrive already trimmed, so a permission or reason made only of spaces
     * becomes empty and is rejected here; the boolean flags need no check.
     */
    public MaintenanceSettings {
        if (bypassPermission == null || bypassPermission.isBlank()) {
            throw new IllegalArgumentException("maintenance.bypass-permission must not be blank.");
        }
        if (defaultReason == null || defaultReason.isBlank()) {
            throw new IllegalArgumentException("maintenance.default-reason must not be blank.");
        }
    }

    /**
     * Both sections must exist even though every key inside them has a default; a missing section
     * throws rather than falling back, while a present but empty section yields all defaults.
     */
    public static MaintenanceSettings load(FileConfiguration config) {
        ConfigurationSection maintenance = config.getConfigurationSection("maintenance");
        if (maintenance == null) {
            throw new IllegalArgumentException("Missing required 'maintenance' configuration section.");
        }
        ConfigurationSection messages = config.getConfigurationSection("messages");
        if (messages == null) {
            throw new IllegalArgumentException("Missing required 'messages' configuration section.");
        }

        // All three absent booleans default to true. Only the bypass permission and default reason
        // are trimmed, so " perm.node " becomes "perm.node"; message templates keep their
        // whitespace. The getString fallback applies only when a key is absent, so an explicit
        // empty string still reaches the constructors and is rejected there.
        return new MaintenanceSettings(
                maintenance.getBoolean("enabled", true),
                maintenance.getBoolean("kick-online-on-enable", true),
                maintenance.getBoolean("notify-bypass-on-join", true),
                maintenance.getString("bypass-permission", "dratariamaintenance.bypass").trim(),
                maintenance.getString("default-reason", "Scheduled maintenance").trim(),
                new MaintenanceMessages(
                        messages.getString(
                                "join-denied",
                                "<red><bold>Exampleland Maintenance</bold></red>\n<gray>%reason%</gray>"),
                        messages.getString(
                                "kick",
                                "<red><bold>Exampleland Maintenance</bold></red>\n<gray>%reason%</gray>"),
                        messages.getString(
                                "bypass-reminder",
                                "<yellow>Maintenance mode is active.</yellow> <gray>%reason%</gray>"),
                        messages.getString(
                                "enabled",
                                "<green>Maintenance mode enabled.</green> <gray>%reason%</gray>"),
                        messages.getString("disabled", "<green>Maintenance mode disabled.</green>"),
                        messages.getString("already-active",
                                "<yellow>Maintenance mode is already active.</yellow>"),
                        messages.getString("not-active",
                                "<yellow>Maintenance mode is not active.</yellow>"),
                        messages.getString(
                                "reason-updated",
                                "<green>Maintenance reason updated.</green> <gray>%reason%</gray>"),
                        messages.getString(
                                "kick-complete",
                                "<green>Removed <white>%count%</white> non-bypass player(s).</green>"),
                        messages.getString(
                                "reload-success",
                                "<green>ExamplelandMaintenance configuration reloaded.</green>"),
                        messages.getString(
                                "reload-failure",
                                "<red>Reload failed validation. The previous runtime settings remain active.</red>"),
                        messages.getString(
                                "state-error",
                                "<red>Maintenance state could not be saved. Check the server log.</red>"))
        );
    }
}
