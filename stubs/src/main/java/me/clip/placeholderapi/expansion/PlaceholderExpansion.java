// Stand-in for PlaceholderAPI's PlaceholderExpansion (not served here): the members the plug-in's
// expansion overrides, and register/unregister against a registry keyed by identifier.
package me.clip.placeholderapi.expansion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    /** The registered expansions by identifier. */
    public static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** Null means the placeholder is not handled and stays as written. */
    public abstract String onRequest(OfflinePlayer player, String params);

    /** False when the identifier is taken. */
    public boolean register() {
        return REGISTERED.putIfAbsent(getIdentifier(), this) == null;
    }

    public boolean unregister() {
        return REGISTERED.remove(getIdentifier(), this);
    }
}
