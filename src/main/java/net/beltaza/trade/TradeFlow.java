/*
 * Drives a trade request from /trade <player> to an open session. request checks toggles, existing
 * sessions and pending requests on the calling thread, reads the target's location on the target's
 * entity, hops back to the sender's entity for the range test, and stores the request with send.
 * accept removes the request first, rechecks sessions and toggles, then on the sender's entity
 * rechecks range and starts the session, clears both players' other requests and opens each menu
 * on its owner's entity. later wraps every action for another player so it runs on that player's
 * entity and only while they are online.
 */
package net.beltaza.trade;

import java.util.Map;
import java.util.function.Consumer;

import net.beltaza.trade.lib.platform.Scheduler;
import net.beltaza.trade.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Trade request lifecycle: send, accept, deny, withdraw. Range and
 * availability are checked again after hopping onto the entity threads.
 */
final class TradeFlow {

    private final TradePlugin plugin;

    TradeFlow(TradePlugin plugin) {
        this.plugin = plugin;
    }

    void request(Player from, Player to) {
        Settings settings = plugin.settings();
        if (to.equals(from)) {
            plugin.fail(from, "target-self");
            return;
        }
        if (!plugin.store().enabled(from.getUniqueId(), settings.defaultEnabled)) {
            plugin.fail(from, "self-disabled");
            return;
        }
        if (!plugin.store().enabled(to.getUniqueId(), settings.defaultEnabled)) {
            plugin.fail(from, "target-disabled", Map.of("player", to.getName()));
            return;
        }
        if (plugin.sessions().trading(from.getUniqueId())) {
            plugin.fail(from, "already-trading");
            return;
        }
        if (plugin.sessions().trading(to.getUniqueId())) {
            plugin.fail(from, "target-trading", Map.of("player", to.getName()));
            return;
        }
        // Instant accept if they already asked us.
        TradeRequests.Request mutual = plugin.requests().between(to.getUniqueId(), from.getUniqueId());
        // When the target already asked us, replying with a request goes through the private
        // accept, which removes their request and starts the session.
        if (mutual != null) {
            accept(from, mutual);
            return;
        }
        TradeRequests.Request pending = plugin.requests().outgoingOf(from.getUniqueId());
        // A sender has one outgoing request at a time: the same target gets request-pending, a
        // different one request-one-at-a-time, and the old request is kept.
        if (pending != null) {
            if (pending.to.equals(to.getUniqueId())) {
                plugin.fail(from, "request-pending", Map.of("player", pending.toName));
            } else {
                plugin.fail(from, "request-one-at-a-time", Map.of("player", pending.toName));
            }
            return;
        }
        // The sender's location is cloned before the hop so the range test later compares two
        // snapshots instead of reading the sender from the target's task.
        Location fromLoc = from.getLocation().clone();
        Scheduler.atEntity(plugin, to, () -> {
            if (!to.isOnline()) {
                // If the target went offline before the task ran, the sender is told on their own
                // entity.
                later(from, p -> plugin.fail(p, "player-not-found", Map.of("player", to.getName())));
                return;
            }
            Location toLoc = to.getLocation().clone();
            // Back to the sender's region for the send.
            Scheduler.atEntity(plugin, from, () -> {
                if (!from.isOnline()) {
                    return;
                }
                // Compares the sender's location from before the hops with the target's from the
                // first task, so movement in between is not seen.
                if (!rangeOk(from, fromLoc, toLoc, to.getName())) {
                    return;
                }
                send(from, to);
            });
        });
    }

    private void send(Player from, Player to) {
        if (plugin.requests().add(from, to) == null) {
            plugin.fail(from, "request-one-at-a-time", Map.of("player", to.getName()));
            return;
        }
        Map<String, String> vars = Map.of(
                "player", to.getName(),
                "seconds", String.valueOf(plugin.settings().requestTimeoutSeconds));
        plugin.tell(from, "request-sent", vars);
        plugin.cue(from, "request");
        Map<String, String> receivedVars = Map.of(
                "player", from.getName(),
                "seconds", String.valueOf(plugin.settings().requestTimeoutSeconds));
        Scheduler.atEntity(plugin, to, () -> {
            if (!to.isOnline()) {
                return;
            }
            plugin.tell(to, "request-received", receivedVars);
            // Clicking runs /trade accept or deny with the sender's name, which pickIncoming uses
            // to choose among several incoming requests.
            clickable(to, "request-accept-line", "request-accept-hover", "/trade accept " + from.getName(), receivedVars);
            clickable(to, "request-deny-line", "request-deny-hover", "/trade deny " + from.getName(), receivedVars);
            plugin.cue(to, "request");
        });
    }

    /** Sends a message line that clicking runs a command and hovering explains it. */
    private void clickable(Player to, String lineKey, String hoverKey, String command, Map<String, String> vars) {
        String line = plugin.line(lineKey, vars);
        if (line.isEmpty()) {
            return;
        }
        // Hover text gets placeholders but no prefix; a missing hover key sends the line without
        // hover text.
        String hover = plugin.config().yaml().getString("messages." + hoverKey, "");
        Text.sendClickable(to, line, command,
                hover == null || hover.isEmpty() ? null : Text.apply(hover, vars));
    }

    void accept(Player player, String fromName) {
        TradeRequests.Request request = plugin.requests().pickIncoming(player.getUniqueId(), fromName);
        if (request == null) {
            // A null fromName means no name was given, so the generic no-requests key is used with
            // an empty placeholder.
            plugin.fail(player, fromName == null ? "no-requests" : "no-request-from",
                    Map.of("player", fromName == null ? "" : fromName));
            return;
        }
        accept(player, request);
    }

