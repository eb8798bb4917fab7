// Stand-in for the Paper server, not Paper: loads plugins/*.jar, runs a ticking main thread and a console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * A console server that loads plug-ins the way Paper does: each plugin.yml names a main class, which
 * gets its data folder plugins/&lt;name&gt;/, a logger, its config and its commands, and is enabled on the
 * main thread. That thread ticks every 50 ms, running console commands and {@code runTask} work.
 */
public final class StandInServer implements Server, BukkitScheduler, PluginManager {

    private static final long TICK_NANOS = 50_000_000L;
    private static final int TPS_SAMPLES = 15 * 60 * 20;
    private static final Logger LOG = Logger.getLogger("");

    private final File folder;
    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<World> worlds = List.of(new StandInWorld("world", World.Environment.NORMAL),
            new StandInWorld("world_nether", World.Environment.NETHER),
            new StandInWorld("world_the_end", World.Environment.THE_END));
    private final long[] tickStarts = new long[TPS_SAMPLES];
    private final long[] tickTimes = new long[100];
    private volatile long ticks;
    private volatile boolean running = true;
    private final Thread mainThread = new Thread(this::tickLoop, "Server thread");

    /** Starts the main thread of a server whose folder (holding plugins/) is {@code folder}. */
    public StandInServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        mainThread.start();
    }

    /** Runs the server in the working folder: loads plugins/*.jar, then reads console commands. */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("").getAbsoluteFile());
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        List<URL> urls = new ArrayList<>();
        for (File jar : jars == null ? new File[0] : jars) {
            urls.add(jar.toURI().toURL());
        }
        // All jars share one class loader, whereas Paper gives each plugin jar a class loader of
        // its own.
        server.load(new URLClassLoader(urls.toArray(new URL[0]), StandInServer.class.getClassLoader()));
        LOG.info("Done! Type a command, or \"stop\" to stop the server.");

        CommandSender console = message -> System.out.println(message.replaceAll("§.", ""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !stripSlash(line).trim().equals("stop"); line = in.readLine()) {
            if (line.endsWith("\t")) {
                console.sendMessage(String.join("  ", server.complete(console, line.substring(0, line.length() - 1))));
            } else if (!line.isBlank()) {
                server.dispatch(console, line.trim());
            }
        }
        server.shutdown();
    }

    /** Makes and enables the plug-in of each plugin.yml that {@code loader} holds, on the main thread. */
    public void load(ClassLoader loader) throws IOException {
        // Plugins are enabled in the order the loader lists their plugin.yml files, with no
        // sorting by depend or softdepend as in Paper.
        for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
            PluginDescriptionFile description;
            try (InputStream in = url.openStream()) {
                description = new PluginDescriptionFile(in);
            }
            callSync(() -> {
                try {
                    JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                            .getDeclaredConstructor().newInstance();
                    plugin.init(this, description, url, new File(folder, "plugins/" + description.getName()));
                    plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
                    plugin.onEnable();
                    plugins.add(plugin);
                } catch (Throwable e) {
                    LOG.log(Level.SEVERE, "Error occurred while enabling " + description.getName(), e);
                }
            });
        }
    }

    /** Runs a console command line (a leading / optional) for {@code sender} on the main thread and waits for it. */
    public void dispatch(CommandSender sender, String line) {
        String[] parts = stripSlash(line).split(" ");
        callSync(() -> {
            PluginCommand command = command(parts[0]);
            if (command == null) {
                sender.sendMessage("Unknown command. Type \"stop\" to stop the server.");
                return;
            }
            try {
                // A false result from the executor is dropped and no permission is tested, while
                // Bukkit's PluginCommand tests the permission first and sends the plugin.yml usage
                // message on false.
                command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Command exception: " + line, e);
                sender.sendMessage("An internal error occurred while attempting to perform this command");
            }
        });
    }

    /** The tab completions of a partly typed line; its last argument may be empty. */
    public List<String> complete(CommandSender sender, String line) {
        String[] parts = stripSlash(line).split(" ", -1);
        List<String> completions = new ArrayList<>();
        callSync(() -> {
            PluginCommand command = command(parts[0]);
            // A line with no space yet gives no completions, where Paper completes matching
            // command names.
            if (command != null && parts.length > 1) {
                completions.addAll(command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
            }
        });
        return completions;
    }

    /** Disables the plug-ins on the main thread, then stops it and the workers. */
    public void shutdown() {
        callSync(() -> {
            // Plugins are disabled in the order they were enabled; Paper disables them in reverse
            // order.
            for (JavaPlugin plugin : plugins) {
                plugin.getLogger().info("Disabling " + plugin.getDescription().getName());
                try {
                    plugin.onDisable();
                } catch (Throwable e) {
                    LOG.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getName(), e);
                }
            }
            plugins.clear();
        });
        running = false;
        workers.shutdownNow();
        try {
            mainThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String stripSlash(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) return command;
        }
        return null;
    }

    private void callSync(Runnable task) {
        if (Thread.currentThread() == mainThread) {
            task.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<>(task, null);
        mainQueue.add(future);
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Ticks every 50 ms; after a slow tick it catches up, by 40 ticks at most. */
    private void tickLoop() {
        long next = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            for (Runnable task = mainQueue.poll(); task != null; task = mainQueue.poll()) {
                try {
                    task.run();
                } catch (Throwable e) {
                    LOG.log(Level.SEVERE, "Task on the main thread failed", e);
                }
            }
            tickStarts[(int) (ticks % TPS_SAMPLES)] = start;
            tickTimes[(int) (ticks % tickTimes.length)] = System.nanoTime() - start;
            ticks++;
            next = Math.max(next + TICK_NANOS, System.nanoTime() - 40 * TICK_NANOS);
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }

    /** Ticks per second over the last {@code window} ticks measured, at most 20. */
    private double tps(int window) {
        long count = ticks;
        int n = (int) Math.min(window, count);
        if (n < 2) return 20.0;
        long last = tickStarts[(int) ((count - 1) % TPS_SAMPLES)];
        long first = tickStarts[(int) ((count - n) % TPS_SAMPLES)];
        return Math.min(20.0, (n - 1) * 1e9 / (last - first));
    }

    // ── Server ───────────────────────────────────────────────────────────────

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public String getName() {
        return "Paper stand-in";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public boolean getOnlineMode() {
        // Fixed true, where Paper reads online-mode from server.properties.
        return true;
    }

    @Override
    public double[] getTPS() {
        return new double[] {tps(60 * 20), tps(5 * 60 * 20), tps(TPS_SAMPLES)};
    }

    @Override
    public long[] getTickTimes() {
        return tickTimes.clone();
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.of();
    }

    @Override
    public int getMaxPlayers() {
        // Fixed 20, where Paper takes max-players from server.properties.
        return 20;
    }

    @Override
    public List<World> getWorlds() {
        return worlds;
    }

    // ── BukkitScheduler ──────────────────────────────────────────────────────

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The plugin argument is ignored, so a disabled plugin can still schedule work, where
        // Paper throws IllegalPluginAccessException.
        mainQueue.add(task);
        return new BukkitTask() { };
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        workers.execute(task);
        return new BukkitTask() { };
    }

    // ── PluginManager ────────────────────────────────────────────────────────

    @Override
    public void callEvent(Event event) {
        // Handlers are looked up on every call among the methods declared on the listener's own
        // class, in no fixed order; Paper checks them once at registration, also finds inherited
        // public handlers and orders them by priority.
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getDeclaredMethods()) {
                if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.setAccessible(true);
                    method.invoke(listener, event);
                } catch (ReflectiveOperationException e) {
                    LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + listener, e);
                }
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin is neither checked nor recorded, where Paper throws
        // IllegalPluginAccessException for a plugin that is not enabled.
        listeners.add(listener);
    }

    /** A world with no players: no chunks are loaded. */
    private record StandInWorld(String name, Environment environment) implements World {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Environment getEnvironment() {
            return environment;
        }

        @Override
        public List<Player> getPlayers() {
            return List.of();
        }

        @Override
        public List<Entity> getEntities() {
            return List.of();
        }

        @Override
        public int getChunkCount() {
            // Always 0, where Paper counts the world's loaded chunks.
            return 0;
        }

        @Override
        public int getTileEntityCount() {
            return 0;
        }

        @Override
        public Difficulty getDifficulty() {
            // Fixed NORMAL for every world, where Paper gives each world's own difficulty.
            return Difficulty.NORMAL;
        }
    }
}
