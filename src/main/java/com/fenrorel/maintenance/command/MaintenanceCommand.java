/*
 * Implements the /maintenance subcommands and their tab completion. onCommand lowercases the first
 * argument, which defaults to "status", and dispatches to one handler. Each handler checks its own
 * permission first; a sender without it gets a fixed refusal, and the handler still returns true.
 * State changes go through the state service. Its ChangeResult picks between the "already
 * active"/"not active" template and the success template. Persistence exceptions are logged and
 * reported through the stateError template. Fixed status and help lines are MiniMessage strings,
 * and any outside text in them is escaped first.
 */
package com.fenrorel.maintenance.command;

import com.fenrorel.maintenance.access.MaintenanceAccessManager;
import com.fenrorel.maintenance.config.MaintenanceSettings;
import com.fenrorel.maintenance.message.MaintenanceMessageRenderer;
import com.fenrorel.maintenance.state.MaintenanceActor;
import com.fenrorel.maintenance.state.MaintenanceState;
import com.fenrorel.maintenance.state.MaintenanceStatePersistenceException;
import com.fenrorel.maintenance.state.MaintenanceStateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class MaintenanceCommand implements CommandExecutor, TabCompleter {
    /**
     * These nodes gate the handlers, the help listing and the tab completions alike.
     */
    public static final String TOGGLE_PERMISSION = "dratariamaintenance.toggle";
    public static final String STATUS_PERMISSION = "dratariamaintenance.status";
    public static final String REASON_PERMISSION = "dratariamaintenance.reason";
    public static final String KICK_PERMISSION = "dratariamaintenance.kick";
    public static final String RELOAD_PERMISSION = "dratariamaintenance.reload";

    private final Plugin plugin;
    private final MaintenanceStateService stateService;
    private final MaintenanceAccessManager accessManager;
    private final Supplier<MaintenanceSettings> settingsSupplier;
    private final MaintenanceMessageRenderer renderer;
    /**
     * Returns true only when the new configuration was accepted.
     */
    private final BooleanSupplier reloadAction;
    private final String version;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public MaintenanceCommand(
            Plugin plugin,
            MaintenanceStateService stateService,
            MaintenanceAccessManager accessManager,
            Supplier<MaintenanceSettings> settingsSupplier,
            MaintenanceMessageRenderer renderer,
            BooleanSupplier reloadAction,
            String version
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.stateService = Objects.requireNonNull(stateService, "stateService");
        this.accessManager = Objects.requireNonNull(accessManager, "accessManager");
        this.settingsSupplier = Objects.requireNonNull(settingsSupplier, "settingsSupplier");
        this.renderer = Objects.requireNonNull(renderer, "renderer");
        this.reloadAction = Objects.requireNonNull(reloadAction, "reloadAction");
        this.version = Objects.requireNonNull(version, "version");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the result is status. Matching is case-insensitive, so "ON" runs
        // enable. Unknown words show help and return true, which keeps Bukkit from printing the
        // plugin.yml usage text.
        String subcommand = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        return switch (subcommand) {
            case "on" -> enable(sender, args);
            case "off" -> disable(sender);
            case "status" -> status(sender);
            case "reason" -> updateReason(sender, args);
            case "kick" -> kick(sender);
            case "reload" -> reload(sender);
            default -> {
                sendHelp(sender);
                yield true;
            }
        };
    }

    private boolean enable(CommandSender sender, String[] args) {
        if (!requirePermission(sender, TOGGLE_PERMISSION)) {
            return true;
        }

        MaintenanceSettings settings = requireSettings();
        // Example: args ["on", "server", "update"] give "server update"; whitespace-only words
        // trim to blank and fall back to the default reason.
        String reason = args.length > 1
                ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim()
                : settings.defaultReason();
        if (reason.isBlank()) {
            reason = settings.defaultReason();
        }

        try {
            // The actor records who turned maintenance on and is later shown as enabledByName.
            MaintenanceStateService.ChangeResult result = stateService.enable(reason, actor(sender));
            if (result == MaintenanceStateService.ChangeResult.ALREADY_ACTIVE) {
                // Rendered against the existing state, so the sender sees the reason that is
                // already in effect.
                sender.sendMessage(renderer.render(
                        settings.messages().alreadyActive(),
                        stateService.current()
                ));
                return true;
            }

            // Read after enable so the templates and the log line show the new reason and actor.
            MaintenanceState state = stateService.current();
            sender.sendMessage(renderer.render(settings.messages().enabled(), state));

            if (settings.kickOnlineOnEnable()) {
                // Returns 0 when the config disables enforcement, in which case no kickComplete
                // message is sent.
                int kicked = accessManager.kickDisallowedPlayers();
                if (kicked > 0) {
                    sender.sendMessage(renderer.render(
                            settings.messages().kickComplete(),
                            state,
                            Map.of("count", Integer.toString(kicked))
                    ));
                }
            }
            plugin.getLogger().info("Maintenance mode enabled by " + state.enabledByName() + ": " + state.reason());
        } catch (MaintenanceStatePersistenceException exception) {
            stateFailure(sender, exception);
        }
        return true;
    }

    private boolean disable(CommandSender sender) {
        if (!requirePermission(sender, TOGGLE_PERMISSION)) {
            return true;
        }

        MaintenanceSettings settings = requireSettings();
        try {
            // Captured before disabling so the notActive template can render against the state as
            // it was.
            MaintenanceState before = stateService.current();
            MaintenanceStateService.ChangeResult result = stateService.disable();
            if (result == MaintenanceStateService.ChangeResult.NOT_ACTIVE) {
                sender.sendMessage(renderer.render(settings.messages().notActive(), before));
                return true;
            }

            // Rendered against an inactive state because the previous state has just been cleared.
            sender.sendMessage(renderer.render(settings.messages().disabled(), MaintenanceState.inactive()));
            plugin.getLogger().info("Maintenance mode disabled by " + sender.getName() + ".");
        } catch (MaintenanceStatePersistenceException exception) {
            stateFailure(sender, exception);
        }
        return true;
    }

    private boolean status(CommandSender sender) {
        if (!requirePermission(sender, STATUS_PERMISSION)) {
            return true;
        }

        MaintenanceSettings settings = requireSettings();
        MaintenanceState state = stateService.current();
        send(sender, "<gold><bold>Drataria Maintenance</bold></gold> <gray>Free v"
                + escape(version) + "</gray>");
        // Config enforcement and state are reported separately: the status can show ACTIVE while
        // enforcement is disabled by config.
        send(sender, "<gray>Access enforcement:</gray> "
                + (settings.enabled() ? "<green>enabled</green>" : "<yellow>disabled by config</yellow>"));
        if (!state.active()) {
            send(sender, "<gray>Status:</gray> <green>INACTIVE</green>");
            send(sender, "<gray>Bypass permission:</gray> <white>"
                    + escape(settings.bypassPermission()) + "</white>");
            return true;
        }

        send(sender, "<gray>Status:</gray> <red>ACTIVE</red>");
        send(sender, "<gray>Reason:</gray> <white>" + escape(state.reason()) + "</white>");
        send(sender, "<gray>Enabled by:</gray> <white>" + escape(state.enabledByName()) + "</white>");
        // The duration is measured from the current wall-clock time.
        send(sender, "<gray>Active for:</gray> <white>"
                + MaintenanceDurationFormatter.format(state.durationAt(System.currentTimeMillis()))
                + "</white>");
        send(sender, "<gray>Bypass permission:</gray> <white>"
                + escape(settings.bypassPermission()) + "</white>");
        return true;
    }

    private boolean updateReason(CommandSender sender, String[] args) {
        if (!requirePermission(sender, REASON_PERMISSION)) {
            return true;
        }

        MaintenanceSettings settings = requireSettings();
        // Only "reason" was given; trailing empty arguments pass this check and are caught by the
        // blank test below.
        if (args.length < 2) {
            send(sender, "<yellow>Usage: /maintenance reason <reason></yellow>");
            return true;
        }
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
        if (reason.isBlank()) {
            send(sender, "<yellow>Maintenance reason must not be blank.</yellow>");
            return true;
        }

        try {
            MaintenanceState before = stateService.current();
            // NOT_ACTIVE means maintenance is off; in that case the reason is not stored.
            MaintenanceStateService.ChangeResult result = stateService.updateReason(reason);
            if (result == MaintenanceStateService.ChangeResult.NOT_ACTIVE) {
                sender.sendMessage(renderer.render(settings.messages().notActive(), before));
                return true;
            }
            sender.sendMessage(renderer.render(
                    settings.messages().reasonUpdated(),
                    stateService.current()
            ));
        } catch (MaintenanceStatePersistenceException exception) {
            stateFailure(sender, exception);
        }
        return true;
    }

    private boolean kick(CommandSender sender) {
        if (!requirePermission(sender, KICK_PERMISSION)) {
            return true;
        }

        MaintenanceSettings settings = requireSettings();
        MaintenanceState state = stateService.current();
        // Only the persisted state is checked here. If the config disables enforcement,
        // kickDisallowedPlayers returns 0 and the sender sees a count of 0.
        if (!state.active()) {
            sender.sendMessage(renderer.render(settings.messages().notActive(), state));
            return true;
        }

        int kicked = accessManager.kickDisallowedPlayers();
        sender.sendMessage(renderer.render(
                settings.messages().kickComplete(),
                state,
                Map.of("count", Integer.toString(kicked))
        ));
        return true;
    }

    private boolean reload(CommandSender sender) {
        if (!requirePermission(sender, RELOAD_PERMISSION)) {
            return true;
        }

        // Captured before reloading so the failure message uses the settings still in effect,
        // which a failed reload does not replace.
        MaintenanceSettings before = requireSettings();
        boolean success = reloadAction.getAsBoolean();
        if (success) {
            // After a successful reload the supplier returns the new settings, so the success
            // template comes from the new file.
            MaintenanceSettings after = requireSettings();
            sender.sendMessage(renderer.render(
                    after.messages().reloadSuccess(),
                    stateService.current()
            ));
        } else {
            sender.sendMessage(renderer.render(
                    before.messages().reloadFailure(),
                    stateService.current()
            ));
        }
        return true;
    }

    private void stateFailure(CommandSender sender, MaintenanceStatePersistenceException exception) {
        plugin.getLogger().severe("Maintenance state mutation failed: " + exception.getMessage());
        // Uses requireSettings, so with settings missing this throws instead of replying.
        sender.sendMessage(renderer.render(
                requireSettings().messages().stateError(),
                stateService.current()
        ));
    }

    private MaintenanceActor actor(CommandSender sender) {
        // Players are recorded by UUID and name; any non-player sender maps to the console actor.
        if (sender instanceof Player player) {
            return new MaintenanceActor(player.getUniqueId(), player.getName());
        }
        return MaintenanceActor.console();
    }

    private boolean requirePermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        // A fixed message rather than a config template, so it works even before settings are
        // read.
        send(sender, "<red>You do not have permission to use that maintenance action.</red>");
        return false;
    }

    private MaintenanceSettings requireSettings() {
        MaintenanceSettings settings = settingsSupplier.get();
        if (settings == null) {
            throw new IllegalStateException("DratariaMaintenance settings are unavailable.");
        }
        return settings;
    }

    /**
     * Lists only subcommands the sender may use, the same filtering as onTabComplete.
     */
    private void sendHelp(CommandSender sender) {
        send(sender, "<gold><bold>Drataria Maintenance</bold></gold>");
        if (sender.hasPermission(STATUS_PERMISSION)) {
            send(sender, "<gray>/maintenance status</gray>");
        }
        if (sender.hasPermission(TOGGLE_PERMISSION)) {
            send(sender, "<gray>/maintenance on [reason]</gray>");
            send(sender, "<gray>/maintenance off</gray>");
        }
        if (sender.hasPermission(REASON_PERMISSION)) {
            send(sender, "<gray>/maintenance reason <reason></gray>");
        }
        if (sender.hasPermission(KICK_PERMISSION)) {
            send(sender, "<gray>/maintenance kick</gray>");
        }
        if (sender.hasPermission(RELOAD_PERMISSION)) {
            send(sender, "<gray>/maintenance reload</gray>");
        }
    }

    private void send(CommandSender sender, String message) {
        // The argument is parsed as MiniMessage markup, so any outside text must pass through
        // escape first.
        sender.sendMessage(miniMessage.deserialize(message));
    }

    /**
     * Backslashes are doubled first so the escapes added for < are not doubled again. For
     * example "a<b" becomes "a\<b"; null becomes an empty string. ">" closes no tag once every
     * "<" is escaped, and MiniMessage would show a backslash before it, so it stays as it is.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("<", "\\<");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the subcommand word is completed; later arguments, such as reason text, get an
        // empty list.
        if (args.length == 1) {
            List<String> available = new ArrayList<>();
            if (sender.hasPermission(STATUS_PERMISSION)) {
                available.add("status");
            }
            if (sender.hasPermission(TOGGLE_PERMISSION)) {
                available.add("on");
                available.add("off");
            }
            if (sender.hasPermission(REASON_PERMISSION)) {
                available.add("reason");
            }
            if (sender.hasPermission(KICK_PERMISSION)) {
                available.add("kick");
            }
            if (sender.hasPermission(RELOAD_PERMISSION)) {
                available.add("reload");
            }
            return match(args[0], available);
        }
        return List.of();
    }

    private static List<String> match(String prefix, List<String> values) {
        // Case-insensitive prefix match: "R" gives "reason" and "reload" if permitted, and an
        // empty prefix gives every permitted subcommand.
        String normalized = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(normalized))
                .toList();
    }
}
