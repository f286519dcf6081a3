/*
 * Holds an immutable copy of global and per-player placeholder values behind one volatile
 * reference. The refresh can swap in a whole new state while lookups on any thread see the old or
 * the new state, never a mix. Only names in the fixed key set are answered.
 */
package com.fenrorel.maintenance.placeholder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PlaceholderSnapshot {

    private final Set<String> keys;
    private volatile State current = new State(Map.of(), Map.of());

    public PlaceholderSnapshot(Set<String> keys) {
        this.keys = Set.copyOf(keys);
    }

    public void replace(Map<String, String> global, Map<UUID, Map<String, String>> players) {
        Map<UUID, Map<String, String>> frozen = new HashMap<>();
        players.forEach((id, values) -> frozen.put(id, Map.copyOf(values)));
        current = new State(Map.copyOf(global), Map.copyOf(frozen));
    }

    /**
     * Lowercases the name but not the stored keys, so keys must be lowercase to match. A player
     * value wins over the global one; "Reason" resolves as "reason", an unset known key gives ""
     * and an unknown key gives null.
     */
    public String lookup(UUID playerId, String identifier) {
        if (identifier == null) {
            return null;
        }
        String key = identifier.toLowerCase(Locale.ROOT);
        if (!keys.contains(key)) {
            return null;
        }
        State state = current;
        if (playerId != null) {
            String value = state.players().getOrDefault(playerId, Map.of()).get(key);
            if (value != null) {
                return value;
            }
        }
        return state.global().getOrDefault(key, "");
    }

    public void clear() {
        current = new State(Map.of(), Map.of());
    }

    private record State(Map<String, String> global, Map<UUID, Map<String, String>> players) {
    }
}
