/*
 * Keeps at most one pending chat answer per player UUID, each a handler plus an absolute expiry
 * time. answer claims the entry and schedules the handler through Scheduler.atEntity with the
 * line, or with null when the answer counts as cancelled; purgeExpired does the same with null for
 * overdue entries after a timeout message. Each entry is taken out of the ConcurrentHashMap before
 * its handler is scheduled.
 */
package net.beltaza.trade;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.beltaza.trade.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Waits for the next chat line from a player instead of opening a menu.
 */
final class ChatPrompt {

    private final TradePlugin plugin;
    private record Pending(Consumer<String> handler, long expiresAt) {}
    /**
     * A second ask for the same player replaces the earlier entry, so the earlier handler never
     * runs.
     */
    private final Map<UUID, Pending> waiting = new ConcurrentHashMap<>();

    ChatPrompt(TradePlugin plugin) {
        this.plugin = plugin;
    }

    /** Sends the prompt message and hands the next chat line to the handler. */
    void ask(Player player, String key, Map<String, String> vars, Consumer<String> handler) {
        // Expiry is absolute: with promptTimeoutMillis of 30000, asking at time T expires at T +
        // 30000.
        waiting.put(player.getUniqueId(),
                new Pending(handler, System.currentTimeMillis() + plugin.settings().promptTimeoutMillis));
        plugin.tell(player, key, vars);
    }

    boolean isWaiting(UUID uuid) {
        return waiting.containsKey(uuid);
    }

    /**
     * Take a waiting player's next chat line. The handler runs on the player's
     * own entity thread; expired, blank or cancel-word answers pass null.
     */
    boolean answer(Player player, String message) {
        // Removing before anything else means the entry is claimed here; a later line or purge
        // finds nothing for this player.
        Pending pending = waiting.remove(player.getUniqueId());
        if (pending == null) {
            return false;
        }
        // An answer counts as expired only when strictly past expiresAt, while purgeExpired drops
        // entries at expiresAt or later, so an answer at exactly expiresAt still passes if it
        // arrives first.
        boolean cancelled = System.currentTimeMillis() > pending.expiresAt()
                || message.equalsIgnoreCase(plugin.settings().promptCancelWord)
                || message.isBlank();
        Scheduler.atEntity(plugin, player, () -> {
            if (!player.isOnline()) {
                return;
            }
            if (cancelled) {
                plugin.tell(player, "money-prompt-cancelled");
            }
            pending.handler().accept(cancelled ? null : message);
        });
        return true;
    }

    void forget(UUID uuid) {
        waiting.remove(uuid);
    }

    /** Drop expired prompts and tell their online players that they timed out. */
    void purgeExpired() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Pending>> iterator = waiting.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Pending> entry = iterator.next();
            if (entry.getValue().expiresAt() <= now) {
                iterator.remove();
                Player player = Bukkit.getPlayer(entry.getKey());
                // Entries of offline players are dropped silently: no message is sent and their
                // handler never runs.
                if (player != null) {
                    Pending pending = entry.getValue();
                    Scheduler.atEntity(plugin, player, () -> {
                        if (!player.isOnline()) {
                            return;
                        }
                        plugin.tell(player, "money-prompt-timeout");
                        pending.handler().accept(null);
                    });
                }
            }
        }
    }

    void clear() {
        waiting.clear();
    }
}
