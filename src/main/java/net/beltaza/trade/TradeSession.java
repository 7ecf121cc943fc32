/*
 * Holds one two-player exchange of items and money and moves it from editing through agreement, an
 * optional countdown, and payment, ending in either a swap or a full return. Menu and event code
 * call the synchronized mutators and confirm(). Every successful edit passes through changed(),
 * which clears both agreements and stops any running countdown. Completion debits sideA and then
 * sideB, each on that player's entity thread, after which settle() credits both sides under the
 * lock and moves each offer into the partner's incoming array. Every cancellation instead runs
 * end() under the lock, which refunds debited money and hands each offer back to its owner;
 * takeIncoming() gives out each side's items exactly once.
 */
package net.beltaza.trade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.beltaza.trade.lib.economy.EconomyHook;
import net.beltaza.trade.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

/**
 * One live exchange between two players, and every rule that governs it.
 *
 * <h2>The lifecycle</h2>
 *
 * <ul>
 *   <li>{@link #put}, {@link #takeBack}, {@link #add}, {@link #setMoney} change an
 *       offer. Any change resets every confirmation, so nobody is locked in for a
 *       number that has just moved.</li>
 *   <li>{@link #confirm} marks one side as agreed. When both are, a countdown of
 *       the configured length runs, unless that length is zero.</li>
 *   <li>When the countdown runs out, {@link #complete} takes the money from each
 *       side on that player's own thread, then pays the partner and hands over
 *       the items.</li>
 *   <li>Whatever stops the trade - a menu closing, a command, a quit, a death,
 *       walking too far, changing world, a failed payment - goes through
 *       {@link #end}, and the items are returned from wherever they now sit.</li>
 * </ul>
 *
 * <p>Every side effect that touches a player runs on that player's own thread (see
 * {@link Scheduler}). Everything that reads or
 * writes {@link #state} or an offer runs under the object lock, so two events on
 * two threads cannot both believe they won the last of something.
 */
final class TradeSession {

    /** Where the session currently stands. */
    enum State { OPEN, COUNTDOWN, COMPLETING, DONE, CANCELLED }

    /** Why a session did not finish. */
    enum Reason { CLOSED, COMMAND, QUIT, DEATH, TOO_FAR, WORLD, OFFLINE, MONEY, REFUSED, SERVER }

    /** Outcome of one confirm() call, so the caller does not need another lock. */
    enum Confirm { IGNORED, LOCKED, CONFIRMED, WITHDRAWN, COUNTDOWN, COMPLETE }

    /**
     * Source of settings, the economy hook, messages, sounds, the session registry and the
     * scheduler owner used by every callback below.
     */
    private final TradePlugin plugin;
    /**
     * Only used to tag log lines, as in "Trade #12 complete".
     */
    private final long number;

    /** The two sides, in the order the constructor received the players. */
    private final Side sideA;
    private final Side sideB;

    /**
     * Number of offer slots per side; every slot index is checked against it, and every snapshot
     * copy has exactly this length.
     */
    private final int capacity;

    /**
     * Moves forward from OPEN or COUNTDOWN into COMPLETING, DONE or CANCELLED. The one way back is
     * COUNTDOWN to OPEN, after an edit or a withdrawn confirmation. Only OPEN and COUNTDOWN count
     * as live.
     */
    private State state = State.OPEN;
    /** Set under the lock when the session is cancelled. */
    private Reason reason;
    /** Who caused the cancellation; null when nobody did. */
    private Side culprit;
    /**
     * Wall-clock millis of the last edit, which confirm() compares with changeLockMillis. It
     * starts at zero, so confirming is never locked before the first edit.
     */
    private long lastChangeAt;
    /**
     * Seconds remaining, counted down by tick(); stopCountdown() zeroes it, so snapshots show 0
     * outside a countdown.
     */
    private int countdownLeft;
    /**
     * Handle of the repeating timer; stopCountdown() clears the field before cancelling, so a
     * repeated stop does nothing.
     */
    private Scheduler.Task countdown;
    /** Kept so we can log what happened after both offers are gone. */
    private String logLine = "";
    /** What the economy said, if the ledger refused the trade; appended to messages that explain it. */
    private String refusal;

    /**
     * Creates both sides with empty grids of capacity slots and links them to each other before
     * building the menus, so each menu receives a side whose partner is already set.
     */
    TradeSession(TradePlugin plugin, long number, Player first, Player second, int capacity) {
        this.plugin = plugin;
        this.number = number;
        this.capacity = capacity;
        this.sideA = new Side(first.getUniqueId(), first.getName(), capacity);
        this.sideB = new Side(second.getUniqueId(), second.getName(), capacity);
        this.sideA.other = sideB;
        this.sideB.other = sideA;
        this.sideA.menu = new TradeMenu(first, plugin, this, sideA);
        this.sideB.menu = new TradeMenu(second, plugin, this, sideB);
    }

    // --- identity ------------------------------------------------------------

    long number() { return number; }

    /**
     * Constructor order; callers compare these with side(id) by identity.
     */
    Side first() { return sideA; }
    Side second() { return sideB; }

