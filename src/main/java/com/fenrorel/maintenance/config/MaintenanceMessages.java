/*
 * Holds the twelve message templates as one immutable record whose compact constructor rejects any
 * null or blank template. As a result, a bad messages section fails when the record is built
 * rather than when a message is later shown.
 */
package com.fenrorel.maintenance.config;

public record MaintenanceMessages(
        String joinDenied,
        String kick,
        String bypassReminder,
        String enabled,
        String disabled,
        String alreadyActive,
        String notActive,
        String reasonUpdated,
        String kickComplete,
        String reloadSuccess,
        String reloadFailure,
        String stateError
) {

    public MaintenanceMessages {
        joinDenied = require(joinDenied, "join-denied");
        kick = require(kick, "kick");
        bypassReminder = require(bypassReminder, "bypass-reminder");
        enabled = require(enabled, "enabled");
        disabled = require(disabled, "disabled");
        alreadyActive = require(alreadyActive, "already-active");
        notActive = require(notActive, "not-active");
        reasonUpdated = require(reasonUpdated, "reason-updated");
        kickComplete = require(kickComplete, "kick-complete");
        reloadSuccess = require(reloadSuccess, "reload-success");
        reloadFailure = require(reloadFailure, "reload-failure");
        stateError = require(stateError, "state-error");
    }

    /**
     * Returns the value unchanged, surrounding spaces included; the key only shapes the error
     * text, so a blank kick template fails with "messages.kick must not be blank."
     */
    private static String require(String value, String key) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("messages." + key + " must not be blank.");
        }
        return value;
    }
}
