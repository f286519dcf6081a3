/*
 * Reads and writes a single MaintenanceState as YAML in maintenance-state.yml under the given data
 * folder. load treats a missing file as inactive and checks the version key. It rebuilds an active
 * state through the record's validation, turning any bad field into InvalidConfigurationException.
 * save writes the fields to a sibling temporary file and then moves it over the target, atomically
 * where the filesystem allows, so a failed write leaves the previous file in place.
 */
package com.fenrorel.maintenance.state;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * YAML persistence with a temporary-file write followed by an atomic rename when
 * the filesystem supports it.
 */
public final class MaintenanceStateRepository {

    /**
     * load refuses files whose state-version differs, including files that lack the key, which
     * reads as 0.
     */
    private static final int STATE_VERSION = 1;

    private final File stateFile;

    public MaintenanceStateRepository(File dataFolder) {
        this.stateFile = new File(dataFolder, "maintenance-state.yml");
    }

    public MaintenanceState load() throws IOException, InvalidConfigurationException {
        if (!stateFile.exists()) {
            return MaintenanceState.inactive();
        }

        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(stateFile);

        int version = yaml.getInt("state-version", 0);
        if (version != STATE_VERSION) {
            throw new InvalidConfigurationException("Unsupported maintenance state-version "
                    + version + "; expected " + STATE_VERSION + ".");
        }

        boolean active = yaml.getBoolean("active", false);
        // An inactive file's other keys are ignored, matching save, which omits them for inactive
        // states.
        if (!active) {
            return MaintenanceState.inactive();
        }

        String reason = yaml.getString("reason", "");
        String enabledByName = yaml.getString("enabled-by-name", "");
        long enabledAt = yaml.getLong("enabled-at-epoch-millis", 0L);
        UUID enabledBy = null;

        // An absent or blank UUID leaves enabledBy null, as for console activation.
        String rawUuid = yaml.getString("enabled-by-uuid");
        if (rawUuid != null && !rawUuid.isBlank()) {
            try {
                enabledBy = UUID.fromString(rawUuid);
            } catch (IllegalArgumentException exception) {
                throw new InvalidConfigurationException("Invalid enabled-by-uuid in maintenance state.", exception);
            }
        }

        // A missing reason, name or timestamp defaults to empty or zero above, so the record
        // constructor rejects it here.
        try {
            return MaintenanceState.active(reason, enabledBy, enabledByName, enabledAt);
        } catch (IllegalArgumentException exception) {
            throw new InvalidConfigurationException("Invalid active maintenance state: " + exception.getMessage(), exception);
        }
    }

    public void save(MaintenanceState state) throws IOException {
        // Creates the data folder on first save, whereas load needs no folder because a missing
        // file means inactive.
        if (!stateFile.getParentFile().exists() && !stateFile.getParentFile().mkdirs()) {
            throw new IOException("Could not create DratariaMaintenance data directory.");
        }

        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("state-version", STATE_VERSION);
        yaml.set("active", state.active());
        if (state.active()) {
            yaml.set("reason", state.reason());
            yaml.set("enabled-by-uuid", state.enabledBy() == null ? null : state.enabledBy().toString());
            yaml.set("enabled-by-name", state.enabledByName());
            yaml.set("enabled-at-epoch-millis", state.enabledAtEpochMillis());
        }

        Path target = stateFile.toPath();
        // The temporary file sits beside the target so the move stays within one directory and
        // filesystem.
        Path temp = target.resolveSibling(stateFile.getName() + ".tmp");
        yaml.save(temp.toFile());
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public File stateFile() {
        return stateFile;
    }
}