    /** The side belonging to this player, or null when they are not in this trade. */
    Side side(UUID id) {
        // Needs no lock because ids are final; sideA is checked first and any other id yields
        // null.
        if (sideA.id.equals(id)) return sideA;
        return sideB.id.equals(id) ? sideB : null;
    }

    /** True while confirming is still allowed and a closing window means walking away. */
    synchronized boolean live() {
        // The lock is reentrant, so the synchronized mutators that already hold it can call this
        // freely.
        return state == State.OPEN || state == State.COUNTDOWN;
    }

    synchronized State state() { return state; }

    // --- reading the offers --------------------------------------------------

    /**
     * A copy of what each player can see, taken in one pass so a menu never
     * renders one side from before a change and the other from after it.
     */
    record Snapshot(
            ItemStack[] own,
            ItemStack[] partner,
            double ownMoney,
            double partnerMoney,
            boolean ownConfirmed,
            boolean partnerConfirmed,
            State state,
            int countdown,
            String partnerName) {
    }

    /**
     * Clones both grids and reads money, flags, state and countdown under one lock hold. After a
     * decision the offers are null, and copy() turns them into empty grids.
     */
    synchronized Snapshot snapshot(Side viewer) {
        Side other = viewer.other;
        return new Snapshot(
                copy(viewer.offer),
                copy(other.offer),
                viewer.money,
                other.money,
                viewer.confirmed,
                other.confirmed,
                state,
                countdownLeft,
                other.name);
    }

    /**
     * Always returns capacity slots. A null input gives an all-null grid, and each stack is
     * cloned, so rendering code cannot alter the live offer.
     */
    private ItemStack[] copy(ItemStack[] items) {
        ItemStack[] copy = new ItemStack[capacity];
        if (items == null) return copy;
        for (int i = 0; i < capacity && i < items.length; i++) {
            copy[i] = items[i] == null ? null : items[i].clone();
        }
        return copy;
    }

    // --- changing the offer --------------------------------------------------

    /**
     * Put a stack into one of the offer slots.
     *
     * <p>If the slot holds the same kind of item and has room, the two stacks pile
     * up and whatever does not fit comes back to the caller. A different or full
     * stack is swapped out and handed back instead.
     *
     * @return the part of {@code stack} that did not fit, the stack swapped out,
     *         or null when it all fitted
     */
    synchronized ItemStack put(Side side, int slot, ItemStack stack) {
        // In every refusal case the caller's own stack comes back untouched, meaning it still owns
        // it. Refusals are: a trade that is no longer live, a slot out of range, or an empty
        // stack.
        if (!live() || slot < 0 || slot >= capacity || empty(stack)) return stack;

        ItemStack here = side.offer[slot];
        if (here == null) {
            // A clone is stored, so later changes to the caller's stack object do not reach the
            // offer.
            side.offer[slot] = stack.clone();
            changed();
            return null;
        }

        if (!here.isSimilar(stack) || here.getAmount() >= here.getMaxStackSize()) {
            // A different or full stack sits here. Swap, letting the old one go back.
            side.offer[slot] = stack.clone();
            changed();
            return here;
        }

        // Example: the slot holds 40 of an item with a 64 maximum and 30 are offered. room is 24
        // and moved is 24, so the slot becomes 64 and a clone holding 6 comes back.
        int room = here.getMaxStackSize() - here.getAmount();
        int moved = Math.min(room, stack.getAmount());
        here.setAmount(here.getAmount() + moved);
        changed();
        // Null only when the whole offered amount merged; otherwise the leftover is a fresh clone
        // and the caller's object is left as it was.
        if (moved >= stack.getAmount()) return null;
        ItemStack rest = stack.clone();
        rest.setAmount(stack.getAmount() - moved);
        return rest;
    }

    /**
     * Take a stack back out of the offer.
     *
     * @return what came out, or null when the slot was empty
     */
    synchronized ItemStack takeBack(Side side, int slot) {
        // Returns the stored object itself, not a copy; the slot is cleared, so the offer no
        // longer refers to it.
        if (!live() || slot < 0 || slot >= capacity) return null;
        ItemStack here = side.offer[slot];
        if (here == null) return null;
        side.offer[slot] = null;
        changed();
        return here;
    }

    /**
     * Put a stack back into an offer slot, for example one that {@link #takeBack}
     * removed.
     *
     * <p>Merges with a similar stack when the result fits.
     */
    synchronized boolean restore(Side side, int slot, ItemStack stack) {
        // Unlike put(), a partial merge is refused. Example: 50 in the slot and 20 to restore with
        // a 64 maximum gives 70, so it returns false and the caller keeps the stack.
        if (!live() || empty(stack)) return false;
        // The slot index is used as given.
        if (side.offer[slot] == null) {
            side.offer[slot] = stack.clone();
        } else if (side.offer[slot].isSimilar(stack)
                && side.offer[slot].getAmount() + stack.getAmount() <= side.offer[slot].getMaxStackSize()) {
            side.offer[slot].setAmount(side.offer[slot].getAmount() + stack.getAmount());
        } else {
            return false;
        }
        changed();
        return true;
    }

