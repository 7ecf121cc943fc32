// %sktrade_enabled%, %sktrade_trading%, %sktrade_partner% through PlaceholderAPI.
package net.beltaza.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PlaceholderTest extends ServerTest {

    String papi(Player p) {
        // The unknown %sktrade_x% is left as written, and the partner reads empty when there is no
        // trade.
        return PlaceholderAPI.setPlaceholders(p, "%sktrade_enabled%/%sktrade_trading%/%sktrade_partner%/%sktrade_x%");
    }

    @Test
    void placeholdersFollowTheTrade() {
        assertEquals("true/false//%sktrade_x%", papi(alice));
        trade();
        assertEquals("true/true/Bob/%sktrade_x%", papi(alice));
        assertEquals("true/true/Alice/%sktrade_x%", papi(bob));
        cmd(alice, "/trade cancel");
        cmd(alice, "/trade toggle");
        // After cancelling and switching trading off, both enabled and trading read false.
        assertEquals("false/false//%sktrade_x%", papi(alice));
    }
}
