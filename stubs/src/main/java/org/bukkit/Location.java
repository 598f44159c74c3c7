/* Stand-in (stubs/) for Bukkit's Location: the plugin only passes it on to a scheduler. */
package org.bukkit;

public final class Location {
}
