/*
 * Handles the /plhide command and its tab completion: onCommand lowercases the first argument and
 * dispatches to one handler per subcommand, and each handler replies to the sender with
 * AdventureUtil-parsed messages. Reload, debug, update and check require a permission, group
 * applies its own self-or-others rules, and version and stats answer anyone. Update and check do
 * their network work in a task on the plugin scheduler's async executor and send their final
 * replies from there, while the other subcommands finish on the calling thread. The only state is
 * the plugin reference given to the constructor.
 */
package com.norsarel.plhidepro.commands;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.groups.Group;
import com.norsarel.plhidepro.util.AdventureUtil;
import com.norsarel.plhidepro.util.AutoUpdater;
import com.norsarel.plhidepro.util.UpdateChecker;
import com.norsarel.plhidepro.version.VersionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PLHideCommand implements CommandExecutor, TabCompleter {

    /**
     * Names offered for the first argument, in this order; the "ver" alias accepted by onCommand
     * is not among them.
     */
    private static final List<String> SUBCOMMANDS = List.of("reload", "debug", "version", "group", "stats", "update", "check");

    private final PLHidePro plugin;

    public PLHideCommand(@NotNull final PLHidePro plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Always returns true, so Bukkit never prints the registered usage text; a missing or unknown
     * subcommand shows the help instead.
     */
    @Override
    public boolean onCommand(@NotNull final CommandSender sender, @NotNull final Command command,
                             @NotNull final String label, @NotNull final String @NotNull [] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        // Locale.ROOT keeps the lowercasing independent of the server's locale, so "RELOAD"
        // matches "reload" everywhere.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                // noPermission returns true, which lets this early return serve as onCommand's
                // result.
                if (!sender.hasPermission("plhide.reload")) return noPermission(sender);
                plugin.reload();
                sender.sendMessage(AdventureUtil.parse("<green>[PL-Hide-Pro] Configuration reloaded."));
            }
            case "debug" -> handleDebug(sender, args);
            case "version", "ver" -> sendVersion(sender);
            case "group" -> handleGroup(sender, args);
            case "stats" -> sendStats(sender);
            case "update" -> handleUpdate(sender);
            case "check" -> handleCheck(sender);
            default -> sendHelp(sender);
        }
        return true;
    }

    /**
     * With no value it only reports the current flag; with a value it sets the debug logger's flag
     * and confirms the new state.
     */
    private void handleDebug(@NotNull final CommandSender sender, @NotNull final String[] args) {
        if (!sender.hasPermission("plhide.debug")) { noPermission(sender); return; }
        if (args.length < 2) {
            sender.sendMessage(AdventureUtil.parse("<yellow>Debug is currently <white>{1}</white>.",
                    String.valueOf(plugin.debugLogger().isEnabled())));
            return;
        }
        // Any word outside the two recognised sets flips the current state, so "/plhide debug x"
        // while debug is on turns it off.
        final boolean want = switch (args[1].toLowerCase(Locale.ROOT)) {
            case "on", "true", "1", "enable" -> true;
            case "off", "false", "0", "disable" -> false;
            default -> !plugin.debugLogger().isEnabled();
        };
        plugin.debugLogger().setEnabled(want);
        sender.sendMessage(AdventureUtil.parse("<green>Debug mode set to <white>{1}</white>.", String.valueOf(want)));
    }

    /**
     * Not permission-gated: any sender can see the version and platform.
     */
    private void sendVersion(@NotNull final CommandSender sender) {
        final VersionInfo info = plugin.versionInfo();
        final Component msg = AdventureUtil.parse("<green>PL-Hide-Pro <white>{1}</white> on <aqua>{2}</aqua>",
                info.version(), info.platform().toString());
        sender.sendMessage(msg);
    }

    /**
     * Console and other non-player senders skip both permission checks; a player needs
     * plhide.group.self to look up themselves and plhide.group.* to look up anyone else, and
     * plhide.group.* alone covers both cases.
     */
    private void handleGroup(@NotNull final CommandSender sender, @NotNull final String[] args) {
        if (args.length < 2) {
            sender.sendMessage(AdventureUtil.parse("<red>Usage: /plhide group <player>"));
            return;
        }
        // Lookup is by full name among online players, not by prefix; an offline player yields
        // null.
        final Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(AdventureUtil.parse("<red>Player not found: {1}", args[1]));
            return;
        }
        // The target is resolved before permissions are checked, so an unknown name gets "Player
        // not found" even from a player who lacks both permissions.
        if (sender instanceof Player senderPlayer
                && !senderPlayer.hasPermission("plhide.group.*")
                && !senderPlayer.hasPermission("plhide.group.self")) {
            noPermission(sender);
            return;
        }
        if (sender instanceof Player senderPlayer
                && !senderPlayer.getUniqueId().equals(target.getUniqueId())
                && !senderPlayer.hasPermission("plhide.group.*")) {
            noPermission(sender);
            return;
        }
        // A null result from the group manager is reported as "no matching group" rather than as
        // an error.
        final Group effective = plugin.groupManager().resolveEffectiveGroup(target);
        if (effective == null) {
            sender.sendMessage(AdventureUtil.parse("<yellow>Player <white>{1}</white> has no matching group.",
                    target.getName()));
            return;
        }
        // The embedded \n splits the reply into two chat lines; the five values fill {1} to {5} in
        // order, with the priority turned into text and each command list joined with ", ".
        final Component msg = AdventureUtil.parse(
                "<green>Player <white>{1}</white> -> group <aqua>{2}</aqua> (priority {3})\n" +
                        "<gray>Hide: <red>{4}</red> | Show: <green>{5}</green>",
                target.getName(),
                effective.id(),
                String.valueOf(effective.priority()),
                String.join(", ", effective.hiddenCommands()),
                String.join(", ", effective.shownCommands())
        );
        sender.sendMessage(msg);
    }

    /**
     * Not permission-gated; the cache manager's statsString text is shown as is.
     */
    private void sendStats(@NotNull final CommandSender sender) {
        sender.sendMessage(AdventureUtil.parse("<aqua>Cache stats: <white>{1}</white>", plugin.cacheManager().statsString()));
    }

    /**
     * Shown for no arguments and for any unknown subcommand; {1} takes the running version.
     */
    private void sendHelp(@NotNull final CommandSender sender) {
        sender.sendMessage(AdventureUtil.parse(
                "<green>PL-Hide-Pro <gray>v{1}\n" +
                        "<yellow>/plhide reload <gray>- reload configuration\n" +
                        "<yellow>/plhide debug [on|off] <gray>- toggle debug\n" +
                        "<yellow>/plhide version <gray>- show version info\n" +
                        "<yellow>/plhide group <player> <gray>- show player's group\n" +
                        "<yellow>/plhide stats <gray>- show cache stats\n" +
                        "<yellow>/plhide update <gray>- check & download updates\n" +
                        "<yellow>/plhide check <gray>- check for updates only",
                plugin.getVersion()));
    }

    /**
     * The "Checking" reply goes out on the calling thread, then checkAndDownload runs in an async
     * scheduler task so the download does not block the caller.
     */
    private void handleUpdate(@NotNull final CommandSender sender) {
        if (!sender.hasPermission("plhide.admin")) { noPermission(sender); return; }
        sender.sendMessage(AdventureUtil.parse("<yellow>Checking for updates..."));
        plugin.scheduler().executeAsync(plugin, () -> {
            final AutoUpdater autoUpdater = plugin.autoUpdater();
            // A missing updater is only discovered and reported inside the async task.
            if (autoUpdater == null) {
                sender.sendMessage(AdventureUtil.parse("<red>Auto-updater not available."));
                return;
            }
            autoUpdater.checkAndDownload();
            // Three outcomes: a pending update names the new version, or "?" when none is known; a
            // known latest version with nothing pending means the server is current; no latest
            // version at all means the check failed.
            if (autoUpdater.isUpdatePending()) {
                sender.sendMessage(AdventureUtil.parse("<green>Update downloaded! Restart the server to apply (v{1}).",
                        autoUpdater.getLatestVersion() != null ? autoUpdater.getLatestVersion() : "?"));
            } else if (autoUpdater.getLatestVersion() != null) {
                sender.sendMessage(AdventureUtil.parse("<green>You are running the latest version (v{1}).", plugin.getVersion()));
            } else {
                sender.sendMessage(AdventureUtil.parse("<red>Could not check for updates. See console."));
            }
        });
    }

    /**
     * Compares versions only and downloads nothing. fetchLatestVersion returns null on failure,
     * and when isNewer(current, latest) is true the new version is announced along with a hint to
     * run /plhide update.
     */
    private void handleCheck(@NotNull final CommandSender sender) {
        if (!sender.hasPermission("plhide.admin")) { noPermission(sender); return; }
        sender.sendMessage(AdventureUtil.parse("<yellow>Checking for updates..."));
        plugin.scheduler().executeAsync(plugin, () -> {
            final String latest = UpdateChecker.fetchLatestVersion(plugin);
            if (latest == null) {
                sender.sendMessage(AdventureUtil.parse("<red>Could not fetch latest version."));
                return;
            }
            if (UpdateChecker.isNewer(plugin.getVersion(), latest)) {
                sender.sendMessage(AdventureUtil.parse("<yellow>New version available: <white>{1}</white> (current: {2})", latest, plugin.getVersion()));
                sender.sendMessage(AdventureUtil.parse("<gray>Run /plhide update to download."));
            } else {
                sender.sendMessage(AdventureUtil.parse("<green>You are running the latest version (v{1}).", plugin.getVersion()));
            }
        });
    }

    /**
     * Returns true so onCommand can return its result directly; the void handlers ignore the
     * value.
     */
    private boolean noPermission(@NotNull final CommandSender sender) {
        sender.sendMessage(AdventureUtil.parse("<red>You don't have permission to do that."));
        return true;
    }

    /**
     * Returning an empty list rather than null suppresses Bukkit's default player-name completion
     * for positions not handled here.
     */
    @Override
    public @Nullable List<String> onTabComplete(@NotNull final CommandSender sender, @NotNull final Command command,
                                                @NotNull final String label, @NotNull final String @NotNull [] args) {
        if (args.length == 1) {
            final String prefix = args[0].toLowerCase(Locale.ROOT);
            final List<String> out = new ArrayList<>();
            // Matching is by lowercased prefix: "re" offers only "reload", and an empty first
            // argument offers all seven names.
            for (final String s : SUBCOMMANDS) if (s.startsWith(prefix)) out.add(s);
            return out;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("group")) {
            final String prefix = args[1].toLowerCase(Locale.ROOT);
            final List<String> out = new ArrayList<>();
            // Names are compared lowercased but returned in their original case, so "st" can offer
            // "Steve".
            for (final Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(p.getName());
            }
            return out;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("debug")) {
            // Fixed list, not filtered by what has been typed so far.
            return List.of("on", "off");
        }
        return List.of();
    }
}
