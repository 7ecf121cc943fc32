/*
 * Looks a plugin up by name through the server's plugin manager and returns null when no plugin
 * has that name.
 */
package net.beltaza.trade.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Looking up another plugin by name, without hard-requiring it. */
public final class SKLookup {

    private SKLookup() {}

    /** The plugin with that name, or null if it is not installed. */
    public static Plugin find(String pluginName) {
        return Bukkit.getPluginManager().getPlugin(pluginName);
    }
}
