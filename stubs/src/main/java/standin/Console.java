// The stand-in server's console (not a real Paper server): loads the plug-in jar named on the
// command line, ticks 20 times a second on the main thread and runs the lines typed at standard
// input on that thread.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: Console <plug-in jar>");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server(new File("."));
        server.load(Path.of(args[0]));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // Standard input is gone: stop as at its end.
            }
            lines.add("stop");
        }, "console reader");
        reader.setDaemon(true);
        reader.start();

        System.out.println("Stand-in server ready. Type maintenance ..., join, quit, as, tab, papi, "
                + "papi-disable, papi-enable or stop.");
        while (true) {
            long tickEnd = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(50);
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (!handle(server, line.strip())) {
                    server.stop();
                    return;
                }
            }
            server.getScheduler().tick();
            TimeUnit.NANOSECONDS.sleep(Math.max(0L, tickEnd - System.nanoTime()));
        }
    }

    /** Runs one console line; false after stop. */
    private static boolean handle(Server server, String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "" -> { }
            case "stop" -> {
                return false;
            }
            case "join" -> {
                String[] parts = line.split(" +");
                if (parts.length < 2) {
                    System.out.println("Usage: join <name> [permission ...]");
                } else {
                    server.join(parts[1], Arrays.copyOfRange(parts, 2, parts.length));
                }
            }
            case "quit" -> {
                Player player = words.length > 1 ? server.player(words[1]) : null;
                if (player != null && player.isOnline()) {
                    player.setOnline(false);
                    System.out.println(player.getName() + " left the game");
                } else {
                    System.out.println("No such player online.");
                }
            }
            case "as", "tab", "papi" -> {
                CommandSender sender = words.length < 3 ? null
                        : words[1].equalsIgnoreCase("console") ? server.console : server.player(words[1]);
                if (sender == null) {
                    System.out.println("Usage: " + words[0] + " <name|console> <text>, for a player who has joined.");
                } else if (words[0].equals("as")) {
                    server.dispatch(sender, words[2]);
                } else if (words[0].equals("tab")) {
                    System.out.println(server.tabComplete(sender, words[2]));
                } else {
                    System.out.println(server.placeholderApi.setPlaceholders(
                            sender instanceof Player player ? player : null, words[2]));
                }
            }
            case "papi-disable" -> server.getPluginManager().disablePlugin(server.placeholderApi);
            case "papi-enable" -> server.getPluginManager().enablePlugin(server.placeholderApi);
            default -> {
                if (server.getPluginCommand(words[0].toLowerCase(Locale.ROOT)) != null) {
                    server.dispatch(server.console, line);
                } else {
                    System.out.println("Unknown command");
                }
            }
        }
        return true;
    }
}
