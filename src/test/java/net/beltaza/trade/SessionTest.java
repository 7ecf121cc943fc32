// A trade ended by a quit, a death, distance, world or lost menu, or the economy.
package net.beltaza.trade;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

/**
 * Each test runs on the fixture's fresh server with Alice and Bob online; trade() opens both menus
 * and clears earlier messages, so later assertGot calls see only what followed.
 */
class SessionTest extends ServerTest {

    TradePlugin plugin() {
        return (TradePlugin) server.plugin();
    }

    /**
     * True while the plug-in's session registry still holds a trade for the player; used to prove
     * that ticks passed without ending it.
     */
    boolean trading(Player p) {
        return plugin().sessions().trading(p.getUniqueId());
    }

    void both(String text) {
        assertGot(alice, text);
        assertGot(bob, text);
    }

    /** Both confirm, then the ticks pass (the countdown is 3 s). */
    void confirmBoth(int ticks) {
        // With 0 ticks the caller steps the countdown itself; the tests pass 80 to run past the 3
        // s countdown.
        server.click(alice, CONFIRM, ClickType.LEFT);
        server.click(bob, CONFIRM, ClickType.LEFT);
        server.tick(ticks);
    }

    void money(int a, int b) {
        cmd(alice, "/trade money " + a);
        cmd(bob, "/trade money " + b);
    }

    /** Alice offers 3 diamonds and all her 100, Bob 5 iron and all his 50. */
    void pricedTrade() {
        // Balances are set before trade() clears messages, and each player offers exactly their
        // whole balance, so any later drop in a balance leaves the offered money uncovered.
        server.setBalance(alice, 100);
        server.setBalance(bob, 50);
        trade();
        offer(alice, DIAMOND, 3);
        offer(bob, IRON_INGOT, 5);
        money(100, 50);
    }

    /**
     * Exact double comparison holds because every amount in these tests is a whole number.
     */
    void balances(double a, double b) {
        assertEquals(a, server.balance(alice));
        assertEquals(b, server.balance(bob));
    }

    @Test
    void quitReturnsItemsAndDropsRequests() {
        // Carol serves only as the third party for the requests at the end.
        Player carol = server.join("Carol", "world", 1, 64, 0);
        trade();
        offer(alice, DIAMOND, 3);
        offer(bob, IRON_INGOT, 5);
        // Bob leaves while both offers sit in the menus, so each side must get its own items back.
        server.run("quit Bob");
        assertGot(alice, "Bob left - the trade is cancelled.");
        assertGot(alice, "Your items were given back.");
        assertEquals(3, count(alice, DIAMOND));
        // Rejoining gives a new Player object for Bob; his iron count shows his offer was returned
        // rather than lost.
        bob = server.join("Bob", "world", 3, 64, 0);
        assertEquals(5, count(bob, IRON_INGOT));
        // Carol has now sent a request to Bob and received one from Alice, so her quit must drop a
        // request in each direction.
        cmd(carol, "/trade Bob");
        cmd(alice, "/trade Carol");
        server.run("quit Carol");
        assertGot(alice, "The trade request with Carol was dropped.");
        assertGot(bob, "The trade request with Carol was dropped.");
        // The request is gone, not only announced: accepting finds nothing pending.
        cmd(bob, "/trade accept");
        assertGot(bob, "Nobody has asked you to trade.");
    }

    @Test
    void quitWhilePayingRefundsAndReturnsOnce() {
        pricedTrade();
        // No ticks yet, so the loop below can stop on the exact tick the first debit lands.
        confirmBoth(0);
        // Steps one tick at a time, at most 100, until Alice's 100 has been withdrawn.
        for (int i = 0; i < 100 && server.balance(alice) == 100; i++) server.tick(1);
        assertEquals(0, server.balance(alice)); // Alice paid, Bob's debit is next
        server.run("quit Bob");
        // Balances 100 and 50 mean Alice's withdrawn 100 came back and Bob was never charged; item
        // counts of exactly 3 and 5 show the items were returned once, not twice.
        server.tick(40);
        balances(100, 50);
        assertGot(alice, "Bob left");
        assertEquals(3, count(alice, DIAMOND));
        bob = server.join("Bob", "world", 3, 64, 0);
        assertEquals(5, count(bob, IRON_INGOT));
    }

    @Test
    void deathDropsOrKeepsTheReturnedItems() {
        trade();
        offer(alice, DIAMOND, 3);
        offer(bob, IRON_INGOT, 5);
        // A death without keep-inventory: the returned offer must be dropped, and a single
        // matching drop line shows it happens once.
        server.run("die Bob");
        assertGot(bob, "You died - the trade is cancelled.");
        assertGot(alice, "Bob died - the trade is cancelled.");
        assertEquals(3, count(alice, DIAMOND));
        assertEquals(1, server.output().stream().filter(l -> l.contains("dropped 5x iron ingot")).count());
        // keep-inventory: into the inventory, what does not fit drops
        trade();
        // Trace: after these 64 iron leave the hotbar, the 40 loose iron and 35 stacks of stone
        // fill the inventory, with room only for 24 more on the iron stack; of the 64 returned, 24
        // top it up to 64 and the other 40 drop where Bob stands.
        offer(bob, IRON_INGOT, 64);
        give(bob, IRON_INGOT, 40);
        give(bob, STONE, 35 * 64);
        server.run("die Bob keep");
        assertGot(alice, "Bob died");
        assertEquals(64, count(bob, IRON_INGOT));
        // The exact line names the world and Bob's position, 3 64 0, where the overflow lands.
        assertTrue(server.output().contains("[world] dropped 40x iron ingot at 3 64 0"), server.output().toString());
    }

