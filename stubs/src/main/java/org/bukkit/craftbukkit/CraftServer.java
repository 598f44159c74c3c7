/*
 * Stand-in server (stubs/): does the host's part for the plugin. Loads plugin jars (plugin.yml),
 * gives each its data folder plugins/<name>/, enables and disables them, keeps the command map,
 * the players and the schedulers, sends command trees, and takes console lines (see README).
 */
package org.bukkit.craftbukkit;

import com.destroystokyo.paper.event.brigadier.AsyncPlayerSendCommandsEvent;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class CraftServer implements Server {

    private final File root;
    private final boolean folia;
    private final boolean commandSendEvent;
    private final boolean asyncCommandsEvent;
    private final PrintStream out;
    private final List<String> output = new ArrayList<>();
    private final CraftScheduler scheduler = new CraftScheduler();
    private final CommandMap commandMap = new CommandMap();
    private final PluginManager pluginManager;
    private final Map<String, CraftPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public boolean hasPermission(final String permission) { return true; }

        @Override
        public void sendMessage(final Component message) {
            for (final String line : PlainTextComponentSerializer.plainText().serialize(message).split("\n")) {
                print("[console] " + line);
            }
        }
    };

    /**
     * @param root             working folder; plugins get plugins/<name>/ under it
     * @param folia            a Folia server: Folia's marker class exists for the plugins
     * @param commandSendEvent false for a server without PlayerCommandSendEvent
     * @param asyncCommandsEvent false for a server without AsyncPlayerSendCommandsEvent
     * @param out              where every line is printed
     */
    public CraftServer(final File root, final boolean folia, final boolean commandSendEvent,
                       final boolean asyncCommandsEvent, final PrintStream out) {
        this.root = root;
        this.folia = folia;
        this.commandSendEvent = commandSendEvent;
        this.asyncCommandsEvent = asyncCommandsEvent;
        this.out = out;
        final Set<Class<?>> missingEvents = new HashSet<>();
        if (!commandSendEvent) missingEvents.add(PlayerCommandSendEvent.class);
        if (!asyncCommandsEvent) missingEvents.add(AsyncPlayerSendCommandsEvent.class);
        this.pluginManager = new PluginManager(this, missingEvents);
        Bukkit.setServer(this);
        vanilla("bukkit", "help", "true", (s, a) -> "Type /<command> to run a command; tab shows the commands you can use.");
        vanilla("bukkit", "plugins", "op", (s, a) -> "Plugins (" + pluginManager.getPlugins().length + "): "
                + String.join(", ", Arrays.stream(pluginManager.getPlugins()).map(Plugin::getName).toList()), "pl");
        vanilla("bukkit", "version", "op", (s, a) -> "This server is running " + getName() + " version " + getVersion(), "ver", "about");
        // Unlike the real tp and give, these two only echo their arguments back to the sender:
        // nobody is moved and no item is given.
        vanilla("minecraft", "tp", "op", (s, a) -> "Teleported " + s.getName() + " to " + String.join(" ", a));
        vanilla("minecraft", "give", "op", (s, a) -> "Gave " + String.join(" ", a));
        scheduler.start();
    }

    private void vanilla(final String prefix, final String name, final String permissionDefault,
                         final BiFunction<CommandSender, String[], String> action, final String... aliases) {
        final String permission = prefix + ".command." + name;
        permissionDefaults.put(permission, permissionDefault);
        final Command command = new Command(name) {
            @Override
            public boolean execute(final CommandSender sender, final String label, final String[] args) {
                sender.sendMessage(Component.text(testPermissionSilent(sender) ? action.apply(sender, args)
                        : "I'm sorry, but you do not have permission to perform this command."));
                return true;
            }
        };
        command.setPermission(permission);
        command.setAliases(List.of(aliases));
        commandMap.register(prefix, command);
    }

    // -- Output ------------------------------------------------------------

    public void print(final String line) {
        synchronized (output) {
            output.add(line);
            out.println(line);
        }
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    private Logger logger(final String name) {
        final Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord r) {
                print("[" + r.getLevel().getName() + "] [" + name + "] " + r.getMessage());
                // Only the throwable's toString is printed, with no stack trace, where a real
                // server log shows the whole trace.
                if (r.getThrown() != null) print("[" + r.getLevel().getName() + "] [" + name + "] " + r.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // -- Plugins -----------------------------------------------------------

    /** Loads the plugin whose plugin.yml lies at that jar or folder, and enables it. */
    public JavaPlugin loadPlugin(final URL location) throws Exception {
        final PluginClassLoader loader = new PluginClassLoader(location, getClass().getClassLoader(), folia);
        final PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        permissionDefaults.putAll(description.getPermissionDefaults());
        final JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        return enable(plugin, description);
    }

    /** Enables the stand-ins named by --with: PacketEvents, PlaceholderAPI, LuckPerms. */
    public void enableStandIns(final Collection<String> names) {
        for (final String name : names) {
            switch (name) {
                case "PacketEvents" -> enableStandIn(new StandInPlugin(name, List.of("sendtree"),
                        () -> PacketEvents.setAPI(new PacketEvents()), () -> PacketEvents.setAPI(null), (sender, c, label, args) -> {
                            final CraftPlayer p = args.length == 1 ? players.get(args[0].toLowerCase(Locale.ROOT)) : null;
                            if (p != null) sendPacket(p, tree(usableLabels(p)));
                            return p != null;
                        }));
                case "PlaceholderAPI" -> enableStandIn(new StandInPlugin(name, List.of(), () -> { }, PlaceholderAPI::unregisterAll));
                case "LuckPerms" -> enableStandIn(new LuckPermsStandIn());
                default -> print("[WARNING] No stand-in for " + name);
            }
        }
    }

    private void enableStandIn(final StandInPlugin plugin) {
        enable(plugin, plugin.standInDescription());
    }

    private JavaPlugin enable(final JavaPlugin plugin, final PluginDescriptionFile description) {
        final File dataFolder = new File(root, "plugins/" + description.getName());
        plugin.init(this, description, dataFolder, logger(description.getName()));
        return scheduler.callOnMain(() -> {
            pluginManager.enablePlugin(plugin);
            return plugin;
        });
    }

    /** Disables every plugin, last enabled first, and stops the threads. */
    public void stop() {
        scheduler.callOnMain(() -> {
            final List<Plugin> all = new ArrayList<>(List.of(pluginManager.getPlugins()));
            Collections.reverse(all);
            for (final Plugin p : all) pluginManager.disablePlugin(p);
            return null;
        });
        scheduler.shutdown();
    }

    /** Whether a player without that node set has it: the plugin.yml default, else only ops. */
    public boolean permissionDefault(final String node, final boolean op) {
        final String def = permissionDefaults.get(node.toLowerCase(Locale.ROOT));
        if (def == null) return op;
        // Bukkit's PermissionDefault also accepts other spellings, such as notop, isop or
        // operator, after stripping everything but letters and !; here only these four spellings
        // count, and anything else, notop included, falls back to op.
        return switch (def.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    // -- Command tree ------------------------------------------------------

    /**
     * Sends the player the commands they may use: PlayerCommandSendEvent, then
     * AsyncPlayerSendCommandsEvent off the main thread, then PacketEvents' DeclareCommands packet.
     */
    public void sendCommands(final CraftPlayer player) {
        final Set<String> labels = usableLabels(player);
        if (commandSendEvent) {
            pluginManager.callEvent(new PlayerCommandSendEvent(player, labels));
        }
        final RootCommandNode<Object> tree = tree(labels);
        if (asyncCommandsEvent) {
            scheduler.runAsyncAndWait(() -> pluginManager.callEvent(new AsyncPlayerSendCommandsEvent<>(player, tree)));
        }
        sendPacket(player, tree);
    }

    private Set<String> usableLabels(final CraftPlayer player) {
        final Set<String> labels = new TreeSet<>();
        for (final Map.Entry<String, Command> e : Map.copyOf(commandMap.getKnownCommands()).entrySet()) {
            if (e.getValue().testPermissionSilent(player)) labels.add(e.getKey());
        }
        return labels;
    }

    private static RootCommandNode<Object> tree(final Set<String> labels) {
        final RootCommandNode<Object> tree = new RootCommandNode<>();
        // Each label becomes a bare literal with no argument nodes below it, where a real server's
        // tree also carries argument nodes so the client can complete past the command name.
        for (final String label : labels) tree.addChild(new LiteralCommandNode<>(label));
        return tree;
    }

    /** The DeclareCommands packet: through PacketEvents' listeners, then to the client unless cancelled. */
    private void sendPacket(final CraftPlayer player, final RootCommandNode<Object> tree) {
        final PacketEvents packetEvents = PacketEvents.getAPI();
        if (packetEvents != null) {
            final PacketSendEvent packet = new PacketSendEvent(player, PacketType.Play.Server.DECLARE_COMMANDS, tree);
            packetEvents.getEventManager().callSend(packet);
            if (packet.isCancelled()) {
                print("[PacketEvents] DeclareCommands packet to " + player.getName() + " cancelled");
                return;
            }
        }
        player.receiveCommands(tree.getChildren().stream().map(CommandNode::getName).sorted().toList());
    }

    // -- Console -----------------------------------------------------------

    /** Runs one console line (see README); waits until the main thread has handled it. */
    public void console(final String line) throws InterruptedException {
        final String[] a = line.stripLeading().split("\\s+", 3);
        if (a[0].equals("wait")) {
            Thread.sleep(Long.parseLong(a[1]));
            return;
        }
        scheduler.callOnMain(() -> {
            handle(line.strip(), a);
            return null;
        });
    }

    private void handle(final String line, final String[] a) {
        final String rest = a.length > 2 ? a[2] : "";
        switch (a[0]) {
            case "join" -> {
                final CraftPlayer p = new CraftPlayer(this, a[1], rest.equals("op"));
                players.put(a[1].toLowerCase(Locale.ROOT), p);
                pluginManager.callEvent(new PlayerJoinEvent(p));
                sendCommands(p);
            }
            case "plugin" -> enableStandIn(new StandInPlugin(a[1], rest.isEmpty() ? List.of() : List.of(rest.split("\\s+")), () -> { }, () -> { }));
            default -> {
                if (!List.of("quit", "op", "deop", "perm", "lp", "as", "tab", "commands", "papi").contains(a[0])) {
                    // This event carries neither sender nor command, and its outcome is not read,
                    // so the line is dispatched whatever a listener does; a real server skips a
                    // cancelled console command.
                    pluginManager.callEvent(new ServerCommandEvent());
                    commandMap.dispatch(console, line);
                    return;
                }
                final CraftPlayer p = a.length > 1 ? players.get(a[1].toLowerCase(Locale.ROOT)) : null;
                if (p == null) {
                    print("[console] No player by that name is online");
                    return;
                }
                handlePlayer(a[0], p, rest);
            }
        }
    }

    private void handlePlayer(final String what, final CraftPlayer p, final String rest) {
        final String[] args = rest.split("\\s+");
        switch (what) {
            case "quit" -> {
                pluginManager.callEvent(new PlayerQuitEvent(p));
                p.setOnline(false);
                players.remove(p.getName().toLowerCase(Locale.ROOT));
            }
            case "op", "deop" -> {
                // A real server sends the player's command tree again when op status changes; here
                // nothing is resent until the player joins or the commands console line is run.
                p.setOp(what.equals("op"));
                print("[console] " + (what.equals("op") ? "Made " : "Made no longer ") + p.getName() + " a server operator");
            }
            case "perm" -> p.setPermission(args[0], Boolean.parseBoolean(args[1]));
            case "lp" -> {
                if (pluginManager.isPluginEnabled("LuckPerms")) {
                    ((LuckPermsStandIn) pluginManager.getPlugin("LuckPerms")).setPermission(p, args[0], Boolean.parseBoolean(args[1]));
                } else {
                    print("[console] LuckPerms is not installed");
                }
            }
            case "as" -> {
                if (!rest.startsWith("/")) {
                    // Plain chat is only printed and fires no chat event, unlike on a real server,
                    // so chat listeners never see it.
                    print("<" + p.getName() + "> " + rest);
                    return;
                }
                final PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, rest);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) commandMap.dispatch(p, event.getMessage().substring(1));
            }
            case "tab" -> {
                final String partial = rest.startsWith("/") ? rest.substring(1) : rest;
                final List<String> suggestions = partial.contains(" ")
                        ? commandMap.tabComplete(p, partial)
                        : p.knownCommands().stream().filter(c -> c.startsWith(partial.toLowerCase(Locale.ROOT))).toList();
                print("[" + p.getName() + " tab] " + String.join(", ", suggestions));
            }
            case "commands" -> sendCommands(p);
            case "papi" -> print(pluginManager.isPluginEnabled("PlaceholderAPI")
                    ? "[papi] " + PlaceholderAPI.setPlaceholders(p, rest)
                    : "[console] PlaceholderAPI is not installed");
            default -> throw new IllegalStateException(what);
        }
    }

    // -- Server ------------------------------------------------------------

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public CommandMap getCommandMap() { return commandMap; }

    @Override
    public CraftScheduler getScheduler() { return scheduler; }

    @Override
    public RegionScheduler getRegionScheduler() { return scheduler; }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }

    @Override
    public AsyncScheduler getAsyncScheduler() { return scheduler; }

    @Override
    public boolean isPrimaryThread() { return scheduler.isMainThread(); }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    @Override
    public Player getPlayer(final UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(final String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    /**
     * A fixed name, where Paper returns Paper, so code that matches on the server name sees
     * neither.
     */
    @Override
    public String getName() { return "StandIn-Paper"; }

    @Override
    public String getVersion() { return "1.21.8-standin (MC: 1.21.8)"; }

    /**
     * Always true, where a real server reads online-mode from its properties file.
     */
    @Override
    public boolean getOnlineMode() { return true; }

    @Override
    public File getUpdateFolderFile() { return new File(root, "plugins/update"); }
}
