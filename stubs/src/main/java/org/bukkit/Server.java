// Stand-in for a Paper server (the host is not rebuilt here): it loads a plug-in jar as the host
// does, enables it beside a PlaceholderAPI stand-in, and runs commands, logins and ticks for the
// console in standin.Console and for the tests.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    public final ConsoleCommandSender console = new ConsoleCommandSender();
    public final PlaceholderAPIPlugin placeholderApi = new PlaceholderAPIPlugin();

    /** Plug-ins keep their data in plugins/<name>/ under the given working folder. */
    public Server(File folder) {
        this.folder = folder;
        placeholderApi.init(this, "PlaceholderAPI", "stand-in", dataFolder("PlaceholderAPI"),
                Server.class.getClassLoader());
        pluginManager.enablePlugin(placeholderApi);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    private File dataFolder(String name) {
        return new File(new File(folder, "plugins"), name);
    }

    /**
     * Loads a plug-in jar or classes folder: reads its plugin.yml, creates its main class in a
     * class loader whose parent holds the host's API, registers its commands and enables it.
     */
    public JavaPlugin load(Path path) throws IOException, InvalidConfigurationException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {path.toUri().toURL()}, Server.class.getClassLoader());
        URL descriptionUrl = loader.findResource("plugin.yml");
        if (descriptionUrl == null) {
            throw new InvalidConfigurationException(path + " holds no plugin.yml.");
        }
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream in = descriptionUrl.openStream()) {
            description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = description.getString("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, description.getString("version"), dataFolder(name), loader);
        ConfigurationSection declared = description.getConfigurationSection("commands");
        if (declared != null) {
            declared.getKeys().forEach(command -> commands.put(command, new PluginCommand(plugin)));
        }
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** A player logs in with the given permissions and, unless refused, joins. */
    public Player join(String name, String... permissions) {
        Player player = new Player(name, Set.of(permissions));
        players.put(name, player);
        PlayerLoginEvent login = new PlayerLoginEvent(player);
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            player.received.add(CommandSender.show(name + " could not log in: ", login.getKickMessage()));
            return player;
        }
        player.setOnline(true);
        System.out.println(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** A known player, online or not, or null. */
    public Player player(String name) {
        return players.get(name);
    }

    /** Runs a command line, such as "maintenance on Map reset", as the sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions for the last word of a command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command == null
                ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Disables every plug-in, the last enabled first. */
    public void stop() {
        List<JavaPlugin> plugins = pluginManager.getPlugins();
        Collections.reverse(plugins);
        plugins.forEach(pluginManager::disablePlugin);
    }
}
