// Stand-in for Bukkit's HandlerList: unregistering a listener from every event.
package org.bukkit.event;

public class HandlerList {
    public static void unregisterAll(Listener listener) {
        standin.Host.current().unregister(listener);
    }
}