    /**
     * Add as much of a stack as fits to anywhere in the offer, for shift-click.
     *
     * @return what did not fit, or the whole amount when the offer is full
     */
    synchronized int add(Side side, ItemStack item) {
        // A null item reports 0 left over. An empty item, or a trade no longer live, reports the
        // item's own amount, meaning nothing was taken.
        if (!live() || empty(item)) return item == null ? 0 : item.getAmount();
        int remaining = item.getAmount();

        // Top up matching stacks first...
        for (int i = 0; i < capacity && remaining > 0; i++) {
            ItemStack here = side.offer[i];
            if (here == null || !here.isSimilar(item)) continue;
            int room = here.getMaxStackSize() - here.getAmount();
            if (room <= 0) continue;
            int moved = Math.min(room, remaining);
            here.setAmount(here.getAmount() + moved);
            remaining -= moved;
        }

        // ...then fill the first empty slots.
        for (int i = 0; i < capacity && remaining > 0; i++) {
            if (side.offer[i] != null) continue;
            ItemStack created = item.clone();
            created.setAmount(remaining);
            side.offer[i] = created;
            remaining = 0;
        }

        // changed() runs only when something actually moved, so a shift-click into a full grid
        // leaves existing agreements standing.
        if (remaining != item.getAmount()) changed();
        return remaining;
    }

    /**
     * Set how much money this side puts on the table.
     *
     * <p>Ignored (returns false) when the trade is no longer live.
     *
     * @param amount the new amount; negative amounts count as zero
     */
    synchronized boolean setMoney(Side side, double amount) {
        if (!live()) return false;
        // Example: -5 becomes 0.0.
        double clean = Math.max(0.0, amount);
        // Re-entering the current amount returns true without calling changed(), so both
        // confirmations survive.
        if (clean == side.money) return true;
        side.money = clean;
        changed();
        return true;
    }

    /**
     * The amount one side offers.
     *
     * @param side whose offer to read
     * @return the money
     */
    synchronized double money(Side side) { return side.money; }

    /** Anything that changed the exchange invalidates every agreement made so far. */
    private void changed() {
        // Called only from synchronized methods, so the flags, state and timer are reset under the
        // lock.
        boolean wasConfirmed = sideA.confirmed || sideB.confirmed;
        sideA.confirmed = false;
        sideB.confirmed = false;
        // Restarts the window during which confirm() answers LOCKED.
        lastChangeAt = System.currentTimeMillis();
        if (state == State.COUNTDOWN) {
            // A countdown was already running for a number that is gone.
            state = State.OPEN;
            stopCountdown();
        }
        // The notice goes out only if someone had agreed, so ordinary edits stay quiet; each
        // message is hopped to that player's thread.
        if (wasConfirmed) {
            // Otherwise the other player could sit at "agreed" while the thing
            // they agreed to no longer exists.
            tellBoth("confirmations-reset");
        }
    }

    /**
     * Mark whether one side is typing an amount, so the menu closing meanwhile is
     * not taken as the player having left.
     */
    synchronized void setPrompting(Side side, boolean prompting) { side.prompting = prompting; }

    /** True while this side is typing an amount. */
    synchronized boolean prompting(Side side) { return side.prompting; }

    /** Record that this side's window actually opened, so later emptiness means leaving. */
    synchronized void markOpened(Side side) { side.opened = true; }

    // --- confirmation --------------------------------------------------------

    /**
     * Confirm or withdraw one side's agreement.
     *
     * @return what happened; COUNTDOWN means the countdown just began, COMPLETE
     *         means the settlement should run now (instant-trade mode)
     */
    synchronized Confirm confirm(Side side) {
        if (!live()) return Confirm.IGNORED;

        // Example: changeLockMillis is 3000 and the last edit was 1200 ms ago, so LOCKED is
        // returned and side.confirmed is untouched.
        long since = System.currentTimeMillis() - lastChangeAt;
        if (since < plugin.settings().changeLockMillis) return Confirm.LOCKED;

        // A second press by the same side flips the flag back, which is how a player withdraws.
        side.confirmed = !side.confirmed;
        if (!side.confirmed) {
            // Withdrawing stops the countdown; the partner's own confirmation stays set.
            if (state == State.COUNTDOWN) {
                state = State.OPEN;
                stopCountdown();
            }
            return Confirm.WITHDRAWN;
        }

        // CONFIRMED means only one side has agreed so far.
        if (!sideA.confirmed || !sideB.confirmed) return Confirm.CONFIRMED;

        int seconds = plugin.settings().countdownSeconds;
        // A zero or negative length leaves state at OPEN and returns COMPLETE. complete() still
        // checks both flags before doing anything.
        if (seconds <= 0) return Confirm.COMPLETE;

        state = State.COUNTDOWN;
        countdownLeft = seconds;
        // The first run comes after 20 ticks, then one every 20 ticks: one second apart at
        // Minecraft's 20 ticks per second. Example: with 5 seconds, ticks announce 4, 3, 2, 1 and
        // the fifth tick completes.
        countdown = Scheduler.timer(plugin, this::tick, 20L, 20L);
        return Confirm.COUNTDOWN;
    }

