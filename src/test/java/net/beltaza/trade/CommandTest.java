// Toggle, money and its chat prompt, usage and permissions, tab completion, reload.
package net.beltaza.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.StandIn;

class CommandTest extends ServerTest {

    boolean inMenu(Player p) {
        return p.getOpenInventory().getTopInventory().getHolder() instanceof TradeMenu;
    }

    void restart(String settings, String... options) throws Exception {
        server.stop();
        write("lang/EN/settings.yml", settings);
        server = StandIn.start(dir, options);
        alice = server.join("Alice");
        bob = server.join("Bob", "world", 3, 64, 0);
    }

    @Test
    void toggleSwitchesTradingOffAndOn() {
        cmd(alice, "/trade toggle");
        assertGot(alice, "Trading is now off.");
        cmd(bob, "/trade Alice");
        assertGot(bob, "Alice does not accept trades.");
        cmd(alice, "/trade Bob");
        assertGot(alice, "You have trading switched off");
        cmd(alice, "/trade toggle");
        assertGot(alice, "Trading is now on.");
        cmd(bob, "/trade Alice");
        assertGot(alice, "Bob wants to trade");
    }

    @Test
    void switchOutlivesRestartAndDefaultAppliesToOthers() throws Exception {
        cmd(alice, "/trade toggle");
        cmd(bob, "/trade toggle");
        cmd(bob, "/trade toggle");
        restart("toggle:\n  default-enabled: false\n");
        Player carol = server.join("Carol", "world", 1, 64, 0);
        cmd(alice, "/trade Bob");
        assertGot(alice, "You have trading switched off");
        cmd(bob, "/trade Carol");
        assertGot(bob, "Carol does not accept trades.");
        cmd(carol, "/trade toggle");
        assertGot(carol, "Trading is now on.");
        cmd(bob, "/trade Carol");
        assertGot(carol, "Bob wants to trade");
    }

    @Test
    void moneyCommandSetsTheOffer() {
        server.setBalance(alice, 5000);
        trade();
        cmd(alice, "/trade money 1k");
        assertGot(alice, "You offer 1,000.00.");
        assertGot(bob, "Alice offers 1,000.00.");
    }

    @Test
    void moneyAmountRules() {
        cmd(alice, "/trade money 5");
        assertGot(alice, "You are not trading.");
        server.setBalance(alice, 1000);
        trade();
        cmd(alice, "/trade money 1000");
        assertGot(alice, "You offer 1,000.00.");
        cmd(alice, "/trade money 1000.5");
        assertGot(alice, "You cannot offer 1,000.50: you have 1,000.00.");
        cmd(alice, "/trade money 5x");
        assertGot(alice, "\"5x\" is not an amount.");
        cmd(alice, "/trade money 0.0");
        assertGot(alice, "\"0.0\" is not an amount.");
        cmd(alice, "/trade money 0");
        assertGot(alice, "You no longer offer money.");
        assertGot(bob, "Alice no longer offers money.");
    }

    @Test
    void noMoneyWithoutEconomy() throws Exception {
        restart(settings(), "--no-economy");
        trade();
        cmd(alice, "/trade money");
        assertGot(alice, "Money cannot be traded on this server.");
        assertTrue(inMenu(alice));
        assertFalse(server.tab(alice, "/trade ").contains("money"));
    }

    @Test
    void moneyPromptTakesTheNextChatLine() {
        server.setBalance(alice, 1000);
        trade();
        cmd(alice, "/trade money");
        assertGot(alice, "Type the amount to offer (now 0.00, you have 1,000.00), or \"cancel\".");
        assertFalse(inMenu(alice));
        server.tick(60);
        server.chat(alice, "500");
        assertGot(bob, "Alice offers 500.00.");
        assertTrue(inMenu(alice));
        assertFalse(logged("<Alice> 500"));
        for (String line : List.of("CANCEL", "  ")) {
            server.clearMessages();
            cmd(alice, "/trade money");
            server.chat(alice, line);
            assertGot(alice, "The amount stays as it was.");
            assertTrue(inMenu(alice));
        }
        cmd(alice, "/trade money");
        cmd(alice, "/trade money 0");
        assertTrue(inMenu(alice));
        server.chat(alice, "7");
        assertTrue(logged("<Alice> 7"));
        assertFalse(got(bob, "offers 7"));
    }

    @Test
    void usageOnlyPlayersAndPermission() throws Exception {
        cmd(alice, "/trade");
        assertGot(alice, "/trade <player> | accept [player]");
        cmd(null, "/trade Bob");
        assertTrue(server.consoleMessages().toString().contains("Only players can trade."));
        write("lang/EN/settings.yml", "permissions:\n  use: sktrade.vip\n");
        cmd(null, "/sktrade reload");
        cmd(alice, "/trade Bob");
        assertGot(alice, "You may not do that.");
        assertFalse(got(bob, "Alice wants"));
        server.run("op Alice");
        cmd(alice, "/trade Bob");
        assertGot(bob, "Alice wants");
    }

    @Test
    void tabCompletion() {
        server.join("Carol", "world", 1, 64, 0);
        cmd(server.player("Carol"), "/trade Bob");
        assertEquals(List.of("accept", "deny", "cancel", "toggle", "money", "Alice", "Carol"), server.tab(bob, "/trade "));
        assertEquals(List.of("cancel", "Carol"), server.tab(bob, "/trade c"));
        assertEquals(List.of("Carol"), server.tab(bob, "/trade deny "));
        assertEquals(List.of(), server.tab(alice, "/trade accept "));
        assertEquals(List.of("100", "1k", "10k"), server.tab(bob, "/trade money 1"));
        assertEquals(List.of(), server.tab(bob, "/trade toggle "));
        assertEquals(List.of(), server.tab(null, "/trade "));
        assertEquals(List.of("reload"), server.tab(null, "/sktrade R"));
        assertEquals(List.of(), server.tab(null, "/sktrade reload "));
    }

    @Test
    void reloadNeedsAdminForPlayersOnly() throws Exception {
        cmd(null, "/sktrade reload");
        assertTrue(server.consoleMessages().toString().contains("Settings and menu reloaded."));
        cmd(alice, "/sktrade reload");
        assertGot(alice, "You may not do that.");
        server.run("op Alice");
        cmd(alice, "/sktrade foo");
        assertGot(alice, "/sktrade reload");
        write("lang/EN/settings.yml", "permissions:\n  admin: sktrade.use\n");
        cmd(alice, "/sktrade reload");
        cmd(bob, "/sktrade reload");
        assertGot(bob, "Settings and menu reloaded.");
    }

    @Test
    void reloadAppliesFilesAndEndsTrades() throws Exception {
        server.setBalance(alice, 100);
        trade();
        offer(alice, Material.DIAMOND, 3);
        cmd(alice, "/trade money");
        write("lang/EN/settings.yml", "request:\n  timeout-seconds: 7\n");
        write("lang/EN/menu-trade.yml", Files.readString(file("lang/EN/menu-trade.yml")).replace("BARRIER", "STONE"));
        cmd(null, "/sktrade reload");
        assertGot(alice, "The trade was cancelled by the server.");
        assertGot(bob, "The trade was cancelled by the server.");
        assertEquals(3, count(alice, Material.DIAMOND));
        server.chat(alice, "5");
        assertTrue(logged("<Alice> 5"));
        cmd(alice, "/trade Bob");
        assertGot(alice, "runs out in 7s");
        cmd(bob, "/trade accept");
        assertEquals(Material.STONE, top(alice, CANCEL).getType());
    }
}
