/*
 * Bootstraps and tears down a Bukkit plugin that hides plugins and commands from players and
 * substitutes the server brand, version and plugin list they see. onEnable builds every service in
 * dependency order (config first, then permission, group and filter engines, then the hiding and
 * spoofing services, packet hooks, listeners, the command, the public API and background tasks),
 * and sets a completion flag only at the end. Any RuntimeException during startup disables the
 * plugin, and onDisable stops only what was already created, using null checks on each field.
 * reload re-reads configuration into the existing objects and clears caches.
 */
package com.norsarel.plhidepro;

import com.norsarel.plhidepro.api.PLHideProAPI;
import com.norsarel.plhidepro.api.PLHideProServiceProvider;
import com.norsarel.plhidepro.brigadier.BrigadierTreeFilter;
import com.norsarel.plhidepro.cache.CacheManager;
import com.norsarel.plhidepro.commands.PLHideCommand;
import com.norsarel.plhidepro.config.ConfigManager;
import com.norsarel.plhidepro.config.DynamicConfigWatcher;
import com.norsarel.plhidepro.filters.FilterEngine;
import com.norsarel.plhidepro.groups.GroupManager;
import com.norsarel.plhidepro.listeners.AsyncCommandSendListener;
import com.norsarel.plhidepro.listeners.BrandListener;
import com.norsarel.plhidepro.listeners.CommandExecutionListener;
import com.norsarel.plhidepro.listeners.CommandSendListener;
import com.norsarel.plhidepro.listeners.PlayerJoinListener;
import com.norsarel.plhidepro.listeners.PlayerQuitListener;
import com.norsarel.plhidepro.listeners.PluginListListener;
import com.norsarel.plhidepro.metrics.MetricsManager;
import com.norsarel.plhidepro.packets.BrandPacketInjector;
import com.norsarel.plhidepro.packets.PacketEventsBridge;
import com.norsarel.plhidepro.permissions.PermissionResolver;
import com.norsarel.plhidepro.placeholder.PlaceholderExpansionImpl;
import com.norsarel.plhidepro.platform.Platform;
import com.norsarel.plhidepro.platform.SchedulerAdapter;
import com.norsarel.plhidepro.platform.SchedulerAdapterFactory;
import com.norsarel.plhidepro.services.BrandSpoofService;
import com.norsarel.plhidepro.services.CommandHidingService;
import com.norsarel.plhidepro.services.PluginHidingService;
import com.norsarel.plhidepro.spoof.PluginListSpoof;
import com.norsarel.plhidepro.spoof.VersionSpoof;
import com.norsarel.plhidepro.util.AutoUpdater;
import com.norsarel.plhidepro.util.DebugLogger;
import com.norsarel.plhidepro.util.UpdateChecker;
import com.norsarel.plhidepro.version.VersionInfo;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Plugin entry point.
 *
 * <p>Lifecycle:</p>
 * <ol>
 *   <li>{@link #onEnable()} – detect platform, create services in dependency
 *       order, register listeners/commands, register API, kick updater+metrics</li>
 *   <li>{@link #onDisable()} – stop async tasks, unregister API, and shut down
 *       the cache manager.</li>
 * </ol>
 */
public final class PLHidePro extends JavaPlugin {

    /**
     * Static handle returned by get(); set at the start of onEnable and cleared at the end of
     * onDisable, so it is null before enabling and after disabling, and onDisable compares it with
     * this to run only once.
     */
    private static PLHidePro instance;

    // -- Core services ---------------------------------------------------
    private SchedulerAdapter scheduler;
    /**
     * Starts with debug output off and is switched to the configured value after the configs load,
     * both at startup and on every reload.
     */
    private DebugLogger      debugLogger;
    /**
     * Owns the loaded configuration; every later service reads its settings from here, so it must
     * load before any of them is built.
     */
    private ConfigManager    configManager;
    /**
     * Shared cache passed to the permission, group, filter and tree-filter components; reload
     * clears it, and it is shut down last in onDisable.
     */
    private CacheManager     cacheManager;

    private FilterEngine       filterEngine;
    private GroupManager       groupManager;
    private PermissionResolver permissionResolver;
    /**
     * Filters the command tree sent to players, combining filter rules, groups and permission
     * checks; reload bumps its generation after the rules change.
     */
    private BrigadierTreeFilter brigadierTreeFilter;

    private PluginHidingService   pluginHidingService;
    private CommandHidingService  commandHidingService;
    private BrandSpoofService     brandSpoofService;

    private PluginListSpoof   pluginListSpoof;
    private VersionSpoof      versionSpoof;
    private PacketEventsBridge packetEventsBridge;

    /**
     * Receives its brand lines and update period once at startup; reload pushes new values through
     * updateBrand rather than rebuilding it.
     */
    private BrandPacketInjector brandPacketInjector;

    private PLHideProAPI api;
    private UpdateChecker  updateChecker;
    private AutoUpdater    autoUpdater;
    private MetricsManager metricsManager;
    /**
     * Stays null unless PlaceholderAPI was enabled at startup, which is why onDisable checks it
     * before unregistering.
     */
    private PlaceholderExpansionImpl placeholderExpansion;
    /**
     * Stays null when the watcher threw IOException on start; the startup banner reports dynamic
     * reload as OFF in that case.
     */
    private DynamicConfigWatcher configWatcher;

    /**
     * Set to true only as the last step of a successful onEnable.
     */
    private volatile boolean enabled = false;

    @Override
    public void onEnable() {
        instance = this;
        // Startup timestamp in nanoseconds, turned into whole milliseconds for the banner once
        // every step has succeeded.
        long start = System.nanoTime();

        getLogger().info("========================================");
        getLogger().info("  PL-Hide-Pro v" + getVersion());
        getLogger().info("  Premium command & plugin hiding");
        getLogger().info("  Author: NightOwl");
        getLogger().info("  Platform: " + Platform.detect());
        getLogger().info("========================================");

        // Only RuntimeException is caught here, so one failing step aborts the rest of startup,
        // and the handler below disables the plugin.
        try {
            // 1. Platform / scheduler / logger / config
            scheduler = SchedulerAdapterFactory.create();
            // Created with debug off, because the config that decides debug has not been loaded
            // yet; the setEnabled call after loadAll applies the real setting.
            debugLogger = new DebugLogger(this, false);
            configManager = new ConfigManager(this, debugLogger);
            cacheManager = new CacheManager(this, debugLogger);

            // Load configs before constructing services
            configManager.loadAll();
            debugLogger.setEnabled(configManager.isDebugEnabled());

            // 2. Core engines
            permissionResolver = new PermissionResolver(this, debugLogger, cacheManager);
            // Missing "filters.op-bypass" defaults to true, so operators bypass filtering unless
            // the config turns it off.
            permissionResolver.setOpBypassEnabled(configManager.main().getBoolean("filters.op-bypass", true));
            groupManager = new GroupManager(this, debugLogger, configManager, cacheManager);
            filterEngine = new FilterEngine(this, debugLogger, configManager, cacheManager);
            // The tree filter is built before groups and rules are loaded; it holds the engine
            // objects themselves, so the load calls below fill the same instances it uses.
            brigadierTreeFilter = new BrigadierTreeFilter(this, debugLogger, filterEngine,
                    groupManager, permissionResolver, cacheManager);

            // Groups load before filter rules, and both load after loadAll, because they read the
            // freshly loaded configuration.
            groupManager.load();
            filterEngine.load();

            // 3. Hiding services
            pluginHidingService = new PluginHidingService(this, debugLogger, configManager, filterEngine);
            commandHidingService = new CommandHidingService(this, debugLogger, filterEngine, permissionResolver);
            brandSpoofService = new BrandSpoofService(this, debugLogger, configManager);

            // Built after pluginHidingService because it takes that service as a dependency; the
            // three initialize calls below run only once all hiding services exist.
            pluginListSpoof = new PluginListSpoof(this, debugLogger, configManager, pluginHidingService);
            versionSpoof = new VersionSpoof(this, debugLogger, configManager);

            pluginHidingService.initialize();
            commandHidingService.initialize();
            brandSpoofService.initialize();

            // 4. Packet bridges
            packetEventsBridge = new PacketEventsBridge(this, debugLogger, brigadierTreeFilter);
            packetEventsBridge.initialize();
            // Brand lines and update period are read after brandSpoofService.initialize, so the
            // injector starts with the configured values.
            brandPacketInjector = new BrandPacketInjector(
                    this,
                    debugLogger,
                    brandSpoofService.brandLines(),
                    brandSpoofService.updatePeriodMs());
            brandPacketInjector.start();

            // 5. Bukkit listeners
            registerListeners();

            // 6. Commands
            registerCommands();

            // 7. API
            api = new PLHideProAPI(this, filterEngine, groupManager, permissionResolver);
            // The API is published only after the filter, group and permission components are
            // loaded, so external callers never see them empty.
            PLHideProServiceProvider.register(api);

            // 8. Update checker + auto-updater
            updateChecker = new UpdateChecker(this, debugLogger, configManager);
            updateChecker.start();
            autoUpdater = new AutoUpdater(this, debugLogger, configManager);
            autoUpdater.start();

            // 9. Metrics
            metricsManager = new MetricsManager(this);
            metricsManager.start();

            // 10. PlaceholderAPI (optional)
            if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                placeholderExpansion = new PlaceholderExpansionImpl(this);
                placeholderExpansion.register();
                getLogger().info("PlaceholderAPI expansion registered.");
            } else {
                debugLogger.debug("PlaceholderAPI not detected; skipping expansion");
            }

            // 11. Dynamic config reloading
            try {
                configWatcher = new DynamicConfigWatcher(this, debugLogger);
                configWatcher.start();
            } catch (IOException ioe) {
                debugLogger.warn("Failed to start dynamic config watcher: " + ioe.getMessage());
            }

            // Reached only when every step above has finished without an exception; isFullyEnabled
            // reports this flag.
            enabled = true;
            // Integer division truncates to whole milliseconds, for example 42_750_000 ns gives 42
            // ms.
            long elapsed = (System.nanoTime() - start) / 1_000_000L;

            getLogger().info("========================================");
            getLogger().info("  PL-Hide-Pro enabled in " + elapsed + " ms");
            getLogger().info("  Platform : " + Platform.detect());
            getLogger().info("  Debug    : " + (debugLogger.isEnabled() ? "ON" : "OFF"));
            getLogger().info("  OP Bypass: " + (permissionResolver.isOpBypassEnabled() ? "ON" : "OFF"));
            // Missing "filters.default-hide" is reported as OFF, matching the false default used
            // here.
            getLogger().info("  Def-Hide : " + (configManager.main().getBoolean("filters.default-hide", false) ? "ON" : "OFF"));
            getLogger().info("  Groups   : " + groupManager.all().size());
            getLogger().info("  Rules    : " + filterEngine.rules().size());
            getLogger().info("  PE       : " + (packetEventsBridge.isActive() ? "YES" : "NO"));
            getLogger().info("  LuckPerms: " + (permissionResolver.luckPermsBridge().isHooked() ? "YES" : "NO"));
            getLogger().info("  AutoUpdt : " + (autoUpdater.isAutoUpdateEnabled() ? "ON" : "OFF"));
            getLogger().info("  DynReload: " + (configWatcher != null ? "ON" : "OFF"));
            getLogger().info("========================================");

            debugLogger.debug("Startup completed in " + elapsed + " ms");

        } catch (RuntimeException e) {
            getLogger().severe("========================================");
            getLogger().severe("  PL-Hide-Pro failed to start:");
            getLogger().severe("  " + e.getMessage());
            getLogger().severe("========================================");
            // Prints the full stack trace in addition to the message, since the message alone may
            // be null or too short to locate the failure.
            e.printStackTrace();
            // This triggers onDisable, which stops whatever was started before the failure.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Runs after any onEnable, failed or not, and only once.
        if (instance != this) return;
        getLogger().info("Disabling PL-Hide-Pro...");

        // Each shutdown step has its own try, so an exception in one never skips the rest; the
        // null checks cover fields left unset when onEnable failed partway.
        try { if (updateChecker != null) updateChecker.stop(); } catch (RuntimeException ignored) { }
        try { if (autoUpdater != null)   autoUpdater.stop(); }   catch (RuntimeException ignored) { }
        try { if (configWatcher != null) configWatcher.stop(); } catch (RuntimeException ignored) { }
        try { if (metricsManager != null) metricsManager.shutdown(); } catch (RuntimeException ignored) { }
        try { if (placeholderExpansion != null) placeholderExpansion.unregister(); } catch (RuntimeException ignored) { }
        // Only the packet bridge and brand injector failures are logged; failures in the other
        // shutdown steps are swallowed silently.
        try { if (packetEventsBridge != null) packetEventsBridge.shutdown(); }
        catch (RuntimeException e) { getLogger().warning("Error shutting down PacketEvents bridge: " + e.getMessage()); }
        try { if (brandPacketInjector != null) brandPacketInjector.stop(); }
        catch (RuntimeException e) { getLogger().warning("Error shutting down brand injector: " + e.getMessage()); }
        try { PLHideProServiceProvider.unregister(); } catch (RuntimeException ignored) { }
        // The cache is shut down last, after every task and hook that might still read from it has
        // been stopped.
        try { if (cacheManager != null) cacheManager.shutdown(); } catch (RuntimeException ignored) { }

        enabled = false;
        // Clearing the instance makes get() return null and makes any further onDisable call
        // return at the guard above.
        instance = null;
        getLogger().info("PL-Hide-Pro disabled.");
    }

    /** Perform a full soft reload without disabling the plugin. */
    public void reload() {
        // Must only run after a successful onEnable: the logger, config, group, filter, cache and
        // tree-filter fields are used without null checks.
        debugLogger.info("Reloading PL-Hide-Pro...");
        configManager.loadAll();
        debugLogger.setEnabled(configManager.isDebugEnabled());

        if (permissionResolver != null) {
            // Re-applies the op-bypass setting, defaulting to true as at startup, so a config
            // change takes effect without restarting.
            permissionResolver.setOpBypassEnabled(configManager.main().getBoolean("filters.op-bypass", true));
        }

        groupManager.load();
        filterEngine.load();
        // The cache is cleared after the groups and rules are reloaded, so no result computed from
        // the old rules survives, and the tree filter's generation is bumped next for the same
        // reason.
        cacheManager.invalidateAll();
        brigadierTreeFilter.bumpGeneration();

        if (pluginListSpoof != null) pluginListSpoof.reload();
        if (versionSpoof != null) versionSpoof.reload();
        // brandSpoofService reloads before the injector update below, so updateBrand receives the
        // new brand lines and period rather than the old ones.
        if (brandSpoofService != null) brandSpoofService.reload();
        if (pluginHidingService != null) pluginHidingService.reload();
        if (commandHidingService != null) commandHidingService.reload();

        if (brandPacketInjector != null) {
            brandPacketInjector.updateBrand(
                    brandSpoofService.brandLines(),
                    brandSpoofService.updatePeriodMs());
        }

        debugLogger.info("Reload complete.");
    }

    // -- Registration helpers --------------------------------------------

    private void registerListeners() {
        // The same manager handles both the listeners that are always registered and the optional
        // command-send listeners chosen by event availability.
        PluginManager pm = Bukkit.getPluginManager();

        pm.registerEvents(new PlayerJoinListener(this, cacheManager, permissionResolver), this);
        pm.registerEvents(new PlayerQuitListener(this, cacheManager), this);

        pm.registerEvents(new CommandExecutionListener(this, filterEngine, permissionResolver), this);
        pm.registerEvents(new PluginListListener(this, pluginListSpoof), this);
        pm.registerEvents(new BrandListener(this, brandSpoofService, brandPacketInjector), this);

        // Prefer PlayerCommandSendEvent if it exists on this build; otherwise
        // fall back to Paper's AsyncPlayerSendCommandsEvent.
        boolean commandSendRegistered = registerIfAvailable(
                pm,
                "org.bukkit.event.player.PlayerCommandSendEvent",
                () -> pm.registerEvents(new CommandSendListener(this, brigadierTreeFilter, permissionResolver), this),
                "PlayerCommandSendEvent");

        if (!commandSendRegistered) {
            commandSendRegistered = registerIfAvailable(
                    pm,
                    "com.destroystokyo.paper.event.brigadier.AsyncPlayerSendCommandsEvent",
                    () -> pm.registerEvents(new AsyncCommandSendListener(this, brigadierTreeFilter, permissionResolver), this),
                    "AsyncPlayerSendCommandsEvent");
        }

        // Reached when neither event class could be found or registered; the plugin keeps running
        // without tab-completion hiding from these listeners.
        if (!commandSendRegistered) {
            // No Brigadier-tree hook available on this build.
            getLogger().severe("========================================");
            getLogger().severe("  No command-tree filtering event found!");
            getLogger().severe("  Commands will NOT be hidden from tab-completion.");
            getLogger().severe("  Install PacketEvents for packet-level filtering.");
            getLogger().severe("========================================");
        }
    }

    /**
     * Register the supplied listener if, and only if, the referenced event
     * class can be found through any of several class loaders (plugin,
     * Bukkit, thread context, system).
     */
    private boolean registerIfAvailable(
            @NotNull final PluginManager pm,
            @NotNull final String eventClassName,
            @NotNull final Runnable registration,
            @NotNull final String eventShortName) {
        // Checks the plugin, Bukkit, thread-context and system class loaders in turn and stops at
        // the first that can see the class; forName is passed false so the event class is located
        // without being initialised.
        boolean found = false;
        for (ClassLoader cl : new ClassLoader[] {
            getClass().getClassLoader(),
            Bukkit.class.getClassLoader(),
            Thread.currentThread().getContextClassLoader(),
            ClassLoader.getSystemClassLoader()
        }) {
            // Throwable is caught rather than only ClassNotFoundException, so linkage errors from
            // a partly present class also move on to the next loader.
            try { Class.forName(eventClassName, false, cl); found = true; break; }
            catch (Throwable ignored) { /* try next */ }
        }
        if (!found) {
            getLogger().warning("Event " + eventShortName
                    + " not found on this server; the corresponding feature will be disabled.");
            debugLogger.debug("Class not found: " + eventClassName);
            return false;
        }
        // A failure during registration also yields false, which lets registerListeners fall back
        // to the alternative event.
        try {
            registration.run();
            debugLogger.debug("Registered listener for " + eventShortName);
            return true;
        } catch (Throwable t) {
            getLogger().warning("Failed to register listener for " + eventShortName + ": " + t.getMessage());
            return false;
        }
    }

    /**
     * Register {@code /plhide}. If the command is declared in
     * {@code plugin.yml}, Bukkit's pre-registered command instance is reused;
     * otherwise one is built and registered programmatically.
     */
    private void registerCommands() {
        // One executor serves as both command handler and tab completer on either registration
        // path.
        PLHideCommand executor = new PLHideCommand(this);

        // If the YAML already declared the command, pick it up via
        // getCommand(); otherwise, build one programmatically.
        PluginCommand cmd = getCommand("plhide");
        // A non-null result means plugin.yml declares the command, so Bukkit already registered
        // it, with aliases and permission taken from that file.
        if (cmd != null) {
            cmd.setExecutor(executor);
            cmd.setTabCompleter(executor);
            debugLogger.debug("Registered /plhide via plugin.yml");
        } else {
            try {
                // PluginCommand's (String, Plugin) constructor is not public, so it is reached by
                // reflection and made accessible before use.
                Constructor<PluginCommand> ctor =
                        PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
                ctor.setAccessible(true);
                PluginCommand pluginCmd = ctor.newInstance("plhide", this);
                pluginCmd.setExecutor(executor);
                pluginCmd.setTabCompleter(executor);
                // Aliases, description and permission are set here only on the programmatic path,
                // where no plugin.yml entry supplies them.
                pluginCmd.setAliases(List.of("plhidepro", "plhp"));
                pluginCmd.setDescription("PL-Hide-Pro administration command.");
                pluginCmd.setPermission("plhide.admin");
                // "plhide" is the fallback prefix, so the command is also reachable in its
                // namespaced form, plhide:plhide.
                Bukkit.getCommandMap().register("plhide", pluginCmd);
                getLogger().info("Registered /plhide programmatically (YAML command not found).");
            } catch (ReflectiveOperationException e) {
                // Reflection failure is logged and startup continues without the admin command
                // instead of aborting.
                getLogger().severe("Failed to register /plhide command: " + e.getMessage());
            }
        }
    }

    // -- Accessors -------------------------------------------------------

    public String getVersion() {
        // Reads the version from the plugin's description file; the startup banner and versionInfo
        // both use it.
        return this.getDescription().getVersion();
    }

    /**
     * Plain accessors for the services built in onEnable; each returns null if onEnable failed
     * before creating it.
     */
    public SchedulerAdapter scheduler()                 { return scheduler; }
    public DebugLogger       debugLogger()              { return debugLogger; }
    public ConfigManager     configManager()            { return configManager; }
    public CacheManager      cacheManager()             { return cacheManager; }
    public FilterEngine      filterEngine()             { return filterEngine; }
    public GroupManager      groupManager()             { return groupManager; }
    public PermissionResolver permissionResolver()      { return permissionResolver; }
    public BrigadierTreeFilter brigadierTreeFilter()    { return brigadierTreeFilter; }
    public PluginHidingService pluginHidingService()    { return pluginHidingService; }
    public CommandHidingService commandHidingService()  { return commandHidingService; }
    public BrandSpoofService brandSpoofService()        { return brandSpoofService; }
    public PluginListSpoof pluginListSpoof()            { return pluginListSpoof; }
    public VersionSpoof versionSpoof()                  { return versionSpoof; }
    public PacketEventsBridge packetEventsBridge()      { return packetEventsBridge; }
    public BrandPacketInjector brandPacketInjector()    { return brandPacketInjector; }
    public PLHideProAPI api()                           { return api; }
    public UpdateChecker updateChecker()                { return updateChecker; }
    public AutoUpdater autoUpdater()                    { return autoUpdater; }
    public DynamicConfigWatcher configWatcher()         { return configWatcher; }

    public VersionInfo versionInfo() {
        // Builds a new snapshot on each call and runs platform detection again, instead of caching
        // a result.
        return VersionInfo.capture(getVersion(), Platform.detect());
    }

    /**
     * True only between the end of a successful onEnable and the next onDisable, so callers can
     * tell whether every service exists.
     */
    public boolean isFullyEnabled() { return enabled; }

    /**
     * Returns null before the plugin is enabled and after it is disabled, so callers must check
     * the result.
     */
    public static PLHidePro get()   { return instance; }
}
