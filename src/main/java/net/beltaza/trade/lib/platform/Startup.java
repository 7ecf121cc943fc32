/*
 * Writes the single line a plugin logs once its start has gone through: name, version and the
 * platform it runs on.
 */
package net.beltaza.trade.lib.platform;

import org.bukkit.plugin.Plugin;

/** The start-up report. */
public final class Startup {

    private Startup() {}

    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion()
                + " enabled on " + (Scheduler.folia() ? "Folia" : "Paper") + ".");
    }
}
