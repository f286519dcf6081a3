// Stand-in for Bukkit's JavaPlugin (the host's API is not served here): a plug-in given its
// server, name, version, logger and data folder by the stand-in server, with config.yml read from
// its data folder and the default copied from its own class loader.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private PluginMeta meta;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    /** Called by the stand-in server after it creates the plug-in. */
    public void init(Server server, String name, String version, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.name = name;
        this.meta = () -> version;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Copies config.yml from the plug-in's jar into its data folder when it is not there yet. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream defaults = classLoader.getResourceAsStream("config.yml")) {
            if (defaults == null) {
                throw new IllegalArgumentException("The plug-in jar holds no config.yml.");
            }
            dataFolder.mkdirs();
            Files.copy(defaults, file.toPath());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Re-reads config.yml; a malformed file is logged and leaves an empty configuration. */
    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        YamlConfiguration loaded = new YamlConfiguration();
        if (file.exists()) {
            try {
                loaded.load(file);
            } catch (IOException | InvalidConfigurationException exception) {
                logger.severe("Cannot load " + file + ": " + exception.getMessage());
                loaded = new YamlConfiguration();
            }
        }
        config = loaded;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return server;
    }

    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }

    public PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getName() {
        return name;
    }
}
