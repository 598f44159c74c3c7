/* Stand-in (stubs/) for Bukkit's Player: the members the plugin calls; the stand-in server's CraftPlayer implements it. */
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends Entity, OfflinePlayer, CommandSender {

    UUID getUniqueId();

    boolean isOp();

    Component displayName();
}
