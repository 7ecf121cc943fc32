// Confirming with the shipped change lock (500 ms) and no countdown.
package net.beltaza.trade;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

class ConfirmTest extends ServerTest {

    @Override
    String settings() {
        // The YAML nests both keys under confirm. With countdown-seconds at 0, the second confirm
        // completes the trade at once, with no ticks passing in between.
        return "confirm:\n  change-lock-ms: 500\n  countdown-seconds: 0\n";
    }

    @Test
    void lockedRightAfterAChangeAndNoCountdown() {
        trade();
        server.click(alice, CONFIRM, ClickType.LEFT); // nothing changed yet: not locked
        assertGot(alice, "You confirmed the trade.");
        server.click(bob, CONFIRM, ClickType.LEFT);
        assertGot(alice, "Trade with Bob completed.");
        assertGot(bob, "Trade with Alice completed.");

        // The second trade changes right away through the diamond offer, so both confirms land
        // inside the 500 ms lock. Neither counts: Bob's status stays gray dye and Alice's confirm
        // button stays lime dye.
        trade();
        offer(alice, Material.DIAMOND, 3);
        server.click(alice, CONFIRM, ClickType.LEFT);
        server.click(bob, CONFIRM, ClickType.LEFT);
        assertGot(alice, "The trade just changed - look again before you confirm.");
        assertGot(bob, "The trade just changed - look again before you confirm.");
        assertEquals(Material.GRAY_DYE, top(bob, STATUS).getType());
        assertEquals(Material.LIME_DYE, top(alice, CONFIRM).getType());
    }
}
