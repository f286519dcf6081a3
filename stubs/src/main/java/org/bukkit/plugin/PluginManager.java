// Stand-in for Bukkit's PluginManager (the host's API is not served here): enables and disables
// plug-ins, registers their listeners and calls events.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike Bukkit, registerEvents here accepts a plug-in that is not enabled and finds only public
 * handler methods. disablePlugin removes the plug-in's event handlers but leaves its scheduled
 * tasks running, whereas Bukkit cancels them.
 */
public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();

    /** The loaded plug-ins, in the order they were first enabled. */
    public List<JavaPlugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    /** Marks the plug-in enabled before onEnable, as the host does; a throwing onEnable disables it. */
    public void enablePlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
        if (plugin.isEnabled()) {
            return;
        }
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (RuntimeException | LinkageError failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), failure);
            disablePlugin(plugin);
        }
        if (plugin.isEnabled()) {
            callEvent(new PluginEnableEvent(plugin));
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        javaPlugin.setEnabled(false);
        javaPlugin.onDisable();
        callEvent(new PluginDisableEvent(plugin));
        HandlerList.HANDLERS.removeIf(handler -> handler.plugin() == plugin);
    }

    public boolean isPluginEnabled(String name) {
        JavaPlugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                HandlerList.HANDLERS.add(new HandlerList.Handler(plugin, listener, method, annotation.priority()));
            }
        }
    }

    /** Runs the handlers of this server's plug-ins that take the event, in priority order. */
    public void callEvent(Object event) {
        HandlerList.HANDLERS.stream()
                .filter(handler -> plugins.containsValue(handler.plugin())
                        && handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(HandlerList.Handler::priority))
                .forEach(handler -> {
                    try {
                        handler.method().invoke(handler.listener(), event);
                    } catch (IllegalAccessException | InvocationTargetException failure) {
                        handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                                + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), failure);
                    }
                });
    }
}