    private void stopCountdown() {
        Scheduler.Task task = countdown;
        countdown = null;
        countdownLeft = 0;
        if (task != null) task.cancel();
    }

    /** Runs once per second while both sides wait; completes the trade when it reaches zero. */
    private void tick() {
        // The counter is read and decremented under the lock, but messages are sent after the lock
        // is released, because hop() only schedules work.
        int left;
        boolean finish;
        synchronized (this) {
            // A tick already queued when an edit or cancellation changed the state finds a state
            // other than COUNTDOWN and does nothing.
            if (state != State.COUNTDOWN) return;
            countdownLeft--;
            left = countdownLeft;
            finish = countdownLeft <= 0;
            // The timer is stopped before complete() so no further tick can fire; complete()
            // re-checks everything under its own lock hold.
            if (finish) stopCountdown();
        }
        if (finish) {
            complete();
            return;
        }

        // Tell both sides how long they have left to change their mind.
        Map<String, String> counter = Map.of("seconds", String.valueOf(left));
        for (Side side : new Side[] {sideA, sideB}) {
            hop(side, p -> {
                plugin.tell(p, "countdown", counter);
                side.menu.refreshNow();
            });
        }
    }

    /** Seconds left until the trade completes; zero when no countdown is running. */
    synchronized int countdownLeft() { return countdownLeft; }

    // --- completion ----------------------------------------------------------

    /**
     * Run the hand-over. Called when the countdown runs out, and by callers that
     * got {@link Confirm#COMPLETE}.
     *
     * <p>The money is taken from both sides first. Only once that has worked is
     * anything moved, so a failed payment never leaves someone with their items
     * gone and nothing of equal value arriving.
     */
    void complete() {
        // Once the state is COMPLETING the trade is no longer live: edits, confirm() and cancel()
        // are ignored from here on. Only fail(), playerLeft() and endNow() can still end it.
        synchronized (this) {
            if (!live() || !sideA.confirmed || !sideB.confirmed) return;
            state = State.COMPLETING;
            stopCountdown();
        }

        Player a = Bukkit.getPlayer(sideA.id);
        Player b = Bukkit.getPlayer(sideB.id);
        // fail() acts only in COMPLETING, which was just set. It blames sideA when both are
        // missing.
        if (a == null || b == null) {
            fail(Reason.OFFLINE, a == null ? sideA : sideB, null);
            return;
        }

        // Money first, on sideA's thread; then, on sideB's.
        Scheduler.atEntity(plugin, a, () -> {
            if (!a.isOnline()) {
                fail(Reason.OFFLINE, sideA, null);
                return;
            }
            // On success withdraw() sets moneyTaken, and any later end() uses that flag to refund.
            Reason failure = withdraw(sideA, a);
            if (failure != null) {
                fail(failure, sideA, a);
                return;
            }
            Scheduler.atEntity(plugin, b, () -> {
                if (!b.isOnline()) {
                    fail(Reason.OFFLINE, sideB, null);
                    return;
                }
                Reason second = withdraw(sideB, b);
                if (second != null) {
                    fail(second, sideB, b);
                    return;
                }
                // Runs on B's thread, with the lock taken inside settle(), after both debits.
                Settled result = settle(a, b);
                if (result == Settled.REFUSED) {
                    // In the REFUSED case, end() has already moved each offer back to its owner.
                    // Here B is served on this thread and A is reached by hop.
                    finish(b); // settle() already recorded the reason and refunded
                    return;
                }
                if (result != Settled.DONE) return; // the other side's death or another path already closed the session
                // B's items are placed directly on this thread; A's go through a hop to A's
                // thread.
                deliverNow(sideB, b);
                hop(sideA, t -> deliverNow(sideA, t));
                plugin.sessions().remove(this);
            });
        });
    }

    /**
     * Take one side's money, run on that player's own thread.
     *
     * @return a reason to abort, or null to carry on
     */
    private synchronized Reason withdraw(Side side, Player player) {
        // If a quit or cancellation ended the session between scheduling and running, MONEY is
        // returned; fail() then sees no COMPLETING state and stops.
        if (state != State.COMPLETING) return Reason.MONEY;
        // Offering nothing needs no economy; moneyTaken stays false, so there is nothing to
        // refund.
        if (side.money <= 0) return null;

        if (!plugin.economy().available()) return Reason.MONEY;
        EconomyHook.Booking booking = plugin.economy().debit(player, side.money);
        // Three outcomes are told apart. An explicit refusal gives REFUSED and keeps its reason
        // for messages; any other unfinished booking gives MONEY; a finished one marks the money
        // as taken.
        if (booking.refused()) {
            refusal = booking.reason();
            return Reason.REFUSED;
        }
        if (!booking.done()) return Reason.MONEY;
        side.moneyTaken = true;
        return null;
    }

    /** How the hand-over turned out, decided under the lock. */
    private enum Settled { DONE, GONE, REFUSED }

