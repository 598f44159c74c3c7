package com.norsarel.plhidepro.services;

import com.norsarel.plhidepro.PLHidePro;
import com.norsarel.plhidepro.api.events.CommandFilterEvent;
import com.norsarel.plhidepro.filters.FilterEngine;
import com.norsarel.plhidepro.filters.FilterResult;
import com.norsarel.plhidepro.permissions.PermissionResolver;
import com.norsarel.plhidepro.util.AdventureUtil;
import com.norsarel.plhidepro.util.DebugLogger;

import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.jetbrains.annotations.NotNull;

/**
 * Defensive command hiding. Blocks execution of hidden commands for players
 * without the bypass permission.
 */
public final class CommandHidingService {

    private final PLHidePro plugin;
    private final DebugLogger debug;
    private final FilterEngine filterEngine;
    private final PermissionResolver permissionResolver;

    public CommandHidingService(@NotNull final PLHidePro plugin,
                                 @NotNull final DebugLogger debug,
                                 @NotNull final FilterEngine filterEngine,
                                 @NotNull final PermissionResolver permissionResolver) {
        this.plugin = plugin;
        this.debug = debug;
        this.filterEngine = filterEngine;
        this.permissionResolver = permissionResolver;
    }

    public void initialize() {
        debug.debug("CommandHidingService initialized");
    }

    public void reload() {
        debug.debug("CommandHidingService reloaded");
    }

    /**
     * @return true if the command should be cancelled
     */
    public boolean shouldBlock(@NotNull final Player player, @NotNull final String message) {
        // Bypass is checked before the config switch, so bypass players are never blocked whatever
        // the settings say.
        if (permissionResolver.hasBypass(player)) {
            return false;
        }
        if (!plugin.configManager().blockHiddenCommandExecution()) {
            return false;
        }
        final String stripped = stripSlash(message);
        // A bare "/" leaves an empty label and is let through.
        if (stripped.isEmpty()) {
            return false;
        }
        // Only the label before the first space counts, so arguments never change the decision. A
        // space at index 0 is not treated as a split, so "/ foo" keeps " foo" as the label. It is
        // lower-cased, as the group lists are, so "/SPAWN" is judged as "spawn".
        final String label = firstToken(stripped).toLowerCase(Locale.ROOT);
        final FilterResult result = filterEngine.evaluate(player, label);
        // Any non-null group result overrides the filter engine, so a group can let through a
        // command the engine hides, and the reverse.
        final FilterResult groupResult = plugin.groupManager().evaluateGroup(player, label);
        final FilterResult effective = groupResult != null ? groupResult : result;
        if (effective != FilterResult.HIDE) {
            return false;
        }
        // Other plugins may veto the block: a cancelled event lets the command through.
        final CommandFilterEvent event = new CommandFilterEvent(player, label);
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    public boolean blockIfHidden(@NotNull final Player player, @NotNull final String message,
                                  @NotNull final Cancellable cancellable) {
        if (!shouldBlock(player, message)) {
            return false;
        }
        // The event is cancelled before the message is sent, so the command stays blocked even if
        // sending fails.
        cancellable.setCancelled(true);
        final String template = plugin.configManager().messages()
                .getString("command-hidden", "<red>You don't have permission to use this command.");
        final Component msg = AdventureUtil.parse(template);
        player.sendMessage(msg);
        debug.debug(() -> "Blocked hidden command from " + player.getName() + ": " + message);
        return true;
    }

    @NotNull
    private static String stripSlash(@NotNull final String message) {
        return message.startsWith("/") ? message.substring(1) : message;
    }

    @NotNull
    private static String firstToken(@NotNull final String stripped) {
        final int space = stripped.indexOf(' ');
        return space > 0 ? stripped.substring(0, space) : stripped;
    }
}
