// Stand-in server: plug-ins, commands, events, permissions, players, worlds, services and the tick loop.
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Simulates a server in one object that registers itself with Bukkit when built and serves as
 * plug-in, service and scheduler manager at once. load reads plugin.yml through the given class
 * loader, creates the main class, records its commands, aliases and permission defaults, then
 * enables it, after optionally adding Vault (with the in-memory economy) and PlaceholderAPI
 * entries. Player actions such as join, chat, death and quit fire events through callEvent, which
 * runs matching handlers by priority. Scheduled work runs only when tick is called; settle keeps
 * ticking while one-off tasks are due next, and stop disables the plug-in and drops all tasks.
 */
public final class Host implements Server, PluginManager, ServicesManager, BukkitScheduler, GlobalRegionScheduler {
    private static Host current;

    private final Path dir;
    private final boolean echo;
    final List<String> output = Collections.synchronizedList(new ArrayList<>());
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    final List<String> consoleMessages = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Cmd> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final Map<UUID, SPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> known = new HashMap<>();
    private final Map<String, SWorld> worlds = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    /** Inventories of players who left, given back when they join again. */
    private final Map<UUID, ItemStack[]> playerData = new HashMap<>();
    private final Map<String, PlaceholderExpansion> expansions = new HashMap<>();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.seq));
    private long now;
    private long seq;
    private PluginDescriptionFile loading;
    JavaPlugin main;
    Eco economy;
    boolean running = true;

    final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            for (String line : message.split("\n")) {
                line = ChatColor.stripColor(line);
                synchronized (consoleMessages) { consoleMessages.add(line); }
                out("[CONSOLE] " + line);
            }
        }

        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public boolean hasPermission(String name) { return true; }
    };

    private record Cmd(PluginCommand command, String permission, String permissionMessage, String usage) {}

    private record Handler(Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled, Plugin plugin) {}

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public boolean isOnline() { return false; }
    }

    static final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable run;
        final long period;
        final long seq;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable run, long due, long period, long seq) {
            this.plugin = plugin;
            this.run = run;
            this.due = due;
            this.period = period;
            this.seq = seq;
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    /** A plug-in entry without code, for Vault and PlaceholderAPI. */
    private final class Plain implements Plugin {
        private final PluginDescriptionFile description;
        private final Logger logger;

        Plain(String name, String version) {
            description = new PluginDescriptionFile(name, version, null);
            logger = logger(name);
        }

        public String getName() { return description.getName(); }

        public PluginDescriptionFile getDescription() { return description; }

        public File getDataFolder() { return dataFolder(getName()); }

        public Logger getLogger() { return logger; }

        public Server getServer() { return Host.this; }

        public boolean isEnabled() { return true; }

        public InputStream getResource(String filename) { return null; }

        public void saveResource(String path, boolean replace) {}

        public void onEnable() {}

        public void onDisable() {}
    }

    Host(Path dir, boolean echo) {
        this.dir = dir;
        this.echo = echo;
        current = this;
        Bukkit.setServer(this);
    }

    public static Host current() { return current; }

    // ----- loading

    void load(ClassLoader loader, boolean vault, boolean economy, boolean papi) throws Exception {
        dir.resolve("plugins").toFile().mkdirs();
        if (vault) {
            Plugin v = add(new Plain("Vault", "1.7.3"));
            if (economy) register(Economy.class, this.economy = new Eco(), v, ServicePriority.Normal);
        }
        if (papi) add(new Plain("PlaceholderAPI", "2.11.6"));
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("no plugin.yml on the plug-in's class path");
            yml = new Yaml().load(in);
        }
        loading = new PluginDescriptionFile(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        try {
            main = (JavaPlugin) Class.forName(loading.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } finally {
            loading = null;
        }
        dataFolder(main.getName()).mkdirs();
        add(main);
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((name, v) -> {
                Map<?, ?> m = v instanceof Map<?, ?> x ? x : Map.of();
                Cmd cmd = new Cmd(new PluginCommand(String.valueOf(name), main), str(m.get("permission")),
                        str(m.get("permission-message")), str(m.get("usage")));
                commands.put(String.valueOf(name).toLowerCase(Locale.ROOT), cmd);
                Object aliases = m.get("aliases");
                for (Object a : aliases instanceof List<?> l ? l : aliases == null ? List.of() : List.of(aliases)) {
                    commands.putIfAbsent(String.valueOf(a).toLowerCase(Locale.ROOT), cmd);
                }
            });
        }
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((name, v) -> {
                Object d = v instanceof Map<?, ?> m ? m.get("default") : null;
                String value = d == null ? "op" : String.valueOf(d).toLowerCase(Locale.ROOT).replaceAll("[ _-]", "");
                permissionDefaults.put(String.valueOf(name).toLowerCase(Locale.ROOT),
                        value.equals("notop") || value.equals("!op") ? "not op" : value);
            });
        }
        setEnabled(main, true);
    }

    private static String str(Object o) { return o == null ? null : String.valueOf(o); }

    private Plugin add(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
        return plugin;
    }

    public PluginDescriptionFile loadingDescription() { return loading; }

    public File dataFolder(String plugin) { return dir.resolve("plugins").resolve(plugin).toFile(); }

    public Logger logger(String name) {
        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord r) {
                if (isLoggable(r.getLevel())) logLine(name, r.getLevel(), new SimpleFormatter().formatMessage(r), r.getThrown());
            }
        };
        logger.setUseParentHandlers(false);
        return logger;
    }

    private void setEnabled(JavaPlugin plugin, boolean on) {
        try {
            Method m = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
            m.setAccessible(true);
            m.invoke(plugin, on);
        } catch (InvocationTargetException e) {
            logLine(plugin.getName(), Level.SEVERE, "Error occurred while " + (on ? "enabling " : "disabling ") + plugin.getName(), e.getCause());
            if (on) disablePlugin(plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void stop() {
        if (!running) return;
        if (main != null) disablePlugin(main);
        for (SPlayer p : online.values()) p.online = false;
        online.clear();
        synchronized (tasks) { tasks.clear(); }
        running = false;
    }

    // ----- output

    void out(String line) {
        output.add(line);
        if (echo) System.out.println(line);
    }

    void logLine(String plugin, Level level, String message, Throwable thrown) {
        String line = "[" + level.getName() + "] " + (plugin == null ? "" : "[" + plugin + "] ") + message
                + (thrown == null ? "" : ": " + thrown);
        log.add(line);
        out(line);
        if (thrown != null && echo) thrown.printStackTrace();
    }

    void say(SPlayer player, String text) {
        player.messages.add(text);
        out("[" + player.name + "] " + text);
    }

    // ----- plug-ins, events, services

    @Override
    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                logLine(plugin.getName(), Level.SEVERE, "Invalid event handler " + m, null);
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(listener, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled(), plugin));
        }
    }

    public void unregister(Listener listener) { handlers.removeIf(h -> h.listener == listener); }

    @Override
    public void callEvent(Event event) {
        List<Handler> matching = handlers.stream().filter(h -> h.type.isInstance(event))
                .sorted(Comparator.comparing(Handler::priority)).toList();
        for (Handler h : matching) {
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                logLine(h.plugin.getName(), Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin jp && jp.isEnabled()) setEnabled(jp, false);
        handlers.removeIf(h -> h.plugin == plugin);
        services.values().removeIf(r -> r.getPlugin() == plugin);
        synchronized (tasks) { tasks.forEach(t -> { if (t.plugin == plugin) t.cancelled = true; }); }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        RegisteredServiceProvider<?> old = services.get(service);
        // Keeps one provider per service: a new one replaces the old when its priority is equal or
        // higher, so at equal priority the later registration wins, whereas Bukkit keeps every
        // provider and returns the earlier of equal-priority ones.
        if (old == null || old.getPriority().compareTo(priority) <= 0) {
            services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    public boolean register(PlaceholderExpansion expansion) {
        if (getPlugin("PlaceholderAPI") == null) return false;
        expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    public PlaceholderExpansion expansion(String identifier) { return expansions.get(identifier.toLowerCase(Locale.ROOT)); }

    // ----- the server

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public ServicesManager getServicesManager() { return this; }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() { return this; }

    @Override
    public Player getPlayer(UUID id) { return online.get(id); }

    @Override
    public Player getPlayerExact(String name) {
        for (SPlayer p : online.values()) if (p.name.equalsIgnoreCase(name)) return p;
        return null;
    }

    SPlayer player(String name) {
        Player p = getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return (SPlayer) p;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        SPlayer p = online.get(id);
        return p != null ? p : new Offline(id, known.get(id));
    }

    OfflinePlayer offline(String name) {
        Player p = getPlayerExact(name);
        return p != null ? p : new Offline(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), name);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new SInventory(size, owner, title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Cmd cmd = commands.get(name.toLowerCase(Locale.ROOT));
        return cmd == null ? null : cmd.command;
    }

    World world(String name) { return worlds.computeIfAbsent(name, n -> new SWorld(this, n)); }

    /**
     * Only the plugin.yml default and op status decide here; permission attachments and children
     * listed in plugin.yml are not applied, unlike Bukkit.
     */
    boolean permitted(SPlayer player, String permission) {
        boolean op = ops.contains(player.id);
        return switch (permissionDefaults.getOrDefault(permission.toLowerCase(Locale.ROOT), "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    // ----- player actions

    SPlayer join(String name, String world, double x, double y, double z) {
        // No login or join events are fired when a player joins here, unlike a real server.
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        SPlayer p = new SPlayer(this, name, new Location(world(world), x, y, z));
        ItemStack[] saved = playerData.get(p.id);
        if (saved != null) for (int i = 0; i < saved.length; i++) p.inventory.setItem(i, saved[i]);
        online.put(p.id, p);
        known.put(p.id, name);
        return p;
    }

    void op(String name) { ops.add(offline(name).getUniqueId()); }

    void quit(SPlayer p) {
        callEvent(new PlayerQuitEvent(p));
        p.closeInventory();
        playerData.put(p.id, p.inventory.getContents());
        online.remove(p.id);
        p.online = false;
    }

    void die(SPlayer p, boolean keep) {
        p.dead = true;
        List<ItemStack> drops = new ArrayList<>();
        if (!keep) for (ItemStack s : p.inventory.getContents()) if (s != null) drops.add(s.clone());
        PlayerDeathEvent event = new PlayerDeathEvent(p, drops, keep);
        callEvent(event);
        if (!event.getKeepInventory()) p.inventory.clear();
        for (ItemStack drop : event.getDrops()) p.getWorld().dropItemNaturally(p.getLocation(), drop);
        p.closeInventory();
        // The player counts as alive again straight away; there is no respawn step as on a real
        // server.
        p.dead = false;
    }

    void teleport(SPlayer p, String world, double x, double y, double z) {
        World from = p.getWorld();
        // No PlayerTeleportEvent is fired here, only the world-change event, unlike a real
        // teleport.
        p.location = new Location(world(world), x, y, z);
        if (from != p.getWorld()) callEvent(new PlayerChangedWorldEvent(p));
    }

    void chat(SPlayer p, String text) {
        if (text.startsWith("/")) {
            dispatch(p, text.substring(1));
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(p, text);
        callEvent(event);
        if (!event.isCancelled()) logLine(null, Level.INFO, "<" + p.name + "> " + text, null);
    }

    void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        Cmd cmd = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        PluginCommand command = cmd.command;
        if (!command.getPlugin().isEnabled()) {
            sender.sendMessage("Cannot execute command '" + words[0] + "' in plugin " + command.getPlugin().getName() + " - plugin is disabled.");
            return;
        }
        if (cmd.permission != null && !sender.hasPermission(cmd.permission)) {
            sender.sendMessage(cmd.permissionMessage != null ? cmd.permissionMessage
                    : "I'm sorry, but you do not have permission to perform this command.");
            return;
        }
        CommandExecutor executor = command.getExecutor();
        try {
            boolean ok = executor != null && executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
            if (!ok && cmd.usage != null && !cmd.usage.isEmpty()) sender.sendMessage(cmd.usage.replace("<command>", words[0]));
        } catch (RuntimeException e) {
            logLine(command.getPlugin().getName(), Level.SEVERE, "Unhandled exception executing command '/" + line + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    List<String> tab(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Cmd cmd = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (cmd == null || words.length < 2 || cmd.permission != null && !sender.hasPermission(cmd.permission)) return List.of();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = cmd.command;
        TabCompleter completer = command.getTabCompleter() != null ? command.getTabCompleter()
                : command.getExecutor() instanceof TabCompleter t ? t : null;
        List<String> result = completer == null ? null : completer.onTabComplete(sender, command, words[0], args);
        if (result != null) return result;
        List<String> names = new ArrayList<>();
        for (SPlayer p : online.values()) {
            if (p.name.toLowerCase(Locale.ROOT).startsWith(args[args.length - 1].toLowerCase(Locale.ROOT))) names.add(p.name);
        }
        return names;
    }

    // ----- ticks

    private Task schedule(Plugin plugin, Runnable run, long delay, long period) {
        synchronized (tasks) {
            Task t = new Task(plugin, run, now + Math.max(1, delay), period, seq++);
            tasks.add(t);
            return t;
        }
    }

    void tick() {
        long tick;
        synchronized (tasks) { tick = ++now; }
        while (true) {
            Task t;
            synchronized (tasks) {
                t = tasks.peek();
                if (t == null || t.due > tick) return;
                tasks.poll();
            }
            if (t.cancelled) continue;
            try {
                t.run.run();
            } catch (Throwable e) {
                logLine(t.plugin.getName(), Level.SEVERE, "A task of " + t.plugin.getName() + " threw an exception", e);
            }
            if (t.period > 0 && !t.cancelled) {
                synchronized (tasks) {
                    t.due = tick + t.period;
                    tasks.add(t);
                }
            }
        }
    }

    /** Runs ticks while one-off tasks are due on the next tick, so a chain of hops completes. */
    void settle() {
        for (int i = 0; i < 200 && running; i++) {
            synchronized (tasks) {
                if (tasks.stream().noneMatch(t -> !t.cancelled && t.period <= 0 && t.due <= now + 1)) return;
            }
            tick();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    ScheduledTask folia(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
        Task[] t = new Task[1];
        ScheduledTask handle = () -> {
            if (t[0].cancelled) return ScheduledTask.CancelledState.CANCELLED_ALREADY;
            t[0].cancel();
            return ScheduledTask.CancelledState.CANCELLED_BY_CALLER;
        };
        t[0] = schedule(plugin, () -> task.accept(handle), delay, period);
        return handle;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return folia(plugin, task, 1, 0); }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay) {
        if (delay < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        return folia(plugin, task, delay, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
        if (delay < 1 || period < 1) throw new IllegalArgumentException("Initial delay and period ticks may not be <= 0");
        return folia(plugin, task, delay, period);
    }
}
