// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

/**
 * The server: loads the plug-in that plugin.yml on the classpath names, runs 20 ticks a second and,
 * between ticks, the lines typed on the console. Everything sent to a player or the console is
 * printed as "[who] text" and kept in {@link #output}.
 */
public final class Server {
    final PluginManager pluginManager = new PluginManager();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final ScoreboardManager scoreboardManager = new ScoreboardManager();
    final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final World world = new World(this, "world");
    private final File folder;
    private JavaPlugin plugin;
    private boolean running = true;
    public final List<String> output = new ArrayList<>();

    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() { return "CONSOLE"; }
        @Override
        public boolean hasPermission(String permission) { return true; }
        @Override
        public void sendMessage(Component message) { out(getName(), plain(message)); }
    };

    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "server"));
        server.load();
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) typed.add(line);
            } catch (IOException ignored) {
                // the end of the input stops the server, as below
            }
            typed.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            long next = System.nanoTime() + 50_000_000L;
            for (String line; server.running && (line = typed.poll()) != null; ) {
                try {
                    server.dispatchCommand(server.console, line);
                } catch (RuntimeException e) {
                    server.out("server", "Could not run '" + line + "': " + e);
                }
            }
            if (server.running) server.tick();
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
    }

    /** Reads plugin.yml, creates its main class, registers its commands and enables it. */
    public void load() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        if (description.get("commands") instanceof Map<?, ?> declared) {
            // Only command names are read here. Bukkit also reads aliases and a declared
            // permission, and checks that permission before running the executor.
            for (Object name : declared.keySet()) commands.put(name.toString(), new PluginCommand());
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.get("name")));
        // Bukkit calls onLoad before onEnable; this stub calls only onEnable.
        plugin.onEnable();
    }

    public void tick() { scheduler.tick(); }

    public void out(String who, String text) {
        String line = "[" + who + "] " + text;
        output.add(line);
        System.out.println(line);
    }

    public static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    public World getWorld() { return world; }
    public CommandSender getConsoleSender() { return console; }
    public PluginCommand getCommand(String name) { return commands.get(name); }

    /** Runs a console line: one of the server's own commands, else a plug-in command by its label. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.stripLeading().split(" ", 3);
        Player player = words.length > 1 ? players.get(words[1]) : null;
        switch (words[0]) {
            case "join" -> {
                players.put(words[1], new Player(this, words[1]));
                out(words[1], "joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(players.get(words[1])));
            }
            // Removes the player without a PlayerQuitEvent, which Bukkit fires whenever a player
            // leaves.
            case "quit" -> out(players.remove(words[1]).getName(), "left the game");
            case "op" -> player.setOp(true);
            case "give" -> give(player, words[2].split(" "));
            case "sudo" -> dispatchCommand(player, words[2]);
            case "tab" -> {
                String[] typed = words[2].split(" ", -1);
                PluginCommand command = commands.get(typed[0].toLowerCase());
                out(player.getName(), "tab: " + (command == null ? List.of()
                        : command.tabComplete(player, typed[0], Arrays.copyOfRange(typed, 1, typed.length))));
            }
            case "show" -> player.show();
            case "stop" -> {
                // Only onDisable runs, and the plug-in's scheduled tasks keep running on later
                // ticks, whereas Bukkit cancels a disabled plug-in's tasks.
                plugin.onDisable();
                running = false;
            }
            default -> {
                String[] typed = commandLine.trim().split(" +");
                PluginCommand command = commands.get(typed[0].toLowerCase());
                if (command == null) {
                    sender.sendMessage(Component.text("Unknown command."));
                    return false;
                }
                return command.execute(sender, typed[0], Arrays.copyOfRange(typed, 1, typed.length));
            }
        }
        return true;
    }

    /** give NAME MATERIAL [pickup|craft|smelt|click|drag]: the furnace event comes after the item lands, the others before. */
    private void give(Player player, String[] how) {
        ItemStack item = new ItemStack(Material.valueOf(how[0]));
        out(player.getName(), "gets " + item.getType());
        Object event = switch (how.length > 1 ? how[1] : "pickup") {
            case "craft" -> new CraftItemEvent(player);
            case "smelt" -> new FurnaceExtractEvent(player);
            case "click" -> new InventoryClickEvent(player);
            case "drag" -> new InventoryDragEvent(player);
            default -> new PlayerAttemptPickupItemEvent(player);
        };
        if (event instanceof FurnaceExtractEvent) player.getInventory().addItem(item);
        pluginManager.callEvent(event);
        if (!(event instanceof FurnaceExtractEvent)) player.getInventory().addItem(item);
    }
}
