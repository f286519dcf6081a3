/*
 * Runs the whole plug-in inside an in-memory server that each test builds over a fresh temporary
 * folder. The plug-in is loaded from target/classes and driven through console and player
 * commands, logins, scheduler ticks and placeholder resolution. Each test then checks the messages
 * senders received, the files under plugins/DratariaMaintenance and the records caught from the
 * DratariaMaintenance logger. Every test must assign server before stopServer runs, because the
 * after-each hook stops it unconditionally. Config variants are written before start, or before a
 * reload, by copying the built config.yml with one substring replaced.
 */
package com.fenrorel.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of the plug-in, enabled by the stand-in server from target/classes the way the host
 * loads the jar, and driven through its command, the login events, the scheduler and the
 * PlaceholderAPI stand-in.
 */
class MaintenanceJobsTest {
    /**
     * The default bypass permission in config.yml; players joined with it stay online and may log
     * in while maintenance is enforced.
     */
    private static final String BYPASS = "dratariamaintenance.bypass";
    /**
     * Resolution leaves a placeholder as written when no registered expansion answers it, so
     * getting this exact string back means the expansion is not registered.
     */
    private static final String PLACEHOLDERS = "%dratariamaintenance_active%/%dratariamaintenance_bypass%";

    /**
     * JUnit supplies a new folder per test; the field is not final because the
     * refused-configuration test points it at a subfolder for a second server.
     */
    @TempDir
    Path folder;
    private Server server;
    /**
     * Collects every record the handler receives during one test; it is emptied only by the test
     * instance being new.
     */
    private final List<LogRecord> log = new ArrayList<>();
    private final Handler capture = new Handler() {
        @Override public void publish(LogRecord record) { log.add(record); }
        @Override public void flush() { }
        @Override public void close() { }
    };

    @BeforeEach
    void captureLog() {
        // Records reach this handler only when logged to this logger or one of its children, so
        // the plug-in's messages are caught only if it logs under that name.
        Logger.getLogger("DratariaMaintenance").addHandler(capture);
    }

    @AfterEach
    void stopServer() {
        // Disables plug-ins in reverse order of enabling, so the plug-in goes down before
        // PlaceholderAPI, which the Server constructor enabled first.
        server.stop();
        Logger.getLogger("DratariaMaintenance").removeHandler(capture);
    }

    /**
     * The constructor enables PlaceholderAPI before load enables the plug-in, so the expansion can
     * register during the plug-in's enable.
     */
    private JavaPlugin start() throws Exception {
        server = new Server(folder.toFile());
        return server.load(Path.of("target/classes"));
    }

    private Path data(String file) {
        // Matches Server.dataFolder: plugins/<name from plugin.yml> under the working folder.
        return folder.resolve("plugins/DratariaMaintenance").resolve(file);
    }

    /** Writes the default config.yml with one piece of text replaced. */
    private void config(String from, String to) throws Exception {
        String defaults = Files.readString(Path.of("target/classes/config.yml"));
        // Fails when the snippet is absent, so a renamed key cannot silently produce an unchanged
        // config.
        assertTrue(defaults.contains(from), from);
        // The plug-in folder does not exist before the first start, so it is created before
        // writing.
        Files.createDirectories(data(""));
        Files.writeString(data("config.yml"), defaults.replace(from, to));
    }

    /** The messages the console gets for a command line. */
    private List<String> console(String line) {
        // The console keeps every message it was ever sent; slicing from the size taken before
        // dispatch isolates this command's output.
        int before = server.console.received.size();
        server.dispatch(server.console, line);
        // Copied because subList is a view that later messages would change.
        return List.copyOf(server.console.received.subList(before, server.console.received.size()));
    }

