// Stand-in for Bukkit's Command (the host's API is not served here): the plug-in only passes it on.
package org.bukkit.command;

public class Command {
}