    /**
     * Pay each side the other's money and swap the offers.
     *
     * <p>Runs under the lock once both payments were taken, so nothing can change
     * the offers in between.
     */
    private synchronized Settled settle(Player a, Player b) {
        // GONE means another path already ended the session, and complete() then does nothing
        // more.
        if (state != State.COMPLETING) return Settled.GONE;

        // Pay B first: if that fails, nothing has been paid out yet.
        EconomyHook.Booking toB = deposit(b, sideA.money);
        if (!toB.done()) {
            refuseCompletion(sideB, toB);
            return Settled.REFUSED;
        }
        EconomyHook.Booking toA = deposit(a, sideB.money);
        if (!toA.done()) {
            // B received something only if A offered money, so only then is a reversal attempted.
            if (sideA.money > 0) {
                // B was already paid A's money; take it back and leave them
                // exactly where the trade found them.
                if (!plugin.economy().debit(b, sideA.money).done()) {
                    // When the reversal fails, the flag is cleared so end() does not also refund A
                    // from the economy: A's money is now with B, and the log asks for it to be
                    // moved by hand.
                    sideA.moneyTaken = false;
                    plugin.getLogger().severe("Trade #" + number + ": " + b.getName()
                            + " received " + EconomyHook.formatExact(sideA.money)
                            + " from " + sideA.name + ", the trade was then cancelled and the money could"
                            + " not be taken back. Move it from " + b.getName() + " to " + sideA.name
                            + " by hand.");
                }
            }
            refuseCompletion(sideA, toA);
            return Settled.REFUSED;
        }

        // Built before the offers are nulled, since describe() reads them.
        logLine = describe();

        state = State.DONE;
        // The arrays themselves change owner. With the offers now null, snapshots show empty grids
        // and further edits are impossible.
        sideA.incoming = sideB.offer; // A receives B's items
        sideB.incoming = sideA.offer;
        sideA.offer = null;
        sideB.offer = null;
        // Cleared because the debited money now belongs to the partner and must never be refunded.
        sideA.moneyTaken = false;
        sideB.moneyTaken = false;
        return Settled.DONE;
    }

    /** A payment, routed through the economy unless there is nothing to pay. */
    private EconomyHook.Booking deposit(Player player, double amount) {
        // Zero or negative amounts yield a finished booking with no reason, so settle() handles a
        // side that offered no money the same way.
        if (amount <= 0) {
            return new EconomyHook.Booking(EconomyHook.Outcome.DONE, null);
        }
        return plugin.economy().credit(player, amount);
    }

    /** End a trade the economy would not support, with both sides getting their things back. */
    private void refuseCompletion(Side side, EconomyHook.Booking booking) {
        // Called from settle(), so end() runs under the lock it expects. A fixed text stands in
        // when the economy gave no reason.
        refusal = booking.reason() != null ? booking.reason() : "no economy is connected";
        plugin.getLogger().warning("Trade #" + number + " cancelled: the economy refused the payment"
                + " to " + side.name + " (" + refusal + "). Money and items went back to both.");
        end(Reason.REFUSED, side);
    }

    /**
     * Lists each side's offer and money; valid only while the offers are still in place.
     */
    private String describe() {
        return "Trade #" + number + " complete: " + sideA.name + " -> " + sideB.name
                + ": " + ItemNames.list(sideA.offer, sideA.money)
                + " | "
                + sideB.name + " -> " + sideA.name
                + ": " + ItemNames.list(sideB.offer, sideB.money);
    }

    /**
     * Acts only while COMPLETING. If a quit or death already ended the session, it returns without
     * delivering twice.
     */
    private void fail(Reason why, Side side, Player online) {
        synchronized (this) {
            if (state != State.COMPLETING) return;
            end(why, side);
        }
        // Runs outside the lock. The given player is served on this thread; with null, both sides
        // are hopped.
        finish(online);
    }

    // --- cancellation --------------------------------------------------------

    /**
     * Cancel the trade for the given reason.
     *
     * @param reason the cause, for the message each player gets
     * @param byWhom the side responsible, or null when nobody is
     * @param player a player whose items can be returned on the current thread,
     *               or null
     */
    boolean cancel(Reason reason, Side byWhom, Player player) {
        // Returns false and touches nothing when the trade is already completing or over; true
        // means this call decided the outcome.
        synchronized (this) {
            if (!live()) return false;
            end(reason, byWhom);
        }
        // Runs outside the lock, so inventory work and scheduling never hold it.
        finish(player);
        return true;
    }

    /** Decide the outcome, under the lock. Refunds money that was already taken. */
    private void end(Reason why, Side byWhom) {
        // Needs the lock; every caller holds it. Later calls overwrite reason and culprit, but the
        // callers' state checks prevent a second call.
        state = State.CANCELLED;
        reason = why;
        culprit = byWhom;
        stopCountdown();
        // Refunds happen before the offers move, while the moneyTaken flags still describe this
        // completion attempt.
        refundTaken();

        // Each side receives its own offer back.
        sideA.incoming = sideA.offer;
        sideB.incoming = sideB.offer;
        sideA.offer = null;
        sideB.offer = null;
    }

