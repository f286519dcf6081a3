// Stand-in for Bukkit's FileConfiguration (the host's API is not served here): a configuration
// that is read from and written to a file.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
}