    @Test
    void worldDistanceAndLostMenuCancel() {
        trade();
        offer(alice, DIAMOND, 3);
        // Changing world cancels without waiting for a tick, for both players, and Alice's
        // diamonds come back.
        server.run("tp Bob nether 3 64 0");
        both("One of you changed world - the trade is cancelled.");
        assertEquals(3, count(alice, DIAMOND));
        // At x 10 the trade survives 40 ticks; half a block further, at 10.5, it ends within 20
        // ticks, so the allowed distance lies between the two positions.
        server.run("tp Bob world 10 64 0");
        trade();
        server.tick(40);
        assertTrue(trading(alice));
        server.run("tp Bob world 10.5 64 0");
        server.tick(20);
        both("You moved too far apart - the trade is cancelled.");
        server.run("tp Bob world 3 64 0");
        trade();
        // Without an amount Bob is asked to type one, which closes his menu; 40 ticks pass without
        // a cancel because the session is marked as prompting.
        cmd(bob, "/trade money");
        server.tick(40);
        assertTrue(trading(alice)); // typing an amount, the menu is closed on purpose
        // Clearing the prompt flag directly, without typing, leaves Bob's menu closed, so the next
        // check treats it as lost and cancels as if Bob had cancelled.
        TradeSession session = plugin().sessions().of(bob.getUniqueId());
        session.setPrompting(session.side(bob.getUniqueId()), false);
        server.tick(20);
        assertGot(bob, "You cancelled the trade.");
        assertGot(alice, "Bob cancelled the trade.");
    }

    @Test
    void economyRefusingAtCompletionRefunds() {
        pricedTrade();
        confirmBoth(0);
        // After both confirm, Bob drops to 10, below his offered 50, so the economy refuses at
        // completion; balances 100 and 10 and the returned items show nothing moved.
        server.setBalance(bob, 10);
        server.tick(80);
        both("The economy refused the trade: Insufficient funds");
        balances(100, 10);
        assertEquals(3, count(alice, DIAMOND));
        assertEquals(5, count(bob, IRON_INGOT));
    }

    @Test
    void paymentRefusedOrFailingIsUndone() {
        // The stand-in economy, but a deposit above 150 is refused and withdrawing 13 throws.
        Economy eco = server.server().getServicesManager().getRegistration(Economy.class).getProvider();
        // The test relies on the plug-in being handed this Highest-priority wrapper instead of the
        // earlier provider.
        server.server().getServicesManager().register(Economy.class, new Economy() {
            public boolean isEnabled() { return true; }
            public double getBalance(OfflinePlayer p) { return eco.getBalance(p); }
            public EconomyResponse withdrawPlayer(OfflinePlayer p, double a) {
                // An exact match, so only Bob's offer of 13 in the third trade throws.
                if (a == 13) throw new IllegalStateException("down");
                return eco.withdrawPlayer(p, a);
            }
            public EconomyResponse depositPlayer(OfflinePlayer p, double a) {
                return getBalance(p) + a > 150 ? new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE, "over 150")
                        : eco.depositPlayer(p, a);
            }
        }, server.plugin(), ServicePriority.Highest);
        server.setBalance(alice, 100);
        server.setBalance(bob, 120);
        trade();
        offer(alice, DIAMOND, 3);
        // Trace: Alice's 100 leaves her at 0, but paying it to Bob would take him from 120 to 220,
        // above 150, so it is refused and Alice gets her 100 back.
        money(100, 0);
        confirmBoth(80); // paying Bob is refused
        both("The economy refused the trade: over 150");
        balances(100, 120);
        assertEquals(3, count(alice, DIAMOND));
        // Trace: paid, Alice would end at 140 − 10 + 30 = 160, above 150, so her credit is refused
        // after Bob got 10; undoing takes those 10 back and refunds both, restoring 140 and 100.
        server.setBalance(alice, 140);
        server.setBalance(bob, 100);
        trade();
        money(10, 30);
        confirmBoth(80); // Bob was paid, paying Alice is refused: Bob's 10 are taken back
        balances(140, 100);
        // Bob keeps the 100 restored by the previous trade; only Alice is reset.
        server.setBalance(alice, 100);
        trade();
        money(10, 13);
        confirmBoth(80); // Bob's debit throws after Alice paid
        assertGot(bob, "You no longer have the money you offered - the trade is cancelled.");
        assertGot(alice, "Bob no longer has the money offered - the trade is cancelled.");
        // Alice's 10, withdrawn before the throw, comes back, and Bob was never charged.
        balances(100, 100);
    }
}
