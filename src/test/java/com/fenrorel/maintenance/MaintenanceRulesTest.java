/*
 * Checks the plug-in's parts one at a time, without a server: settings validation messages from
 * YAML strings, the state repository's round trip and its refusal of bad files, and the state
 * service leaving its state unchanged when a change fails. It also covers the message renderer's
 * escaping, the placeholder snapshot's lookup order and the duration format. State files are
 * written into a temporary folder that is new for each test.
 */
package com.fenrorel.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenrorel.maintenance.command.MaintenanceDurationFormatter;
import com.fenrorel.maintenance.config.MaintenanceSettings;
import com.fenrorel.maintenance.message.MaintenanceMessageRenderer;
import com.fenrorel.maintenance.placeholder.PlaceholderSnapshot;
import com.fenrorel.maintenance.state.MaintenanceActor;
import com.fenrorel.maintenance.state.MaintenanceState;
import com.fenrorel.maintenance.state.MaintenanceStatePersistenceException;
import com.fenrorel.maintenance.state.MaintenanceStateRepository;
import com.fenrorel.maintenance.state.MaintenanceStateService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, one part at a time. */
class MaintenanceRulesTest {
    /**
     * A fixed UUID keeps saved and loaded states comparable and gives the snapshot a stable
     * per-player key.
     */
    private static final UUID ALEX = UUID.fromString("8667ba71-b85a-4004-af54-457a9734eed7");

    @TempDir
    Path folder;

    /**
     * Parses the YAML, requires load to throw IllegalArgumentException and returns its message so
     * each refusal can be compared exactly.
     */
    private static String settingsError(String yaml) throws InvalidConfigurationException {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(yaml);
        return assertThrows(IllegalArgumentException.class, () -> MaintenanceSettings.load(config)).getMessage();
    }

    @Test
    void settingsRefuseMissingSectionsAndBlankValues() throws Exception {
        // A maintenance section with no messages section is refused by name.
        assertEquals("Missing required 'messages' configuration section.", settingsError("maintenance: {}"));
        // Blank values are reported with their full dotted key.
        assertEquals("messages.kick must not be blank.", settingsError("maintenance: {}\nmessages: {kick: ' '}"));
        assertEquals("maintenance.bypass-permission must not be blank.",
                settingsError("maintenance: {bypass-permission: '  '}\nmessages: {}"));
        assertEquals("maintenance.default-reason must not be blank.",
                settingsError("maintenance: {default-reason: '  '}\nmessages: {}"));
    }

    private MaintenanceStateRepository repositoryWith(String yaml) throws Exception {
        // The file is written before the repository is created, so its load reads exactly this
        // text.
        Files.writeString(folder.resolve("maintenance-state.yml"), yaml);
        return new MaintenanceStateRepository(folder.toFile());
    }

    @Test
    void repositoryLoadsWhatItSavedAndRefusesInvalidStates() throws Exception {
        MaintenanceStateRepository repository = new MaintenanceStateRepository(folder.toFile());
        MaintenanceState saved = MaintenanceState.active("Map reset", ALEX, "Alex", 1_700_000_000_000L);
        repository.save(saved);
        // A saved state reads back equal to the original, including the UUID, the name and the
        // epoch millis.
        assertEquals(saved, repository.load());

        String active = "active: true\nreason: Map reset\nenabled-by-name: Alex\nenabled-at-epoch-millis: 5\n";
        // Each refused file differs from a valid one in one way: an unknown state-version, an
        // enabled-by-uuid that is not a UUID, or a blank reason.
        assertThrows(InvalidConfigurationException.class, () -> repositoryWith("state-version: 2\n" + active).load());
        assertThrows(InvalidConfigurationException.class,
                () -> repositoryWith("state-version: 1\nenabled-by-uuid: nobody\n" + active).load());
        assertThrows(InvalidConfigurationException.class,
                () -> repositoryWith("state-version: 1\n" + active.replace("Map reset", "' '")).load());
    }

    @Test
    void serviceChangesNothingWhenTheReasonIsBlankOrTheSaveFails() throws Exception {
        MaintenanceStateService service = new MaintenanceStateService(
                new MaintenanceStateRepository(folder.toFile()), MaintenanceState.inactive(), () -> 5L);
        // A blank reason is refused before anything is saved, so no file appears.
        assertThrows(IllegalArgumentException.class, () -> service.enable("  ", MaintenanceActor.console()));
        assertFalse(Files.exists(folder.resolve("maintenance-state.yml")));

        // A null actor is recorded as CONSOLE.
        service.enable("Map reset", null);
        Files.createDirectory(folder.resolve("maintenance-state.yml.tmp"));
        // The failed save throws and keeps the earlier reason and actor in memory.
        assertThrows(MaintenanceStatePersistenceException.class, () -> service.updateReason("Server move"));
        assertEquals("Map reset", service.current().reason());
        assertEquals("CONSOLE", service.current().enabledByName());
    }

    @Test
    void rendererEscapesSubstitutedValuesButKeepsTemplateTags() {
        // The reason holds MiniMessage tags, a lone ">" and a backslash, all of which must come
        // out literally.
        MaintenanceState state = MaintenanceState.active("<red>a</red> > b \\", null, "Alex", 5L);
        Component message = new MaintenanceMessageRenderer()
                .render("<gray>%reason% (%enabled_by%, %count%)</gray>", state, Map.of("count", "<3"));

        // Only <gray> from the template is parsed; the substituted reason, name and extra %count%
        // value appear as plain text.
        assertEquals(Component.text("<red>a</red> > b \\ (Alex, <3)", NamedTextColor.GRAY), message);
    }

    @Test
    void snapshotPrefersPlayerValuesAndAnswersOnlyKnownKeys() {
        UUID other = UUID.randomUUID();
        PlaceholderSnapshot snapshot = new PlaceholderSnapshot(Set.of("active", "bypass"));
        // The global map knows only "active", while the player map overrides "active" and adds
        // "bypass".
        snapshot.replace(Map.of("active", "false"), Map.of(ALEX, Map.of("active", "true", "bypass", "true")));

        // Keys outside the known set give null, so the placeholder is left unresolved.
        assertNull(snapshot.lookup(ALEX, "unknown"));
        // Keys match case-insensitively, and the player's value wins over the global one.
        assertEquals("true", snapshot.lookup(ALEX, "ACTIVE"));
        assertEquals("false", snapshot.lookup(other, "active"));
        // A known key with no value for this player and no global value gives "" rather than null.
        assertEquals("", snapshot.lookup(other, "bypass"));
    }

    @Test
    void durationLeavesOutLeadingZeroUnits() {
        assertEquals("0s", MaintenanceDurationFormatter.format(Duration.ZERO));
        // 3903 seconds is 3600 + 300 + 3, which gives "1h 5m 3s".
        assertEquals("1h 5m 3s", MaintenanceDurationFormatter.format(Duration.ofSeconds(3903)));
        // Once days are shown, zero hours and minutes are kept.
        assertEquals("2d 0h 0m 7s", MaintenanceDurationFormatter.format(Duration.ofDays(2).plusSeconds(7)));
    }
}