    private String logged(Level level) {
        // The messages of one level are joined by List.toString, so contains matches a substring
        // in any of them, for example "[..., Unsupported config-version 2 ...]".
        return log.stream().filter(record -> record.getLevel() == level)
                .map(LogRecord::getMessage).toList().toString();
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            // Each tick runs the scheduler tasks that are due, which lets delayed kicks and
            // placeholder refreshes happen under test control.
            server.getScheduler().tick();
        }
    }

    @Test
    void startWritesTheDefaultConfigAndRegistersTheCommand() throws Exception {
        JavaPlugin plugin = start();

        assertTrue(plugin.isEnabled());
        assertEquals(Files.readString(Path.of("target/classes/config.yml")), Files.readString(data("config.yml")));
        assertTrue(console("maintenance status").contains("Status: INACTIVE"));
        assertTrue(logged(Level.INFO).contains("loaded with maintenance mode inactive"));
    }

    @Test
    void refusedConfigurationDisablesThePlugin() throws Exception {
        // A version other than 1 is refused while loading, so enabling fails and the plug-in stays
        // disabled.
        config("config-version: 1", "config-version: 2");
        JavaPlugin plugin = start();
        assertFalse(plugin.isEnabled());
        assertTrue(logged(Level.SEVERE).contains("Unsupported config-version 2"));

        // The first server is stopped and the folder moved to a fresh subfolder, so the second
        // start sees only the blank-permission config.
        server.stop();
        folder = Files.createDirectory(folder.resolve("second"));
        config("  bypass-permission: dratariamaintenance.bypass", "  bypass-permission: '  '");
        plugin = start();
        assertFalse(plugin.isEnabled());
        assertTrue(logged(Level.SEVERE).contains("maintenance.bypass-permission must not be blank."));
        // The command stays registered with the disabled plug-in, so PluginCommand answers with
        // its "is disabled" text instead of running anything.
        assertTrue(console("maintenance on").get(0).contains("is disabled"));
        JavaPlugin refused = plugin;
        // A refused plug-in must leave no event listener behind.
        assertTrue(HandlerList.HANDLERS.stream().noneMatch(handler -> handler.plugin() == refused));
    }

    @Test
    void onSavesTheStateAndKicksPlayersWithoutBypass() throws Exception {
        start();
        // The players join before maintenance starts, so it is the on command, not the login
        // check, that removes the one without bypass.
        Player alice = server.join("Alice");
        Player bob = server.join("Bob", BYPASS);

        // Arguments after "on" become the reason, and with kicking on enable turned on, one player
        // is removed.
        assertEquals(List.of("Maintenance mode enabled. Map reset", "Removed 1 non-bypass player(s)."),
                console("maintenance on Map reset"));
        assertFalse(alice.isOnline());
        assertTrue(bob.isOnline());
        String state = Files.readString(data("maintenance-state.yml"));
        assertTrue(state.contains("active: true") && state.contains("reason: Map reset"), state);

        // A second on neither replaces the reason nor saves again, as the next status line shows.
        assertEquals(List.of("Maintenance mode is already active."), console("maintenance on Other"));
        assertTrue(console("maintenance status").contains("Reason: Map reset"));
    }

    @Test
    void offSavesTheInactiveState() throws Exception {
        start();
        console("maintenance on");

        assertEquals(List.of("Maintenance mode disabled."), console("maintenance off"));
        assertFalse(Files.readString(data("maintenance-state.yml")).contains("active: true"));
        assertEquals(List.of("Maintenance mode is not active."), console("maintenance off"));
    }

    @Test
    void statusShowsWhoEnabledMaintenanceAndWhy() throws Exception {
        start();
        // A player holding only the toggle permission enables maintenance, so status shows the
        // player's name as the actor.
        Player bob = server.join("Bob", "dratariamaintenance.toggle");
        server.dispatch(bob, "maintenance on Map <reset>");

        // The reason is shown with its angle brackets intact, and "0s" is expected because status
        // runs within a second of enabling.
        assertEquals(List.of(
                "Drataria Maintenance Free v1.0.0",
                "Access enforcement: enabled",
                "Status: ACTIVE",
                "Reason: Map <reset>",
                "Enabled by: Bob",
                "Active for: 0s",
                "Bypass permission: dratariamaintenance.bypass"), console("maintenance"));
    }

    @Test
    void reasonChangesOnlyAGivenReasonWhileActive() throws Exception {
        start();
        // Changing the reason is refused while maintenance is inactive.
        assertEquals(List.of("Maintenance mode is not active."), console("maintenance reason New"));
        console("maintenance on");

        assertEquals(List.of("Usage: /maintenance reason <reason>"), console("maintenance reason"));
        // Splitting with limit -1 keeps empty strings, so this reaches the plug-in as ["reason",
        // "", "", ""] rather than ["reason"], and is treated as blank instead of missing.
        assertEquals(List.of("Maintenance reason must not be blank."), console("maintenance reason   "));
        assertEquals(List.of("Maintenance reason updated. Server move"), console("maintenance reason Server move"));
        assertTrue(Files.readString(data("maintenance-state.yml")).contains("reason: Server move"));
    }

    @Test
    void kickRemovesPlayersWithoutBypass() throws Exception {
        // Kicking on enable is turned off so that on leaves players online and kick can be checked
        // by itself.
        config("kick-online-on-enable: true", "kick-online-on-enable: false");
        start();
        Player alice = server.join("Alice");
        assertEquals(List.of("Maintenance mode is not active."), console("maintenance kick"));

        // With no reason given, the configured default reason is used.
        assertEquals(List.of("Maintenance mode enabled. Scheduled maintenance"), console("maintenance on"));
        assertTrue(alice.isOnline());
        assertEquals(List.of("Removed 1 non-bypass player(s)."), console("maintenance kick"));
        assertFalse(alice.isOnline());
    }

    @Test
    void reloadTakesNewMessagesAndKeepsTheOldSettingsWhenRefused() throws Exception {
        start();
        // Written after start, so the new message text can only arrive through reload.
        config("configuration reloaded.", "settings read anew.");
        assertEquals(List.of("ExamplelandMaintenance settings read anew."), console("maintenance reload"));

        // Broken YAML makes the reload fail validation; the following on still works with the
        // default reason, showing that the earlier settings remain in force.
        Files.writeString(data("config.yml"), "config-version: [");
        assertEquals(List.of("Reload failed validation. The previous runtime settings remain active."),
                console("maintenance reload"));
        assertEquals(List.of("Maintenance mode enabled. Scheduled maintenance"), console("maintenance on"));
    }

    @Test
    void helpAndPermissionsFollowWhatTheSenderMayUse() throws Exception {
        start();
        // This player holds status and kick but not toggle.
        Player eve = server.join("Eve", "dratariamaintenance.status", "dratariamaintenance.kick");

        server.dispatch(eve, "maintenance help");
        server.dispatch(eve, "maintenance on");
        // Help lists only the two permitted actions, and on is denied, all in the order received.
        assertEquals(List.of("Drataria Maintenance", "/maintenance status", "/maintenance kick",
                "You do not have permission to use that maintenance action."), eve.received);
    }

    @Test
    void tabCompletionOffersPermittedSubcommandsForTheFirstArgument() throws Exception {
        start();
        Player toggler = server.join("Tom", "dratariamaintenance.toggle");

        // The console holds every permission; the prefix "R" matches case-insensitively, giving
        // reason and reload in that order.
        assertEquals(List.of("reason", "reload"), server.tabComplete(server.console, "maintenance R"));
        // A sender with only the toggle permission is offered just on and off.
        assertEquals(List.of("on", "off"), server.tabComplete(toggler, "maintenance "));
        // Nothing is offered after the first argument.
        assertEquals(List.of(), server.tabComplete(server.console, "maintenance on "));
    }

    @Test
    void loginIsRefusedWithoutBypassWhileEnforced() throws Exception {
        start();
        console("maintenance on");
        Player alice = server.join("Alice");
        Player bob = server.join("Bob", BYPASS);

        assertFalse(alice.isOnline());
        // Server.join records the refusal's kick message, so the refused player's list holds that
        // text: a title line, a newline, then the reason.
        assertEquals(List.of("Exampleland Maintenance\nScheduled maintenance"), alice.received);
        // A bypass player is let in and told maintenance is active.
        assertEquals(List.of("Maintenance mode is active. Scheduled maintenance"), bob.received);

        // This player is marked online and sent only the join event, skipping the login check, so
        // removal has to come from the join listener.
        Player carol = new Player("Carol", Set.of());
        carol.setOnline(true);
        server.getPluginManager().callEvent(new PlayerJoinEvent(carol));
        assertTrue(carol.isOnline());
        // The kick runs one tick after the join, not during the event.
        ticks(1);
        assertFalse(carol.isOnline());
    }

    @Test
    void accessFollowsTheReloadedBypassPermissionAndEnforcementSwitch() throws Exception {
        start();
        Player bob = server.join("Bob", BYPASS);
        Player sam = server.join("Sam", "staff.bypass");
        // The bypass permission is changed through reload, so the holder of the old one is kicked
        // and the holder of the new one stays.
        config("bypass-permission: dratariamaintenance.bypass", "bypass-permission: staff.bypass");
        console("maintenance reload");
        console("maintenance on");
        assertFalse(bob.isOnline());
        assertTrue(sam.isOnline());

        // The leading newline and two-space indent select the enforcement switch and not the
        // four-space "enabled" key under placeholders.
        config("\n  enabled: true", "\n  enabled: false");
        console("maintenance reload");
        Player alice = server.join("Alice");
        assertTrue(alice.isOnline());
        // With enforcement off, logins pass and kick removes nobody, even while maintenance is
        // active.
        assertEquals(List.of("Removed 0 non-bypass player(s)."), console("maintenance kick"));
        assertTrue(alice.isOnline());
    }

    @Test
    void restartResumesTheSavedStateAndFailsClosedOnAnUnreadableOne() throws Exception {
        start();
        console("maintenance on Map reset");
        server.stop();

        // A new server over the same folder simulates a restart; the player joins before the
        // plug-in loads, so no login check applies.
        server = new Server(folder.toFile());
        Player alice = server.join("Alice");
        server.load(Path.of("target/classes"));
        assertTrue(logged(Level.WARNING).contains("resumed from persistent state: Map reset"));
        assertTrue(alice.isOnline());
        // After loading the saved active state, the plug-in removes already-online players without
        // bypass on the next tick.
        ticks(1);
        assertFalse(alice.isOnline());
        server.stop();

        // An active state with a blank reason is unreadable; the plug-in then starts active with a
        // recovery reason and SYSTEM as the actor instead of inactive.
        Files.writeString(data("maintenance-state.yml"), "state-version: 1\nactive: true\nreason: ''\n");
        start();
        List<String> status = console("maintenance status");
        assertTrue(status.contains("Reason: Maintenance state recovery required"), status.toString());
        assertTrue(status.contains("Enabled by: SYSTEM"), status.toString());
    }

    @Test
    void aFailedSaveChangesNothing() throws Exception {
        start();
        // A directory placed at maintenance-state.yml.tmp makes saving fail, as the assertions
        // below show.
        Files.createDirectory(data("maintenance-state.yml.tmp"));

        assertEquals(List.of("Maintenance state could not be saved. Check the server log."), console("maintenance on"));
        // The failed save leaves the state inactive in memory too.
        assertTrue(console("maintenance status").contains("Status: INACTIVE"));
        assertTrue(logged(Level.SEVERE).contains("Maintenance state mutation failed"));
    }

    @Test
    void placeholdersResolveFromARefreshedSnapshotWhilePlaceholderApiIsEnabled() throws Exception {
        // The server is built by hand so that PlaceholderAPI can be disabled before the plug-in
        // loads.
        server = new Server(folder.toFile());
        server.getPluginManager().disablePlugin(server.placeholderApi);
        server.load(Path.of("target/classes"));
        Player bob = server.join("Bob", BYPASS);
        assertEquals(PLACEHOLDERS, server.placeholderApi.setPlaceholders(bob, PLACEHOLDERS));

        // Enabling PlaceholderAPI afterwards registers the expansion, which answers from its
        // current snapshot.
        server.getPluginManager().enablePlugin(server.placeholderApi);
        assertEquals("false/true", server.placeholderApi.setPlaceholders(bob, PLACEHOLDERS));
        ticks(1);
        console("maintenance on");
        // The snapshot does not change on enabling maintenance: ticks 1 to 100 after
        // PlaceholderAPI came up still show the old values, and tick 101 refreshes them.
        ticks(99);
        assertEquals("false/true", server.placeholderApi.setPlaceholders(bob, PLACEHOLDERS));
        ticks(1);
        assertEquals("true/true", server.placeholderApi.setPlaceholders(bob, PLACEHOLDERS));
        // Without a player, the global value answers and the player-only bypass value is empty.
        assertEquals("true/", server.placeholderApi.setPlaceholders(null, PLACEHOLDERS));

        // The placeholders switch is turned off and reloaded, so neither disabling nor re-enabling
        // PlaceholderAPI registers the expansion again.
        config("    enabled: true", "    enabled: false");
        console("maintenance reload");
        server.getPluginManager().disablePlugin(server.placeholderApi);
        assertEquals(PLACEHOLDERS, server.placeholderApi.setPlaceholders(bob, PLACEHOLDERS));
        server.getPluginManager().enablePlugin(server.placeholderApi);
        assertEquals(PLACEHOLDERS, server.placeholderApi.setPlaceholders(bob, PLACEHOLDERS));
    }

    @Test
    void stopUnregistersTheExpansionAndItsListener() throws Exception {
        JavaPlugin plugin = start();
        assertTrue(PlaceholderExpansion.REGISTERED.containsKey("dratariamaintenance"));

        // Disabling the plug-in unregisters its expansion, and its PlaceholderAPI listener no
        // longer re-registers it when PlaceholderAPI is enabled again.
        server.getPluginManager().disablePlugin(plugin);
        assertFalse(PlaceholderExpansion.REGISTERED.containsKey("dratariamaintenance"));
        server.getPluginManager().disablePlugin(server.placeholderApi);
        server.getPluginManager().enablePlugin(server.placeholderApi);
        assertFalse(PlaceholderExpansion.REGISTERED.containsKey("dratariamaintenance"));
    }
}
