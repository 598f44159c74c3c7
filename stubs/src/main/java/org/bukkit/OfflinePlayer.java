/* Stand-in (stubs/) for Bukkit's OfflinePlayer: the members PlaceholderAPI's callers use. */
package org.bukkit;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

    boolean isOnline();

    Player getPlayer();
}
