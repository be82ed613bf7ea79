// Stand-in for the Paper server API and server: one world, players joined from the console, 20 ticks a second.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final File folder;
    private final PrintStream out;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final World world = new World(this);
    private final Map<String, Player> players = new LinkedHashMap<>();
    // Inventories and op status outlive a session, as on a server that keeps its player data.
    private final Map<UUID, PlayerInventory> inventories = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { print("Console: " + message); }
        public boolean hasPermission(String permission) { return true; }
    };
    private JavaPlugin plugin;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // Each new Server replaces the static one, so a test can start a second server; Bukkit's
        // own setServer refuses once a server is set.
        Bukkit.server = this;
    }

    /** Reads plugin.yml from the jar (or class folder), creates its main class and enables it. */
    public void load(File pluginFile) throws Exception {
        plugin = JavaPlugin.load(this, pluginFile, new File(folder, "plugins"));
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
    }

    /** One server tick: runs the scheduled tasks that are due. */
    public void tick() {
        scheduler.tick();
    }

    /** Runs one console line; false for stop. */
    public boolean run(String line) {
        String[] words = line.trim().split(" ");
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
            return true;
        }
        switch (words[0]) {
            case "stop" -> { return false; }
            case "join" -> join(words[1], words[2]);
            case "quit" -> ifOnline(words[1], this::quit);
            case "op" -> ops.add(Player.uuidOf(words[1]));
            case "give" -> ifOnline(words[1], player -> player.getInventory()
                    .add(new ItemStack(words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1)));
            case "tab" -> ifOnline(words[1], player -> {
                String[] typed = line.substring(line.indexOf('/') + 1).split(" ", -1);
                Command command = plugin.getCommand(typed[0].toLowerCase());
                List<String> list = command == null ? List.of()
                        : command.tabComplete(player, typed[0], Arrays.copyOfRange(typed, 1, typed.length));
                print(player.getName() + " tab completions: " + list);
            });
            default -> {
                if (words.length > 1 && words[1].startsWith("/")) {
                    ifOnline(words[0], player -> dispatch(player, line.substring(line.indexOf('/') + 1)));
                } else {
                    print("Unknown console line: " + line);
                }
            }
        }
        return true;
    }

    private void ifOnline(String name, Consumer<Player> action) {
        Player player = players.get(name);
        if (player == null) print(name + " is not online");
        else action.accept(player);
    }

    private void join(String name, String ip) {
        UUID uuid = Player.uuidOf(name);
        Player player = new Player(this, name, ip, inventories.computeIfAbsent(uuid, id -> new PlayerInventory(this, name)));
        // A second join under a name already online replaces the entry without a quit event,
        // whereas a real server first kicks the player already online.
        players.put(name, player);
        print(name + " joined the game from " + ip);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** The player leaves: the quit event fires while he is still online, then he is gone. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOffline();
        players.remove(player.getName());
        print(player.getName() + " left the game");
    }

    private void dispatch(CommandSender sender, String line) {
        if (sender instanceof Player player) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + line);
            pluginManager.callEvent(event);
            if (event.isCancelled()) return;
        }
        String[] words = line.split(" ");
        Command command = plugin.getCommand(words[0].toLowerCase());
        if (command == null) sender.sendMessage("Unknown command: /" + words[0]);
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void print(String line) {
        out.println(line);
    }

    public boolean isOp(UUID uuid) {
        return ops.contains(uuid);
    }

    public World getWorld() {
        return world;
    }

    public Collection<Player> getOnlinePlayers() {
        // Returns a copy taken now, so later joins and quits don't show in it, unlike Bukkit's
        // collection, which is a live view of the online players.
        return new ArrayList<>(players.values());
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** java -jar server-stub.jar plugin.jar: runs the server in ./run, reading console lines from standard input. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server(new File("run"), System.out);
        server.load(new File(args[0]));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long next = System.currentTimeMillis() + 50;
            for (String line; (line = lines.poll()) != null; ) {
                if (line.isBlank()) continue;
                try {
                    if (!server.run(line)) {
                        server.stop();
                        System.exit(0);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            server.tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }
}
