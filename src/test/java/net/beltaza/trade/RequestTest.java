// Sending, expiring, accepting, denying and withdrawing trade requests.
package net.beltaza.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class RequestTest extends ServerTest {

    @Override
    String settings() {
        return super.settings() + "request:\n  timeout-seconds: 2\n"; // clamped to 5
    }

    boolean inMenu(Player p) {
        return p.getOpenInventory().getTopInventory().getHolder() instanceof TradeMenu;
    }

    @Test
    void requestReachesTargetAndMutualRequestsStart() {
        // Alice's request names the clamped 5-second timeout, and Bob sees a clickable deny that
        // runs /trade deny Alice.
        cmd(alice, "/trade Bob");
        assertGot(alice, "Trade request sent to Bob; it runs out in 5s.");
        assertGot(bob, "Alice wants to trade with you (5s).");
        assertGot(bob, "[Deny]  (click: /trade deny Alice; hover: Turn Alice down)");
        // Answering with /trade Alice while Alice's request to Bob is open starts the trade at
        // once, as an accept would.
        cmd(bob, "/trade Alice");
        assertTrue(inMenu(alice) && inMenu(bob));
    }

    @Test
    void requestRefusals() {
        Player carol = server.join("Carol", "world", 1, 64, 0);
        cmd(alice, "/trade Alice");
        assertGot(alice, "You cannot trade with yourself.");
        cmd(alice, "/trade Zed");
        assertGot(alice, "Zed is not online.");
        // A second request to the same player is refused, and so is a request to a third player
        // while one is still unanswered; Carol receives nothing.
        cmd(alice, "/trade Bob");
        cmd(alice, "/trade Bob");
        assertGot(alice, "You already asked Bob.");
        cmd(alice, "/trade Carol");
        assertGot(alice, "Wait for Bob to answer your request first.");
        assertFalse(got(carol, "Alice wants"));
        cmd(bob, "/trade accept");
        // Once a trade runs, requests both to and from a trading player are refused.
        cmd(carol, "/trade Bob");
        assertGot(carol, "Bob is already trading.");
        cmd(bob, "/trade Carol");
        assertGot(bob, "You are already trading.");
    }

    @Test
    void rangeAndWorldChecks() throws Exception {
        Player carol = server.join("Carol", "world", 10, 64, 0);
        Player dave = server.join("Dave", "world", -8, 64, 0);
        server.join("Eve", "nether", 0, 64, 0);
        cmd(alice, "/trade Carol");
        assertGot(carol, "Alice wants to trade");
        // Bob at x 3 is 11 blocks from Dave at x -8, over the 10-block limit.
        cmd(bob, "/trade Dave");
        assertGot(bob, "Dave is too far away (at most 10 blocks).");
        cmd(dave, "/trade Eve");
        assertGot(dave, "Eve is in another world.");
        // Moving Carol to x 30 makes her accept fail, and both players are told.
        server.run("tp Carol world 30 64 0");
        cmd(carol, "/trade accept");
        assertGot(carol, "Alice is too far away");
        assertGot(alice, "Carol is too far away");
        assertFalse(inMenu(carol));
        // A max-distance of 0 lifts the distance limit, but the world check still applies.
        write("lang/EN/settings.yml", "request:\n  max-distance: 0\n");
        cmd(null, "/sktrade reload");
        // Clearing first stops earlier "wants to trade" lines from satisfying the check.
        server.clearMessages();
        cmd(bob, "/trade Dave");
        assertGot(dave, "Bob wants to trade");
        cmd(dave, "/trade Eve");
        assertGot(dave, "Eve is in another world.");
    }

    @Test
    void requestExpires() {
        cmd(alice, "/trade Bob");
        // The 5-second timeout is 100 ticks: nothing has happened at 95, and the request has run
        // out by 105.
        server.tick(95);
        assertFalse(got(alice, "ran out"));
        server.tick(10);
        assertGot(alice, "Your trade request to Bob ran out.");
        assertGot(bob, "The trade request from Alice ran out.");
        cmd(bob, "/trade accept");
        assertGot(bob, "Nobody has asked you to trade.");
    }

    @Test
    void acceptOpensTheMenuForBoth() {
        cmd(alice, "/trade Bob");
        // "yes" works as accept.
        cmd(bob, "/trade yes");
        assertTrue(inMenu(alice) && inMenu(bob));
        assertGot(alice, "Trading with Bob.");
        assertGot(bob, "Trading with Alice.");
    }

    @Test
    void acceptPicksNewestOrNamedAndDropsTheRest() {
        Player carol = server.join("Carol", "world", 1, 64, 0);
        Player dave = server.join("Dave", "world", 2, 64, 0);
        Player eve = server.join("Eve", "world", 4, 64, 0);
        cmd(eve, "/trade Carol");
        cmd(alice, "/trade Bob");
        cmd(carol, "/trade Bob");
        cmd(bob, "/trade Dave");
        // Accept without a name picks the newest request to Bob, which is Carol's. Starting the
        // trade drops every other request that involves Bob or Carol, whichever side sent it.
        cmd(bob, "/trade accept");
        assertGot(bob, "Trading with Carol.");
        assertGot(eve, "The trade request with Carol was dropped.");
        assertGot(alice, "The trade request with Bob was dropped.");
        assertGot(dave, "The trade request with Bob was dropped.");
        cmd(alice, "/trade Dave");
        cmd(eve, "/trade Dave");
        // The name is matched regardless of case. Accepting Alice drops Eve's request to Dave,
        // leaving Eve with nothing to accept.
        cmd(dave, "/trade accept alice");
        assertGot(dave, "Trading with Alice.");
        assertGot(eve, "The trade request with Dave was dropped.");
        cmd(eve, "/trade accept");
        assertGot(eve, "Nobody has asked you to trade.");
        cmd(eve, "/trade accept Zed");
        assertGot(eve, "Zed has not asked you to trade.");
    }

    @Test
    void denyTellsBoth() {
        Player carol = server.join("Carol", "world", 1, 64, 0);
        cmd(alice, "/trade Bob");
        cmd(carol, "/trade Bob");
        // "decline" with a name turns down only that request; Carol's stays open.
        cmd(bob, "/trade decline Alice");
        assertGot(bob, "You turned Alice down.");
        assertGot(alice, "Bob turned your trade request down.");
        assertFalse(got(carol, "turned"));
        cmd(bob, "/trade no Alice");
        assertGot(bob, "Alice has not asked you to trade.");
        // "deny" without a name turns down the one request left, Carol's, and a further deny finds
        // nothing.
        cmd(bob, "/trade deny");
        assertGot(carol, "Bob turned your trade request down.");
        cmd(bob, "/trade deny");
        assertGot(bob, "Nobody has asked you to trade.");
    }

    @Test
    void cancelWithdrawsTheRequestOrEndsTheTrade() {
        // Cancel first withdraws an open request, so Bob can no longer accept it.
        cmd(alice, "/trade cancel");
        assertGot(alice, "There is nothing to cancel.");
        cmd(alice, "/trade Bob");
        cmd(alice, "/trade cancel");
        assertGot(alice, "You withdrew your request to Bob.");
        assertGot(bob, "Alice withdrew the trade request.");
        cmd(bob, "/trade accept");
        assertGot(bob, "Nobody has asked you to trade.");
        trade();
        offer(alice, Material.DIAMOND, 3);
        // Cancel during a trade ends it and gives Alice her three diamonds back.
        cmd(alice, "/trade cancel");
        assertGot(alice, "You cancelled the trade.");
        assertGot(bob, "Alice cancelled the trade.");
        assertEquals(3, count(alice, Material.DIAMOND));
        assertFalse(inMenu(alice) || inMenu(bob));
    }
}
