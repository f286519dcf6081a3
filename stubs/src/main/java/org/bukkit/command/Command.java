// Stand-in for Bukkit's Command (the host's API is not served here): a named command.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
