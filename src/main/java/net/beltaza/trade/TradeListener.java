/*
 * Enforces trade rules on Bukkit events and ends or notifies trades when players leave. Two
 * MONITOR guards cancel clicks and drags that reach an open TradeMenu's top inventory if earlier
 * handlers left them uncancelled. A LOWEST chat handler gives each message to the plugin's chat
 * prompt and swallows the ones it consumes. The quit, death and world-change handlers look up the
 * player's TradeSession through the plugin and pass the event on to it. The listener keeps no
 * state of its own; everything is reached through the TradePlugin reference.
 */
package net.beltaza.trade;

import java.util.Map;
import java.util.UUID;

import net.beltaza.trade.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Protects live trades and forgets the people who leave.
 *
 * <p>Guards the trade menu against item movement that slipped through, feeds
 * chat answers to the prompt, and ends or informs trades when a player quits,
 * dies or changes world.
 */
final class TradeListener implements Listener {
    /**
     * The only link to the rest of the trade code: prompt, requests, sessions and the server are
     * all reached through it on each event.
     */
    private final TradePlugin plugin;

    TradeListener(TradePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Cancels any still uncancelled click that touches the trade menu's top
     * inventory, or that is a shift- or double-click while the menu is open.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onClickGuard(InventoryClickEvent event) {
        // Only views whose top inventory is held by a TradeMenu are guarded, and a click that is
        // already cancelled needs no further work.
        if (!(event.getView().getTopInventory().getHolder() instanceof TradeMenu)
                || event.isCancelled()) return;
        int top = event.getView().getTopInventory().getSize();
        // Raw slots number the top inventory first, so 0 up to size-1 are menu cells. In a 54-cell
        // menu, raw slot 60 belongs to the player's own inventory, and negative raw slots are
        // outside the window.
        boolean intoTop = event.getRawSlot() >= 0 && event.getRawSlot() < top;
        // Shift clicks and double clicks are cancelled even when they start in the player's own
        // inventory, because either can move stacks across into the top inventory.
        if (intoTop || event.getClick().isShiftClick()
                || event.getClick() == ClickType.DOUBLE_CLICK) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onDragGuard(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof TradeMenu)
                || event.isCancelled()) return;
        int top = event.getView().getTopInventory().getSize();
        // One menu cell anywhere in the drag is enough to cancel the whole drag.
        for (int raw : event.getRawSlots()) {
            if (raw < top) {
                event.setCancelled(true);
                return;
            }
        }
    }

    // ----- anything between a request and closing the menu ----------------------

    // LOWEST so the prompt answer is cancelled before later chat handlers see it.
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // answer returns true only when it took the message as a prompt reply. The text is trimmed
        // first, so surrounding spaces do not change the answer.
        if (plugin.prompt().answer(event.getPlayer(), event.getMessage().trim())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player leaver = event.getPlayer();
        UUID who = leaver.getUniqueId();
        plugin.prompt().forget(who); // must run even if no session is open

        // Both directions: an offer they made and one waiting for them.
        for (TradeRequests.Request request : plugin.requests().forget(who)) {
            // The leaver is on one end of every dropped request, so the player to inform is
            // whoever is on the other end, whichever way the offer went.
            UUID other = request.from.equals(who) ? request.to : request.from;
            Player informed = plugin.getServer().getPlayer(other);
            // A counterpart who is offline has nobody to tell.
            if (informed == null) continue;
            // The message is scheduled on the informed player's own entity scheduler. isOnline is
            // checked again because that player may leave before the task runs.
            Scheduler.atEntity(plugin, informed, () -> {
                if (informed.isOnline()) {
                    plugin.tell(informed, "request-dropped", Map.of("player", leaver.getName()));
                }
            });
        }

        // The session is handled last, after the prompt and the requests are cleared, and it
        // receives the leaving Player object itself.
        TradeSession session = plugin.sessions().of(who);
        if (session != null) session.playerLeft(leaver);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        TradeSession session = plugin.sessions().of(event.getEntity().getUniqueId());
        // The death event is passed to the session together with the dead player.
        if (session != null) session.playerDied(event.getEntity(), event);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        TradeSession session = plugin.sessions().of(player.getUniqueId());
        if (session != null) {
            // The cancel is attributed to the side of the player who changed world, with reason
            // WORLD.
            session.cancel(TradeSession.Reason.WORLD,
                    session.side(player.getUniqueId()), player);
        }
    }
}
