/*
 * Holds the current MaintenanceState and applies enable, disable and reason changes to it. Each
 * change method is synchronized, checks the current state, builds the next one and saves it
 * through the repository. Only then does it publish the new state to the atomic reference, so if
 * saving fails the exception propagates and the in-memory state stays unchanged. Reads go straight
 * to the reference without locking. Redundant requests return a ChangeResult instead of writing.
 */
package com.fenrorel.maintenance.state;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

/**
 * Thread-safe service that makes the durable write succeed before publishing a
 * state change to in-memory consumers.
 */
public final class MaintenanceStateService {

    private final MaintenanceStateRepository repository;
    private final LongSupplier clock;
    /**
     * Readers see either the old or the new state, and the reference is set only inside the
     * synchronized change methods.
     */
    private final AtomicReference<MaintenanceState> current;

    public MaintenanceStateService(MaintenanceStateRepository repository, MaintenanceState initialState, LongSupplier clock) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.current = new AtomicReference<>(Objects.requireNonNull(initialState, "initialState"));
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public MaintenanceState current() {
        return current.get();
    }

    public boolean isActive() {
        return current.get().active();
    }

    public synchronized ChangeResult enable(String reason, MaintenanceActor actor) {
        if (isActive()) {
            return ChangeResult.ALREADY_ACTIVE;
        }

        // A null actor is recorded as the console, with no UUID.
        MaintenanceActor safeActor = actor == null ? MaintenanceActor.console() : actor;
        MaintenanceState next = MaintenanceState.active(
                requireReason(reason),
                safeActor.uniqueId(),
                safeActor.name(),
                clock.getAsLong()
        );
        // A MaintenanceStatePersistenceException thrown here skips the set below, leaving the old
        // state published.
        persist(next);
        current.set(next);
        return ChangeResult.CHANGED;
    }

    public synchronized ChangeResult disable() {
        if (!isActive()) {
            return ChangeResult.NOT_ACTIVE;
        }

        MaintenanceState next = MaintenanceState.inactive();
        persist(next);
        current.set(next);
        return ChangeResult.CHANGED;
    }

    public synchronized ChangeResult updateReason(String reason) {
        MaintenanceState existing = current.get();
        if (!existing.active()) {
            return ChangeResult.NOT_ACTIVE;
        }

        MaintenanceState next = existing.withReason(requireReason(reason));
        persist(next);
        current.set(next);
        return ChangeResult.CHANGED;
    }

    private void persist(MaintenanceState state) {
        try {
            repository.save(state);
        } catch (IOException exception) {
            throw new MaintenanceStatePersistenceException("Could not persist maintenance state.", exception);
        }
    }

    /**
     * A blank or null reason fails with IllegalArgumentException before any write; e.g. "  patch
     * " becomes "patch".
     */
    private static String requireReason(String reason) {
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException("Maintenance reason must not be blank.");
        }
        return reason.trim();
    }

    public enum ChangeResult {
        CHANGED,
        ALREADY_ACTIVE,
        NOT_ACTIVE
    }
}
