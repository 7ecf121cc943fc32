// Without Vault and without PlaceholderAPI: the plug-in loaded where neither API exists
// (so no class of theirs is ever touched) still trades items; money is refused.
package net.beltaza.trade;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandIn;

class NoVaultTest extends ServerTest {

    @Override
    String[] options() {
        return new String[] {"--no-vault", "--no-papi"};
    }

    @Test
    void itemsTradeWithoutVaultOrPlaceholderApi() {
        // The server from the usual start is stopped so the plug-in can be loaded again through
        // another loader.
        server.stop();
        // The parent loader refuses the Vault, PlaceholderAPI and plug-in packages by name. The
        // URLClassLoader below must therefore define the plug-in classes itself from their
        // location, and neither API can be reached.
        ClassLoader hiding = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.matches("(net\\.milkbowl|me\\.clip|net\\.beltaza)\\..*")) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        // The directory or jar the plug-in classes were loaded from, used as the new loader's only
        // source.
        URL classes = TradePlugin.class.getProtectionDomain().getCodeSource().getLocation();
        server = StandIn.start(dir, new URLClassLoader(new URL[] {classes}, hiding), options());
        // A different Class object shows the plug-in came from the new loader.
        assertNotSame(TradePlugin.class, server.plugin().getClass());
        // The players joined for the stopped server are gone, so fresh ones join; Bob stands at x
        // 3.
        alice = server.join("Alice");
        bob = server.join("Bob", "world", 3, 64, 0);
        assertTrue(logged("Vault not found"), server.log().toString());
        trade();
        offer(alice, DIAMOND, 3);
        offer(bob, IRON_INGOT, 5);
        cmd(alice, "/trade money 5");
        assertGot(alice, "Money cannot be traded on this server.");
        server.click(alice, CONFIRM, ClickType.LEFT);
        server.click(bob, CONFIRM, ClickType.LEFT);
        // 80 ticks cover the confirm countdown before the swap is checked.
        server.tick(80);
        assertGot(alice, "Trade with Bob completed.");
        assertEquals(5, count(alice, IRON_INGOT));
        assertEquals(3, count(bob, DIAMOND));
    }
}