    private void accept(Player player, TradeRequests.Request request) {
        // Remove first; only a successful removal may proceed past this point.
        if (!plugin.requests().remove(request)) {
            plugin.fail(player, "no-requests");
            return;
        }
        // The request is already removed here, so every failure below ends it for good.
        Player from = Bukkit.getPlayer(request.from);
        if (from == null) {
            plugin.fail(player, "player-not-found", Map.of("player", request.fromName));
            return;
        }
        Settings settings = plugin.settings();
        if (plugin.sessions().trading(player.getUniqueId())) {
            plugin.fail(player, "already-trading");
            return;
        }
        if (plugin.sessions().trading(from.getUniqueId())) {
            plugin.fail(player, "target-trading", Map.of("player", from.getName()));
            return;
        }
        // Only the accepting player's toggle is rechecked; the sender's was checked when the
        // request was sent.
        if (!plugin.store().enabled(player.getUniqueId(), settings.defaultEnabled)) {
            plugin.fail(player, "self-disabled");
            return;
        }
        // Snapshot of the accepter's location, taken before hopping onto the sender's entity where
        // it is compared with the sender's current location.
        Location ownLocation = player.getLocation().clone();
        Scheduler.atEntity(plugin, from, () -> {
            if (!from.isOnline()) {
                later(player, p -> plugin.fail(p, "player-not-found", Map.of("player", request.fromName)));
                return;
            }
            // rangeOk already messages the sender; the accepter is told separately with the
            // too-far key, even when the cause is a different world.
            if (!rangeOk(from, from.getLocation().clone(), ownLocation, player.getName())) {
                later(player, p -> plugin.fail(p, "too-far",
                        Map.of("player", from.getName(), "distance", String.valueOf(settings.maxDistance))));
                return;
            }
            TradeSession session = plugin.sessions().start(from, player);
            // The sender is told directly because this task runs on the sender's entity; the
            // accepter is told through later.
            if (session == null) {
                plugin.fail(from, "already-trading");
                later(player, p -> plugin.fail(p, "already-trading"));
                return;
            }
            // Once the session exists, both players' other pending requests are cleared and each
            // counterpart is notified.
            dropRequests(from);
            dropRequests(player);
            // Open each window on its own entity thread.
            openWindow(session, session.first(), from);
            later(player, p -> openWindow(session, session.second(), p));
        });
    }

    private void dropRequests(Player player) {
        for (TradeRequests.Request request : plugin.requests().forget(player.getUniqueId())) {
            Player other = Bukkit.getPlayer(request.from.equals(player.getUniqueId()) ? request.to : request.from);
            if (other != null) {
                later(other, p -> plugin.tell(p, "request-dropped", Map.of("player", player.getName())));
            }
        }
    }

    private void openWindow(TradeSession session, TradeSession.Side side, Player player) {
        // The session may have ended before the accepter's window task ran; then no menu opens.
        if (!session.live()) {
            return;
        }
        side.menu.open();
        plugin.tell(player, "trade-started", Map.of("player", side.other.name));
        plugin.cue(player, "accept");
    }

    void deny(Player player, String fromName) {
        TradeRequests.Request request = plugin.requests().pickIncoming(player.getUniqueId(), fromName);
        // A failed remove is reported the same as having no request, so two deny calls for one
        // request notify the sender only once.
        if (request == null || !plugin.requests().remove(request)) {
            plugin.fail(player, fromName == null ? "no-requests" : "no-request-from",
                    Map.of("player", fromName == null ? "" : fromName));
            return;
        }
        plugin.tell(player, "denied-target", Map.of("player", request.fromName));
        plugin.cue(player, "deny");
        Player from = Bukkit.getPlayer(request.from);
        if (from != null) {
            later(from, p -> {
                plugin.tell(p, "denied-sender", Map.of("player", player.getName()));
                plugin.cue(p, "deny");
            });
        }
    }

    /** Withdraws the player's outgoing request; false if there is none. */
    boolean withdraw(Player player) {
        TradeRequests.Request request = plugin.requests().outgoingOf(player.getUniqueId());
        if (request == null || !plugin.requests().remove(request)) {
            return false;
        }
        plugin.tell(player, "withdrawn-sender", Map.of("player", request.toName));
        Player target = Bukkit.getPlayer(request.to);
        if (target != null) {
            later(target, p -> plugin.tell(p, "withdrawn-target", Map.of("player", player.getName())));
        }
        return true;
    }

    private boolean rangeOk(Player from, Location fromLoc, Location toLoc, String targetName) {
        Settings settings = plugin.settings();
        // Failure messages go only to the passed-in player; callers tell the other player
        // themselves.
        if (settings.inRange(fromLoc, toLoc)) {
            return true;
        }
        if (!settings.sameWorld(fromLoc, toLoc)) {
            plugin.fail(from, "different-world", Map.of("player", targetName));
        } else {
            plugin.fail(from, "too-far", Map.of("player", targetName, "distance", String.valueOf(settings.maxDistance)));
        }
        return false;
    }

    /**
     * Runs the action on the player's entity and skips it if they are offline by then; used for
     * every message to the other party.
     */
    private void later(Player player, Consumer<Player> action) {
        Scheduler.atEntity(plugin, player, () -> {
            if (player.isOnline()) {
                action.accept(player);
            }
        });
    }
}
