/*
 * Immutable pair of an optional UUID and a display name recording who changed maintenance state,
 * with blank names becoming CONSOLE.
 */
package com.fenrorel.maintenance.state;

import java.util.UUID;

/**
 * Non-Bukkit representation of who changed maintenance state.
 */
public record MaintenanceActor(UUID uniqueId, String name) {

    public MaintenanceActor {
        name = name == null || name.isBlank() ? "CONSOLE" : name.trim();
    }

    public static MaintenanceActor console() {
        return new MaintenanceActor(null, "CONSOLE");
    }
}
