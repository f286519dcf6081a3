/*
 * Immutable snapshot of maintenance mode: whether it is on, why, who turned it on and when, in
 * epoch milliseconds. The compact constructor turns null text into empty strings and trims it. It
 * rejects an active state that lacks a reason, an activator name or a positive timestamp, so every
 * active instance carries all three. Inactive states skip those checks.
 */
package com.fenrorel.maintenance.state;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;

/**
 * Durable maintenance mode state. The timestamp is Unix epoch milliseconds.
 */
public record MaintenanceState(
        boolean active,
        String reason,
        UUID enabledBy,
        String enabledByName,
        long enabledAtEpochMillis
) {

    public MaintenanceState {
        reason = reason == null ? "" : reason.trim();
        enabledByName = enabledByName == null ? "" : enabledByName.trim();
        if (active) {
            if (reason.isBlank()) {
                throw new IllegalArgumentException("Active maintenance state requires a reason.");
            }
            if (enabledByName.isBlank()) {
                throw new IllegalArgumentException("Active maintenance state requires an activator name.");
            }
            if (enabledAtEpochMillis <= 0L) {
                throw new IllegalArgumentException("Active maintenance state requires a positive activation timestamp.");
            }
        }
    }

    public static MaintenanceState inactive() {
        return new MaintenanceState(false, "", null, "", 0L);
    }

    public static MaintenanceState active(String reason, UUID enabledBy, String enabledByName, long enabledAtEpochMillis) {
        return new MaintenanceState(true, reason, enabledBy, enabledByName, enabledAtEpochMillis);
    }

    public Duration durationAt(long nowEpochMillis) {
        // Zero when inactive or when the clock reads at or before activation, so a backward clock
        // jump never yields a negative duration; e.g. enabled at 1000 with now at 4000 gives three
        // seconds.
        if (!active || enabledAtEpochMillis <= 0L || nowEpochMillis <= enabledAtEpochMillis) {
            return Duration.ZERO;
        }
        return Duration.ofMillis(nowEpochMillis - enabledAtEpochMillis);
    }

    public MaintenanceState withReason(String updatedReason) {
        if (!active) {
            throw new IllegalStateException("Cannot update the reason while maintenance is inactive.");
        }
        // Keeps the original activator and timestamp, while the constructor trims the new reason
        // and rejects a blank one.
        return active(Objects.requireNonNull(updatedReason, "updatedReason"), enabledBy, enabledByName, enabledAtEpochMillis);
    }
}
