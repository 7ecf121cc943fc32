/*
 * Keeps the table of running trades. start registers a new session under both players' UUIDs and
 * once in a set of distinct sessions, so lookups by player take one step and bulk operations visit
 * each trade once. remove undoes both entries. A repeating timer, started by startWatch and
 * stopped by stopWatch, calls watch on every session each second and then purges expired prompts.
 * cancelAll and endAllNow end every session; endAllNow also empties both tables.
 */
package net.beltaza.trade;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.beltaza.trade.lib.platform.Scheduler;

import org.bukkit.entity.Player;

/** The live table of running trades - one session per pair of players. */
final class TradeSessions {

    private final TradePlugin plugin;

    /** One entry per player, so a player is on at most one trade and their session is found in one lookup. */
    private final Map<UUID, TradeSession> byPlayer = new ConcurrentHashMap<>();

    /** One entry per trade, so every session is visited exactly once - the table holds each of them twice. */
    private final Set<TradeSession> all = ConcurrentHashMap.newKeySet();

    /**
     * Gives each session a distinct id: incrementAndGet starts from 0, so the first session is 1,
     * the next 2, and so on.
     */
    private final AtomicLong sequence = new AtomicLong();

    /**
     * Handle of the running timer, or null while no watch is running.
     */
    private Scheduler.Task watch;

    TradeSessions(TradePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Register a session for a pair.
     * Returns null if either player is already trading.
     */
    synchronized TradeSession start(Player first, Player second) {
        // Both players are checked before anything is stored. Because start is synchronized, two
        // start calls cannot both pass this check for the same player.
        if (byPlayer.containsKey(first.getUniqueId()) || byPlayer.containsKey(second.getUniqueId())) {
            return null;
        }
        TradeSession session = new TradeSession(plugin, sequence.incrementAndGet(), first, second, plugin.offerCapacity());
        byPlayer.put(first.getUniqueId(), session);
        byPlayer.put(second.getUniqueId(), session);
        all.add(session);
        return session;
    }

    TradeSession of(UUID player) {
        return byPlayer.get(player);
    }

    boolean trading(UUID player) {
        return byPlayer.containsKey(player);
    }

    /** Called when a session ends. Other sessions are untouched. */
    void remove(TradeSession session) {
        // The two-argument remove deletes an entry only while it still maps to this session, so it
        // never removes a newer session the player is already in.
        byPlayer.remove(session.first().id, session);
        byPlayer.remove(session.second().id, session);
        all.remove(session);
    }

    int size() {
        return all.size();
    }

    // ---- The watch: one timer watching all trades. ----

    /** Watches every running trade at once, once a second. */
    void startWatch() {
        stopWatch();
        // Calling stopWatch first means a second startWatch replaces the timer instead of leaving
        // two running; 20 ticks of delay and period make it once a second.
        watch = Scheduler.timer(plugin, this::tick, 20L, 20L);
    }

    void stopWatch() {
        if (watch != null) {
            watch.cancel();
            watch = null;
        }
    }

    private void tick() {
        // Iterates over a copy, so the loop works on a fixed list even if sessions end or start
        // while it runs.
        for (TradeSession session : new ArrayList<>(all)) session.watch();
        // Runs after every session has been watched, on the same tick.
        plugin.prompt().purgeExpired();
    }

    void cancelAll() {
        for (TradeSession session : new ArrayList<>(all)) session.cancel(TradeSession.Reason.SERVER, null, null);
    }

    /** Shutdown: end every session at once and empty the table. */
    void endAllNow() {
        for (TradeSession session : new ArrayList<>(all)) session.endNow(TradeSession.Reason.SERVER);
        // Both tables are cleared after every endNow call, so nothing is left behind whatever
        // those calls did to the tables.
        byPlayer.clear();
        all.clear();
    }
}
