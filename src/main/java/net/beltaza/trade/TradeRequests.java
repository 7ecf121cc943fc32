/*
 * Keeps pending trade requests indexed two ways: each recipient's incoming requests in arrival
 * order, and at most one outgoing request per sender. add records a request in both maps and
 * schedules expire after the configured timeout. remove, forget and expire all go through remove,
 * which cancels the timer and deletes the request from both maps. All non-private methods lock on
 * the instance, so the scheduled expiry and other callers share the maps under one lock.
 */
package net.beltaza.trade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.trade.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Tracks pending trade requests; every request expires after the configured timeout. */
final class TradeRequests {

    private final TradePlugin plugin;

    /** A single pending request, with its expiry task. */
    static final class Request {
        final UUID from;
        final String fromName;
        final UUID to;
        final String toName;
        final long createdAt = System.currentTimeMillis();
        /**
         * Set by add after construction; cancelExpiry clears it, so a second cancel finds null and
         * does nothing.
         */
        private volatile Scheduler.Task expiry;

        private Request(UUID from, String fromName, UUID to, String toName) {
            this.from = from;
            this.fromName = fromName;
            this.to = to;
            this.toName = toName;
        }

        void cancelExpiry() {
            Scheduler.Task task = expiry;
            expiry = null;
            if (task != null) task.cancel();
        }
    }

    /** Requests per recipient. */
    private final Map<UUID, List<Request>> incoming = new HashMap<>();
    /** The single outgoing request per sender. */
    private final Map<UUID, Request> outgoing = new HashMap<>();

    TradeRequests(TradePlugin plugin) {
        this.plugin = plugin;
    }

    synchronized Request outgoingOf(UUID playerId) {
        return outgoing.get(playerId);
    }

    synchronized Request between(UUID from, UUID to) {
        Request request = outgoing.get(from);
        return request != null && request.to.equals(to) ? request : null;
    }

    /** Registers a new request, or {@code null} if the sender has one pending. */
    synchronized Request add(Player from, Player to) {
        // Refusing here keeps the one-request-per-sender rule that outgoing, between and forget
        // rely on.
        if (outgoing.containsKey(from.getUniqueId())) return null;
        Request request = new Request(from.getUniqueId(), from.getName(), to.getUniqueId(), to.getName());
        incoming.computeIfAbsent(request.to, key -> new ArrayList<>()).add(request);
        outgoing.put(request.from, request);
        // Seconds become server ticks at 20 per second, so 30 seconds gives 600 ticks.
        long timeoutTicks = plugin.settings().requestTimeoutSeconds * 20L;
        request.expiry = Scheduler.later(plugin, () -> expire(request), timeoutTicks);
        return request;
    }

    /** Picks an incoming request: by sender name when given, otherwise the newest. */
    synchronized Request pickIncoming(UUID playerId, String named) {
        List<Request> list = incoming.get(playerId);
        if (list == null || list.isEmpty()) return null;
        // add appends, so the last element is the most recently added request.
        if (named == null) return list.get(list.size() - 1);
        for (Request request : list) {
            // The match ignores case, and the oldest matching request wins.
            if (request.fromName.equalsIgnoreCase(named)) return request;
        }
        return null;
    }

    synchronized boolean hasIncoming(UUID playerId) {
        List<Request> list = incoming.get(playerId);
        return list != null && !list.isEmpty();
    }

    synchronized List<String> incomingNames(UUID playerId) {
        List<String> names = new ArrayList<>();
        for (Request request : incoming.getOrDefault(playerId, List.of())) names.add(request.fromName);
        return names;
    }

    /** Removes a request everywhere; returns true if this call did the removal. */
    synchronized boolean remove(Request request) {
        request.cancelExpiry();
        // The two-argument remove deletes the entry only while it still maps to this exact
        // request, so a stale request cannot evict a newer one from the same sender.
        boolean removed = outgoing.remove(request.from, request);
        List<Request> list = incoming.get(request.to);
        if (list != null) {
            // Matches by identity; removed ends true if either map held the request, which tells
            // expire whether this call got there first.
            removed |= list.removeIf(other -> other == request);
            // Empty lists are dropped so the map keeps no keys for players with no incoming
            // requests.
            if (list.isEmpty()) incoming.remove(request.to);
        }
        return removed;
    }

    /** Drops everything involving a player and returns what was removed. */
    synchronized List<Request> forget(UUID playerId) {
        List<Request> removed = new ArrayList<>();
        Request out = outgoing.get(playerId);
        if (out != null) {
            remove(out);
            removed.add(out);
        }
        List<Request> in = incoming.get(playerId);
        if (in != null) {
            // Iterates a copy because remove changes the list and may drop it from the map.
            for (Request request : new ArrayList<>(in)) {
                remove(request);
                removed.add(request);
            }
        }
        return removed;
    }

    synchronized void clear() {
        for (Request request : outgoing.values()) request.cancelExpiry();
        incoming.clear();
        outgoing.clear();
    }

    private void expire(Request request) {
        // A request already accepted, declined or forgotten returns false here, so no expiry
        // message is sent for it.
        if (!remove(request)) return;
        Player sender = Bukkit.getPlayer(request.from);
        if (sender != null) {
            // The message runs later on the player's own scheduler, so online status is checked
            // again when it runs.
            Scheduler.atEntity(plugin, sender, () -> {
                if (sender.isOnline()) plugin.tell(sender, "request-expired-sender",
                        Map.of("player", request.toName));
            });
        }
        Player recipient = Bukkit.getPlayer(request.to);
        if (recipient != null) {
            Scheduler.atEntity(plugin, recipient, () -> {
                if (recipient.isOnline()) plugin.tell(recipient, "request-expired-target",
                        Map.of("player", request.fromName));
            });
        }
    }
}
