// The trade menu: items in and out, the partner's view, confirming, the money cell, cancelling, the guards.
package net.beltaza.trade;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class MenuTest extends ServerTest {

    /**
     * A plain left click on a raw view slot, the click most steps below use.
     */
    void click(Player p, int raw) {
        server.click(p, raw, ClickType.LEFT);
    }

    /**
     * Renders a cell as amount and type, or "-" for an empty one, so a single string check covers
     * both; three diamonds give "3 DIAMOND".
     */
    static String d(ItemStack s) {
        return s == null ? "-" : s.getAmount() + " " + s.getType();
    }

    /** Alice's first own cell and her cursor. */
    void see(String cell, String cursor) {
        // Joins cell and cursor with "/" so one assertion checks both, e.g. "12 STONE/64 STONE"
        // right after the swap.
        assertEquals(cell + "/" + cursor, d(top(alice, OWN)) + "/" + d(alice.getItemOnCursor()));
    }

    String text(Player p, int slot) {
        var meta = top(p, slot).getItemMeta();
        // Display name followed by the lore list's toString, so a contains check can match text
        // from either part.
        return meta.getDisplayName() + meta.getLore();
    }

    boolean inMenu(Player p) {
        // True while the open top inventory is held by a TradeMenu, that is, while the trade menu
        // is showing.
        return p.getOpenInventory().getTopInventory().getHolder() instanceof TradeMenu;
    }

    @Test
    void itemsGoInAndComeBackOut() {
        trade();
        offer(alice, DIAMOND, 3);
        assertEquals("3 DIAMOND", d(top(alice, OWN)));
        // The offered diamonds leave the player's inventory entirely, and one click on the cell
        // brings all three back.
        assertEquals(0, count(alice, DIAMOND));
        click(alice, OWN);
        assertEquals(3, count(alice, DIAMOND));
        assertEquals("-", d(top(alice, OWN)));
    }

    @Test
    void putPlacesMergesOrSwaps() {
        give(alice, STONE, 76); // 64 in hotbar 0, 12 in hotbar 1
        give(alice, DIAMOND, 1);
        trade();
        server.click(alice, HOTBAR, ClickType.RIGHT); // half of 64 on the cursor
        click(alice, OWN);
        see("32 STONE", "-");
        // The 32 left in hotbar 0 join the cell's 32, filling it to 64.
        click(alice, HOTBAR);
        click(alice, OWN);
        see("64 STONE", "-");
        click(alice, HOTBAR + 1);
        click(alice, OWN); // a full stack is swapped
        see("12 STONE", "64 STONE");
        click(alice, OWN); // merges what fits
        // The cell's 12 plus 52 from the cursor make 64, leaving 12 of the 64 on the cursor.
        see("64 STONE", "12 STONE");
        // With 12 stone on the cursor, this click swaps it for the diamond in hotbar 2, and the
        // diamond then replaces the cell's 64 stone.
        click(alice, HOTBAR + 2);
        click(alice, OWN); // another item is swapped
        see("1 DIAMOND", "64 STONE");
        // Bob's partner cell mirrors Alice's first own cell.
        assertEquals("1 DIAMOND", d(top(bob, PARTNER)));
    }

    @Test
    void shiftClickTopsUpFirstThenOfferFull() {
        give(alice, STONE, 10);
        trade();
        click(alice, HOTBAR);
        click(alice, OWN + 1);
        // The 60 stone first top up the partial second cell (10 + 54 = 64), and only the remaining
        // 6 go to the first empty cell.
        offer(alice, STONE, 60);
        assertEquals("6 STONE", d(top(alice, OWN)));
        assertEquals("64 STONE", d(top(alice, OWN + 1)));
        // Fourteen swords take every other cell of the 16 per side, so only the first cell's stone
        // stack still has room.
        for (int i = 0; i < 14; i++) offer(alice, DIAMOND_SWORD, 1);
        offer(alice, STONE, 64); // only 58 fit, the rest stays
        assertEquals(6, count(alice, STONE));
        // A partial fit gives no notice; only a shift-click where nothing fits reports a full
        // side.
        assertFalse(got(alice, "full"));
        server.click(alice, HOTBAR, ClickType.SHIFT_LEFT);
        assertGot(alice, "Your side of the trade is full.");
        assertEquals(6, count(alice, STONE));
        // Nothing spills into the partner column.
        assertEquals("-", d(top(alice, PARTNER)));
    }

    @Test
    void takingOutIntoAFullInventory() {
        trade();
        offer(alice, STONE, 10);
        // 35 stacks of dirt plus 60 stone fill all 36 slots, leaving room for only 4 more stone on
        // the partial stack.
        give(alice, DIRT, 35 * 64);
        give(alice, STONE, 60);
        click(alice, OWN);
        assertGot(alice, "Your inventory is full.");
        // Taking out moves what fits (60 + 4 = 64) and leaves the other 6 in the cell, on both
        // players' views.
        assertEquals(64, count(alice, STONE));
        assertEquals("6 STONE", d(top(alice, OWN)));
        assertEquals("6 STONE", d(top(bob, PARTNER)));
    }

    @Test
    void partnerSeesOfferMoneyAndConfirmation() {
        server.setBalance(alice, 500);
        trade();
        offer(alice, DIAMOND, 3);
        assertEquals("3 DIAMOND", d(top(bob, PARTNER)));
        cmd(alice, "/trade money 100");
        // The section sign is the colour code before the amount, which is shown with two decimals.
        assertTrue(text(bob, MONEY).contains("Alice offers: §f100.00"), text(bob, MONEY));
        assertEquals(GRAY_DYE, top(bob, STATUS).getType());
        click(alice, CONFIRM);
        // Once Alice confirms, Bob's status cell turns from gray dye to a green pane and Alice's
        // own button to a lime pane.
        assertEquals(GREEN_STAINED_GLASS_PANE, top(bob, STATUS).getType());
        assertTrue(text(bob, STATUS).contains("Alice confirmed"));
        assertEquals(LIME_STAINED_GLASS_PANE, top(alice, CONFIRM).getType());
    }

    @Test
    void bothConfirmCountdownThenSwapAndPay() {
        server.setBalance(alice, 500);
        server.setBalance(bob, 50);
        trade();
        offer(alice, DIAMOND, 3);
        offer(bob, IRON_INGOT, 5);
        // Filling all 36 of Bob's slots after his offer makes the incoming diamonds drop at his
        // feet.
        give(bob, DIRT, 36 * 64);
        cmd(alice, "/trade money 100");
        click(alice, CONFIRM);
        click(bob, CONFIRM);
        // Twenty ticks are one second. After 21 ticks the countdown shows 2, after 41 it shows 1,
        // and by 66 the swap is done.
        server.tick(21);
        assertGot(alice, "(action bar) Trade in 2...");
        assertGot(bob, "(action bar) Trade in 2...");
        assertTrue(text(bob, CONFIRM).contains("Trading in 2"));
        assertFalse(got(alice, "Trade in 1"));
        server.tick(20);
        assertGot(bob, "(action bar) Trade in 1...");
        assertFalse(got(alice, "completed"));
        server.tick(25);
        assertGot(alice, "Trade with Bob completed.");
        assertGot(bob, "Trade with Alice completed.");
        assertGot(bob, "Your inventory was full - the rest lies at your feet.");
        assertFalse(got(alice, "inventory was full"));
        assertEquals(5, count(alice, IRON_INGOT));
        // The three diamonds must drop exactly once, not once per failed fit.
        assertEquals(1, server.output().stream().filter(l -> l.contains("dropped 3x diamond")).count());
        // Alice goes from 500 to 400 and Bob from 50 to 150.
        assertEquals(400, server.balance(alice));
        assertEquals(150, server.balance(bob));
        assertTrue(logged("Trade #1 complete: Alice -> Bob: 3x diamond, $100 | Bob -> Alice: 5x iron ingot"));
        assertFalse(inMenu(alice) || inMenu(bob));
    }

    @Test
    void withdrawAndAnyChangeResetConfirmations() {
        server.setBalance(bob, 50);
        trade();
        offer(alice, DIAMOND, 3);
        click(alice, CONFIRM);
        assertGot(alice, "You confirmed the trade.");
        assertGot(bob, "Alice confirmed the trade.");
        click(bob, CONFIRM);
        click(alice, CONFIRM); // withdrawn: the countdown stops, Bob stays confirmed
        assertGot(alice, "You withdrew your confirmation.");
        assertGot(bob, "Alice withdrew the confirmation.");
        server.tick(80);
        assertFalse(got(alice, "Trade in") || got(alice, "completed"));
        // Alice's status cell still shows Bob's confirmation.
        assertEquals(GREEN_STAINED_GLASS_PANE, top(alice, STATUS).getType());
        // Taking an item out is a change. Because someone had confirmed, both are told, and both
        // confirmations reset: Alice's status returns to gray dye and Bob's button to lime dye.
        click(alice, OWN);
        assertGot(alice, "both have to confirm again");
        assertGot(bob, "both have to confirm again");
        assertEquals(GRAY_DYE, top(alice, STATUS).getType());
        assertEquals(LIME_DYE, top(bob, CONFIRM).getType());
        click(alice, CONFIRM);
        click(bob, CONFIRM);
        // Clearing first means the next check sees only the notice caused by the money change.
        server.clearMessages();
        cmd(bob, "/trade money 5"); // during the countdown
        assertGot(alice, "both have to confirm again");
        // 80 ticks run past the point where the countdown test had already completed (66), so no
        // swap can follow.
        server.tick(80);
        assertFalse(got(alice, "Trade in") || got(alice, "completed"));
        server.clearMessages();
        offer(alice, DIAMOND, 1); // nobody confirmed: no notice
        assertFalse(got(alice, "confirm again"));
    }

    @Test
    void moneyCellOpensThePrompt() {
        server.setBalance(alice, 500);
        trade();
        click(alice, MONEY);
        assertGot(alice, "Type the amount to offer (now 0.00, you have 500.00), or \"cancel\".");
        assertFalse(inMenu(alice));
        // Closing the menu for the chat prompt does not cancel the trade, even after three
        // seconds.
        server.tick(60);
        assertFalse(got(bob, "cancelled"));
        // The chat answer sets the offer, tells Bob and reopens the menu with the new amount.
        server.chat(alice, "250");
        assertGot(bob, "Alice offers 250.00.");
        assertTrue(inMenu(alice));
        assertTrue(text(alice, MONEY).contains("250.00"));
    }

    @Test
    void cancelCellAndClosingReturnItems() {
        trade();
        offer(alice, DIAMOND, 3);
        offer(bob, IRON_INGOT, 5);
        click(alice, CANCEL);
        assertGot(alice, "You cancelled the trade.");
        assertGot(bob, "Alice cancelled the trade.");
        assertGot(alice, "Your items were given back.");
        assertGot(bob, "Your items were given back.");
        assertEquals(3, count(alice, DIAMOND));
        assertEquals(5, count(bob, IRON_INGOT));
        assertFalse(inMenu(alice) || inMenu(bob));

        trade();
        server.click(alice, HOTBAR, ClickType.SHIFT_LEFT); // the diamonds again
        // Filling all 36 slots leaves no room for the diamonds when they come back.
        give(alice, DIRT, 36 * 64);
        bob.closeInventory();
        // The cancel on close is checked after a few ticks, not at the moment of closing.
        server.tick(5);
        assertGot(bob, "You cancelled the trade.");
        assertGot(alice, "Bob cancelled the trade.");
        assertGot(alice, "Your items were given back; what did not fit lies at your feet.");
        assertTrue(server.output().stream().anyMatch(l -> l.contains("dropped 3x diamond")));
        // Bob offered nothing this time, so he gets no give-back notice.
        assertFalse(got(bob, "given back"));
        assertFalse(inMenu(alice));
    }

    @Test
    void doubleClickDragAndForeignCellsRefused() {
        trade();
        offer(alice, STONE, 10);
        offer(bob, IRON_INGOT, 5);
        give(alice, STONE, 5);
        click(alice, HOTBAR);
        server.click(alice, HOTBAR + 1, ClickType.DOUBLE_CLICK);
        // The double-click gathers only the 5 stone from the inventory; the 10 offered in the cell
        // stay put.
        see("10 STONE", "5 STONE");
        click(alice, PARTNER);
        click(alice, 4); // filler
        server.click(alice, PARTNER, ClickType.SHIFT_LEFT);
        see("10 STONE", "5 STONE");
        // Clicks on the partner cell, a filler and a shift-click on the partner cell all change
        // nothing.
        assertEquals("5 IRON_INGOT", d(top(alice, PARTNER)));
        assertEquals(0, count(alice, IRON_INGOT));
        // A drag covering OWN + 1 is cancelled, while one over raw slots 60 and 61 alone is let
        // through.
        var into = new InventoryDragEvent(alice.getOpenInventory(), Set.of(60, OWN + 1));
        var own = new InventoryDragEvent(alice.getOpenInventory(), Set.of(60, 61));
        server.server().getPluginManager().callEvent(into);
        server.server().getPluginManager().callEvent(own);
        assertTrue(into.isCancelled());
        assertFalse(own.isCancelled());
    }
}