    /**
     * Give back any money already debited from a side.
     *
     * <p>Works whether or not that player is online right now, which is exactly the
     * point: this is the one repayment that has to survive a logout.
     */
    private void refundTaken() {
        // Uses the offline-player handle, so a refund is paid even after the player logged out.
        // Each flag is cleared first, so a repeated call never pays twice.
        for (Side side : new Side[] {sideA, sideB}) {
            if (!side.moneyTaken) continue;
            side.moneyTaken = false;
            boolean back = plugin.economy().deposit(Bukkit.getOfflinePlayer(side.id), side.money);
            if (!back) {
                plugin.getLogger().severe("Trade #" + number + ": could not refund "
                        + EconomyHook.formatExact(side.money)
                        + " to " + side.name + " after a cancelled completion - give it back by hand.");
            }
        }
    }

    /**
     * Give both sides their things and close both windows.
     *
     * <p>The side at hand is served on the current thread; the other is reached via
     * a hop.
     */
    private void finish(Player online) {
        // The session is removed once deliveries are placed or scheduled; takeIncoming() makes any
        // duplicate attempt a no-op.
        for (Side side : new Side[] {sideA, sideB}) {
            if (online != null && side.id.equals(online.getUniqueId())) {
                deliverNow(side, online);
            } else {
                hop(side, p -> deliverNow(side, p));
            }
        }
        plugin.sessions().remove(this);
    }

    // --- who left, and how --------------------------------------------------

    /**
     * A player logged out.
     *
     * <p>Both sides get their items back: the leaving player right away, the other
     * player on their own thread.
     */
    void playerLeft(Player player) {
        // A player who is not in this trade is ignored.
        Side side = side(player.getUniqueId());
        if (side == null) return;

        synchronized (this) {
            // Unlike cancel(), COMPLETING is included, so a logout in the middle of payment still
            // refunds. A DONE trade stays decided, and its incoming items are delivered below.
            if (state == State.OPEN || state == State.COUNTDOWN || state == State.COMPLETING) {
                end(Reason.QUIT, side);
            }
        }

        // Their own stuff first, even though they are gone.
        deliverNow(side, player);
        // The partner is served on their own thread, and the hop skips them if they are offline.
        hop(side.other, p -> deliverNow(side.other, p));
        plugin.sessions().remove(this);
    }

    /**
     * A player died: the items returned to them go into the drops, or into their
     * inventory when keep-inventory is on.
     */
    void playerDied(Player player, PlayerDeathEvent event) {
        Side side = side(player.getUniqueId());
        if (side == null) return;

        synchronized (this) {
            // Only a live trade is ended here. A death during COMPLETING is left to the completion
            // chain, whose settle() hands the items over.
            if (!live()) return;
            end(Reason.DEATH, side);
        }

        // Taken rather than delivered, so the items go into the death event's drops instead of the
        // inventory.
        Delivery back = takeIncoming(side);
        if (back != null && back.items() != null) {
            // With keep-inventory on, whatever does not fit still ends up in the drops.
            for (ItemStack stack : back.items()) {
                if (empty(stack)) continue;
                // With keep-inventory on, addItem() returns what did not fit, and that rest joins
                // the drops. Example: 64 items with room for 10 leaves 54 in the drops.
                if (event.getKeepInventory()) {
                    for (ItemStack left : player.getInventory().addItem(stack).values()) {
                        event.getDrops().add(left);
                    }
                } else {
                    event.getDrops().add(stack);
                }
            }
        }
        // The message is sent only if this call claimed the delivery, which also happens when the
        // grid was empty.
        if (back != null) {
            plugin.tell(player, "cancelled-you-died");
        }

        hop(side.other, p -> deliverNow(side.other, p));
        plugin.sessions().remove(this);
    }

    /** The manager is closing this trade out. */
    void endNow(Reason why) {
        // Covers COMPLETING as well and blames nobody; a trade already DONE keeps its swapped
        // items for the loop below.
        synchronized (this) {
            if (state == State.OPEN || state == State.COUNTDOWN || state == State.COMPLETING) {
                end(why, null);
            }
        }
        for (Side side : new Side[] {sideA, sideB}) {
            // Each side is claimed once; null means another path already delivered it.
            Delivery back = takeIncoming(side);
            if (back == null) continue;
            Player p = Bukkit.getPlayer(side.id);
            // Built before delivering, so the log can name everything owed even if delivery stops
            // partway.
            String listing = ItemNames.list(back.items(), 0);
            if (p != null && p.isOnline()) {
                // A failure for one side is logged, and the loop still serves the other.
                try {
                    deliver(side, p, back);
                } catch (RuntimeException problem) {
                    // Say exactly what was owed to this player.
                    plugin.getLogger().log(Level.SEVERE,
                            "Trade #" + number + ": could not finish returning " + listing
                                    + " to " + side.name
                                    + " - check their inventory and hand over what is missing",
                            problem);
                }
            } else if (back.items() != null && !listing.equals("nothing")) {
                // An offline side whose listing is not "nothing" gets a log line asking for a
                // manual hand-over.
                plugin.getLogger().severe("Trade #" + number + ": " + side.name
                        + " is offline and cannot receive " + listing + " - hand it over by hand.");
            }
        }
        plugin.sessions().remove(this);
    }

