/*
 * Bootstraps the maintenance plugin. On enable it validates the config version and parses
 * settings, loads the persisted maintenance state (or an active fallback if reading fails), then
 * wires the state service, access manager, login/join listener and /maintenance command. Those
 * collaborators read settings through `() -> settings` lambdas, so a successful reload reaches
 * them without rebuilding anything, and a failed reload keeps the previous settings object.
 * Settings must load before anything else is built. The placeholder integration starts last, and
 * its shutdown callback is kept for onDisable.
 */
package com.fenrorel.maintenance;

import com.fenrorel.maintenance.access.MaintenanceAccessListener;
import com.fenrorel.maintenance.access.MaintenanceAccessManager;
import com.fenrorel.maintenance.command.MaintenanceCommand;
import com.fenrorel.maintenance.config.MaintenanceSettings;
import com.fenrorel.maintenance.message.MaintenanceMessageRenderer;
import com.fenrorel.maintenance.placeholder.OptionalPlaceholderIntegration;
import com.fenrorel.maintenance.state.MaintenanceState;
import com.fenrorel.maintenance.state.MaintenanceStateRepository;
import com.fenrorel.maintenance.state.MaintenanceStateService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class DratariaMaintenancePlugin extends JavaPlugin {
    /**
     * Accepted only on an exact match: a missing key (read as 0) or a value of 2 are both
     * rejected.
     */
    private static final int SUPPORTED_CONFIG_VERSION = 1;

    private MaintenanceSettings settings;
    private MaintenanceStateService stateService;
    private MaintenanceAccessManager accessManager;
    /**
     * No-op default, so onDisable can call run() even when onEnable returned before the
     * placeholder integration started.
     */
    private Runnable placeholderShutdown = () -> {};

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // On failure nothing below runs, so the state service, access manager and command stay
        // null and no listener is registered.
        if (!loadSettings()) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        MaintenanceStateRepository repository = new MaintenanceStateRepository(getDataFolder());
        // The persisted state is read only once, at startup; afterwards the state service holds
        // it.
        MaintenanceState initialState = loadInitialState(repository);
        stateService = new MaintenanceStateService(
                repository,
                initialState,
                System::currentTimeMillis
        );

        MaintenanceMessageRenderer renderer = new MaintenanceMessageRenderer();
        // The lambda reads the field on each call instead of capturing the current object, which
        // is what lets a reload take effect here and in the listener and command.
        accessManager = new MaintenanceAccessManager(this, stateService, () -> settings, renderer);
        getServer().getPluginManager().registerEvents(
                new MaintenanceAccessListener(this, () -> settings, accessManager),
                this
        );
        registerCommands(renderer);

        if (initialState.active()) {
            getLogger().warning("Maintenance mode resumed from persistent state: " + initialState.reason());
            // Enforcement is rechecked when the task runs, because kickDisallowedPlayers returns 0
            // if maintenance was turned off in the meantime.
            if (settings.enabled() && settings.kickOnlineOnEnable()) {
                // Deferred to the first server tick.
                getServer().getScheduler().runTask(this, () -> {
                    int kicked = accessManager.kickDisallowedPlayers();
                    if (kicked > 0) {
                        getLogger().info("Removed " + kicked + " non-bypass player(s) while resuming maintenance.");
                    }
                });
            }
        } else {
            getLogger().info("DratariaMaintenance Free loaded with maintenance mode inactive.");
        }

        // The two keys listed here must match the keys placeholderValues can put into its map.
        placeholderShutdown = OptionalPlaceholderIntegration.start(
                this,
                this::placeholderValues,
                "dratariamaintenance",
                Set.of("active", "bypass")
        );
    }

    /**
     * Used as the command's reload action. Returns false on a bad version or a parse error, and in
     * both cases the field keeps the old settings.
     */
    public boolean reloadMaintenanceConfiguration() {
        reloadConfig();
        return loadSettings();
    }

    private boolean loadSettings() {
        int configVersion = getConfig().getInt("config-version", 0);
        if (configVersion != SUPPORTED_CONFIG_VERSION) {
            getLogger().severe("Unsupported config-version " + configVersion
                    + "; expected " + SUPPORTED_CONFIG_VERSION
                    + ". DratariaMaintenance will not guess at configuration.");
            return false;
        }

        try {
            settings = MaintenanceSettings.load(getConfig());
            return true;
        } catch (RuntimeException exception) {
            getLogger().severe("Invalid DratariaMaintenance configuration: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Any read or parse failure yields an active state attributed to "SYSTEM", so players without
     * bypass stay blocked until an operator turns maintenance off.
     */
    private MaintenanceState loadInitialState(MaintenanceStateRepository repository) {
        try {
            return repository.load();
        } catch (IOException | InvalidConfigurationException
                 | RuntimeException exception) {
            getLogger().severe("Could not safely read maintenance-state.yml. DratariaMaintenance is entering fail-closed maintenance mode: "
                    + exception.getMessage());
            return MaintenanceState.active(
                    "Maintenance state recovery required",
                    null,
                    "SYSTEM",
                    System.currentTimeMillis()
            );
        }
    }

    private void registerCommands(MaintenanceMessageRenderer renderer) {
        PluginCommand maintenance = getCommand("maintenance");
        // Throwing here aborts onEnable after the listener is already registered.
        if (maintenance == null) {
            throw new IllegalStateException("plugin.yml is missing the required /maintenance command.");
        }

        MaintenanceCommand executor = new MaintenanceCommand(
                this,
                stateService,
                accessManager,
                () -> settings,
                renderer,
                this::reloadMaintenanceConfiguration,
                getPluginMeta().getVersion()
        );
        // The same object serves as both executor and tab completer, so both use the same
        // permission checks.
        maintenance.setExecutor(executor);
        maintenance.setTabCompleter(executor);
    }

    public MaintenanceSettings settings() {
        return settings;
    }

    public MaintenanceStateService stateService() {
        return stateService;
    }

    public MaintenanceAccessManager accessManager() {
        return accessManager;
    }

    @Override
    public void onDisable() {
        placeholderShutdown.run();
        // Replaced with a no-op so that a second onDisable does not stop the integration twice.
        placeholderShutdown = () -> {};
    }

    /**
     * "active" is true only when the config enables enforcement and the state is active: config
     * disabled plus state active gives "false". With a null player, only "active" is present and
     * "bypass" is absent from the map.
     */
    private Map<String, String> placeholderValues(Player player) {
        Map<String, String> values = new HashMap<>();
        values.put("active", Boolean.toString(settings.enabled() && stateService.isActive()));
        if (player == null) {
            return values;
        }

        values.put("bypass", Boolean.toString(player.hasPermission(settings.bypassPermission())));
        return values;
    }
}
