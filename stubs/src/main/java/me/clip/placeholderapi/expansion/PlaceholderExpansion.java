/* Stand-in (stubs/) for PlaceholderAPI's expansion base class: %identifier_params% is answered by onRequest. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(final OfflinePlayer player, final String params) { return null; }

    /**
     * Registers without the canRegister check that PlaceholderAPI makes first.
     */
    public boolean register() { return PlaceholderAPI.registerExpansion(this); }

    public boolean unregister() { return PlaceholderAPI.unregisterExpansion(this); }
}