    // --- delivery ------------------------------------------------------------

    /** What is waiting for a side, taken exactly once. */
    private record Delivery(
            ItemStack[] items,
            State ending,
            Reason why,
            boolean byThem,
            String logLine,
            String denial) {
    }

    /**
     * Mark a side as delivered and return everything owed to it.
     *
     * <p>Delivered at most once: two events can both see the session finish (a
     * quit and the settlement, say).
     */
    private synchronized Delivery takeIncoming(Side side) {
        // The flag flips under the lock, so of two racing callers exactly one receives the items.
        if (side.delivered) return null;
        side.delivered = true;
        ItemStack[] items = side.incoming;
        side.incoming = null;
        // State, reason, blame and texts are captured together with the items, so the message
        // matches the outcome even after other fields change.
        return new Delivery(items, state, reason, culprit == side, logLine, refusal);
    }

    /**
     * Does nothing if another path has already delivered this side.
     */
    private void deliverNow(Side side, Player player) {
        Delivery delivery = takeIncoming(side);
        if (delivery == null) return;
        deliver(side, player, delivery);
    }

    /**
     * Put the incoming items into the player's inventory and say what happened.
     *
     * <p>Leftovers that do not fit are dropped at their feet, and the message
     * changes to match: "you received" must mean they are actually holding it.
     */
    private void deliver(Side side, Player player, Delivery delivery) {
        // received counts non-empty stacks handed over; dropped counts leftover stacks placed on
        // the ground.
        int dropped = 0;
        int received = 0;

        if (delivery.items() != null) {
            for (ItemStack stack : delivery.items()) {
                if (empty(stack)) continue;
                received++;
                // Example: three stacks where one fits only partly gives received 3 and dropped 1,
                // so a completed trade also sends received-dropped.
                for (ItemStack left : player.getInventory().addItem(stack).values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), left);
                    dropped++;
                }
            }
        }

        // The items moved without going through any window, so persist them now.
        player.saveData();

        // Close the menu so the result is in front of them rather than the empty
        // offer grid.
        closeMenu(side, player);

        // Both branches share this map; the reason is blank unless the economy refused.
        Map<String, String> context = Map.of(
                "player", side.other.name,
                "reason", delivery.denial() == null ? "" : delivery.denial());

        // A completed trade always sends its message, even with no items, since money may have
        // moved.
        if (delivery.ending() == State.DONE) {
            plugin.tell(player, "completed", context);
            if (dropped > 0) plugin.tell(player, "received-dropped");
            plugin.cue(player, "complete");
            // Logged once per trade by sideA's delivery, and only when enabled and a line was
            // recorded.
            if (side == sideA && plugin.settings().logCompleted && !delivery.logLine().isEmpty()) {
                plugin.getLogger().info(delivery.logLine());
            }
            return;
        }

        // Every other ending picks its message by reason and blame; a null key sends nothing.
        String key = messageKey(delivery.why(), delivery.byThem());
        if (key != null) plugin.tell(player, key, context);
        // The returned notice is sent only if items actually came back.
        if (received > 0) {
            plugin.tell(player, dropped > 0 ? "returned-dropped" : "returned");
        }
        plugin.cue(player, "deny");
    }

    /** The message explaining a cancellation from this side's point of view. */
    private static String messageKey(Reason reason, boolean byThem) {
        // Example: QUIT blamed on this side gives null, since that player has left; TOO_FAR reads
        // the same for both sides.
        if (reason == null) return null;
        return switch (reason) {
            case CLOSED, COMMAND -> byThem ? "cancelled-by-you" : "cancelled-by-partner";
            case QUIT, OFFLINE -> byThem ? null : "cancelled-partner-left";
            case DEATH -> byThem ? "cancelled-you-died" : "cancelled-partner-died";
            case TOO_FAR -> "cancelled-too-far";
            case WORLD -> "cancelled-world";
            case MONEY -> byThem ? "cancelled-money-you" : "cancelled-money-partner";
            case REFUSED -> "cancelled-economy-refused";
            case SERVER -> "cancelled-server";
        };
    }

    /** Close this side's menu if it is still the one on screen. */
    private void closeMenu(Side side, Player player) {
        // Closing only a menu that is still shown leaves any other window the player has opened
        // alone.
        if (side.menu != null && side.menu.isOpenFor(player)) {
            player.closeInventory();
        }
    }

    // --- enforcement ---------------------------------------------------------

    /**
     * Check both players still qualify.
     *
     * <p>The menu has to be open AND the players close enough to be face to face.
     * Runs both checks on the right threads, each reading a fresh location.
     */
    void watch() {
        // A missing player cancels with OFFLINE, blaming sideA when both are missing.
        if (!live()) return;
        Player a = Bukkit.getPlayer(sideA.id);
        Player b = Bukkit.getPlayer(sideB.id);
        if (a == null || b == null) {
            cancel(Reason.OFFLINE, a == null ? sideA : sideB, null);
            return;
        }

        // A's checks run on A's thread. A's location is cloned and carried into B's task, so the
        // distance test runs on B's thread with B's location read fresh.
        Scheduler.atEntity(plugin, a, () -> {
            // Re-checked inside, because the session may have ended between scheduling and
            // running.
            if (!a.isOnline() || !live()) return;
            if (windowLost(sideA, a)) {
                cancel(Reason.CLOSED, sideA, a);
                return;
            }
            Location aAt = a.getLocation().clone();

            Scheduler.atEntity(plugin, b, () -> {
                if (!b.isOnline() || !live()) return;
                if (windowLost(sideB, b)) {
                    cancel(Reason.CLOSED, sideB, b);
                    return;
                }
                Location bAt = b.getLocation();
                Settings settings = plugin.settings();
                // Out of range within one world gives TOO_FAR; otherwise WORLD. No side is blamed.
                if (!settings.inRange(aAt, bAt)) {
                    Reason why = settings.sameWorld(aAt, bAt) ? Reason.TOO_FAR : Reason.WORLD;
                    cancel(why, null, b);
                }
            });
        });
    }

    /**
     * True when a side's menu has closed.
     *
     * <p>Not counted while the player is typing an amount, or before their window
     * has opened at all.
     */
    private boolean windowLost(Side side, Player player) {
        // The flags are read under the lock, but isOpenFor() runs outside it, on the player's own
        // thread.
        synchronized (this) {
            if (!side.opened || side.prompting) return false;
        }
        return !side.menu.isOpenFor(player);
    }

    /** Redraw both menus; the given side's on the current thread when its player is known. */
    void refresh(Side moved, Player movedOnline) {
        // The side that caused the change is redrawn at once; the other is hopped to its thread.
        for (Side side : new Side[] {sideA, sideB}) {
            if (side == moved && movedOnline != null) {
                side.menu.refreshNow();
            } else {
                hop(side, p -> side.menu.refreshNow());
            }
        }
    }

    // --- plumbing ------------------------------------------------------------

    /** Run something on a side's own thread; a side currently offline is skipped. */
    void hop(Side side, Consumer<Player> action) {
        // The player is looked up when scheduling. If they go offline before the task runs, the
        // isOnline check drops the action.
        Player player = Bukkit.getPlayer(side.id);
        if (player == null) return;
        Scheduler.atEntity(plugin, player, () -> {
            if (player.isOnline()) action.accept(player);
        });
    }

    /**
     * Each message names the recipient's partner.
     */
    private void tellBoth(String key) {
        for (Side side : new Side[] {sideA, sideB}) {
            hop(side, p -> plugin.tell(p, key, Map.of("player", side.other.name)));
        }
    }

    /** True for null, air, or a stack with no items in it. */
    static boolean empty(ItemStack stack) {
        // A null check comes first, so a null stack never reaches getType().
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }

    /** Names of a side's offered items. */
    synchronized List<String> offerNames(Side side) {
        // Once the trade is decided the offer is null, so this returns an empty list.
        List<String> names = new ArrayList<>();
        if (side.offer == null) return names;
        for (ItemStack stack : side.offer) {
            if (!empty(stack)) names.add(ItemNames.of(stack));
        }
        return names;
    }

    /** Placeholder values shared by several messages. */
    Map<String, String> placeholders(Side viewer) {
        // One snapshot keeps the amounts and countdown consistent with each other. Each amount
        // appears twice: formatted, and exact for the _raw keys.
        Snapshot snapshot = snapshot(viewer);
        Map<String, String> values = new HashMap<>();
        values.put("player", viewer.name);
        values.put("partner", snapshot.partnerName());
        values.put("money", EconomyHook.format(snapshot.ownMoney()));
        values.put("money_raw", EconomyHook.formatExact(snapshot.ownMoney()));
        values.put("partner_money", EconomyHook.format(snapshot.partnerMoney()));
        values.put("partner_money_raw", EconomyHook.formatExact(snapshot.partnerMoney()));
        values.put("seconds", String.valueOf(snapshot.countdown()));
        return values;
    }

    /** One side of the trade, and everything that belongs to it alone. */
    static final class Side {

        /**
         * Final and used for lookups without the lock.
         */
        final UUID id;
        final String name;

        /** What this side puts up; null once the trade is decided. */
        ItemStack[] offer;
        /** What this side will receive; filled in when the trade is decided. */
        ItemStack[] incoming;

        /**
         * Never negative, since setMoney() clamps at zero.
         */
        double money;

        /** True while the {@link #money} for this side has been successfully debited at completion. */
        boolean moneyTaken;

        /** Whether this side has marked themselves as ready. */
        boolean confirmed;

        /**
         * prompting, opened and delivered are read and written only under the session lock.
         */
        boolean prompting;
        boolean opened;
        boolean delivered;

        /**
         * Both links are set by the session constructor right after the sides are built.
         */
        TradeMenu menu;
        Side other;

        /**
         * Starts with an all-null grid of capacity slots, no incoming items and no money.
         */
        private Side(UUID id, String name, int capacity) {
            this.id = id;
            this.name = name;
            this.offer = new ItemStack[capacity];
        }
    }
}
