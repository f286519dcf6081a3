// Stand-in for Bukkit's PluginCommand (the host's API is not served here): a command that
// plugin.yml declares, run by the executor and completed by the tab completer its plug-in sets.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(Plugin plugin) {
        this.plugin = plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    public void execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled() || executor == null) {
            sender.sendMessage(Component.text("Cannot run /" + label + ": " + plugin.getName() + " is disabled."));
            return;
        }
        executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return plugin.isEnabled() && tabCompleter != null
                ? tabCompleter.onTabComplete(sender, this, alias, args)
                : List.of();
    }
}
