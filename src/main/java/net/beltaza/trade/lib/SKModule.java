/*
 * Base class for this library's plugins. It adds two helpers: disabling the plugin through the
 * server's plugin manager, and checking whether a command belongs to this plugin, where a null
 * command counts as not owned.
 */
package net.beltaza.trade.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/** Common base for the plugins of this library. */
public abstract class SKModule extends JavaPlugin {

    /** Disable this plugin. */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /** Whether this plugin registered the command. */
    protected final boolean owns(PluginCommand command) {
        return command != null && this.equals(command.getPlugin());
    }
}
