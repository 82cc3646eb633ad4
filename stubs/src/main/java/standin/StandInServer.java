// Stand-in for a Bukkit server (no server is served by any registry here). It loads each plugins/*.jar as a
// server does (plugin.yml, main class, data folder plugins/<name>/, commands, onEnable; onDisable on `stop`),
// runs commands and runTask on one main thread and timers on another, and reads the console:
// `/cmd args` runs as the console, `Name /cmd args` as player Name, `Name tab /cmd args` prints completions.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, BukkitScheduler {
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final List<Plugin> plugins = new ArrayList<>();
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    private final Logger logger = Logger.getLogger("Server");
    private final File folder;
    private final PrintStream out;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String message) {
            out.println(ChatColor.stripColor(message));
        }

        public String getName() {
            return "CONSOLE";
        }
    };

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        new Essentials(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            server.console(line);
        }
        server.stop();
    }

    /** Loads and enables the plug-in whose plugin.yml the class loader holds. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Iterable<String> names = ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet();
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name), names);
        names.forEach(command -> register(plugin.getCommand(command)));
        plugins.add(plugin);
        onMainThread(plugin::onEnable);
        logger.info("Enabled " + name);
    }

    /** Registers a command, as Essentials or another plug-in would. */
    public void register(Command command) {
        commands.put(command.getName(), command);
    }

    /** Runs one console line on the main thread and waits for it. */
    public void console(String line) throws Exception {
        onMainThread(() -> {
            int space = line.indexOf(' ');
            String rest = line.substring(space + 1);
            if (line.startsWith("/")) {
                dispatchCommand(console, line.substring(1));
            } else if (space > 0 && (rest.startsWith("/") || rest.startsWith("tab /"))) {
                Player player = players.computeIfAbsent(line.substring(0, space), Online::new);
                if (rest.startsWith("/")) {
                    dispatchCommand(player, rest.substring(1));
                } else {
                    String[] words = rest.substring("tab /".length()).split(" ", -1);
                    Command command = commands.get(words[0].toLowerCase());
                    player.sendMessage("completions: " + (command instanceof PluginCommand pluginCommand
                            ? pluginCommand.tabComplete(player, words[0], Arrays.copyOfRange(words, 1, words.length)) : List.of()));
                }
            } else {
                out.println("Type /cmd args, Name /cmd args, Name tab /cmd args or stop");
            }
        });
    }

    public void stop() throws Exception {
        timers.shutdownNow();
        timers.awaitTermination(10, TimeUnit.SECONDS);
        for (Plugin plugin : plugins) {
            onMainThread(plugin::onDisable);
        }
        mainThread.shutdown();
    }

    private void onMainThread(Runnable task) throws Exception {
        mainThread.submit(task).get();
    }

    private Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Task threw an exception", e);
            }
        };
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Exception e) {
            sender.sendMessage(ChatColor.COLOR_CHAR + "cAn internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Exception while executing '" + commandLine + "'", e);
            return false;
        }
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact, case-sensitive name typed before is found, whereas Bukkit.getPlayer also
        // matches a case-insensitive prefix of an online player's name.
        return players.get(name);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        mainThread.execute(logged(task));
        // The returned task offers nothing, so it cannot be cancelled as a Bukkit task can.
        return new BukkitTask() { };
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // All asynchronous timers share one thread here, so a slow task delays the others, whereas
        // Bukkit runs asynchronous tasks on a pool of threads.
        timers.scheduleAtFixedRate(logged(task), delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return new BukkitTask() { };
    }

    /** A player, online from the first line typed for it; what it is sent is printed as [Name] text. */
    private class Online extends Player.Spigot implements Player {
        private final String name;

        Online(String name) {
            this.name = name;
        }

        public void sendMessage(String message) {
            out.println("[" + name + "] " + ChatColor.stripColor(message));
        }

        @Override
        public void sendMessage(BaseComponent component) {
            String click = component.getClickEvent() == null ? "" : "  (click: " + component.getClickEvent().getValue() + ")";
            sendMessage(component.toPlainText() + click);
        }

        public String getName() {
            return name;
        }

        public boolean isOnline() {
            // Players never quit, so this is always true, whereas a Bukkit player goes offline on
            // leaving.
            return true;
        }

        public Spigot spigot() {
            return this;
        }
    }
}
