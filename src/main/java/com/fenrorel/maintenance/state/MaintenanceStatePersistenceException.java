package com.fenrorel.maintenance.state;

/**
 * Signals that a maintenance state change could not be made durable. The
 * in-memory state is left unchanged.
 */
public final class MaintenanceStatePersistenceException extends RuntimeException {

    /**
     * The cause carries the IOException thrown by the save.
     */
    public MaintenanceStatePersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
