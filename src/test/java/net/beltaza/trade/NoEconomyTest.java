// With Vault but no economy: the money cell shows the filler, money is refused, a later economy is used.
package net.beltaza.trade;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

class NoEconomyTest extends ServerTest {

    @Override
    String[] options() {
        // Vault is present but no Economy service is registered at start.
        return new String[] {"--no-economy"};
    }

    @Test
    void moneyWaitsForAnEconomy() {
        trade();
        // Without an economy, the money cell shows the gray pane filler.
        assertEquals(GRAY_STAINED_GLASS_PANE, top(alice, MONEY).getType());
        server.click(alice, MONEY, ClickType.LEFT);
        assertGot(alice, "Money cannot be traded on this server.");
        assertEquals(GRAY_STAINED_GLASS_PANE, top(alice, MONEY).getType()); // still open, no prompt
        cmd(bob, "/trade money 5");
        assertGot(bob, "Money cannot be traded on this server.");
        // An Economy registered after start is used by the next money command without a reload.
        // Its balance of 0 still permits offering 0.
        server.server().getServicesManager().register(Economy.class, new Economy() {
            public boolean isEnabled() { return true; }
            public double getBalance(OfflinePlayer p) { return 0; }
            public EconomyResponse withdrawPlayer(OfflinePlayer p, double a) { return null; }
            public EconomyResponse depositPlayer(OfflinePlayer p, double a) { return null; }
        }, server.plugin(), ServicePriority.Normal);
        // Offering 0 clears the money offer, and the cell becomes a gold ingot now that an economy
        // exists.
        cmd(alice, "/trade money 0");
        assertGot(alice, "You no longer offer money.");
        assertEquals(GOLD_INGOT, top(alice, MONEY).getType());
    }
}
