// Stand-in for Bukkit's HandlerList (the host's API is not served here): the registered event
// handlers of every plug-in.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public final class HandlerList {
    /** One @EventHandler method of a registered listener. */
    public record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority) {
    }

    public static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        HANDLERS.removeIf(handler -> handler.listener() == listener);
    }
}
