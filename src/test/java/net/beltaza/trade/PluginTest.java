// The plug-in as a server owner runs it: stop, layout checks, saving, messages and sounds.
package net.beltaza.trade;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandIn;

class PluginTest extends ServerTest {

    @Override
    String settings() {
        // A sound is a key with an optional volume: "s.accept 0.5" is played as 0.5 1.0, and the
        // unparseable "x" in deny falls back to 1.0 1.0. An empty request-sent sends nothing, and
        // an ActionBar tag in either case marks an action-bar message.
        return super.settings() + "data:\n  save-interval-seconds: 10\nsounds:\n  request: s.request\n"
                + "  accept: s.accept 0.5\n  confirm: s.confirm\n  deny: s.deny x\n  complete: s.complete\n  click: s.click\n"
                + "messages:\n  request-sent: ''\n  toggle-off: '<ActionBar>&coff'\n  only-players: '<actionbar>players'\n";
    }

    @Test
    void stopReturnsOffersAndSavesSwitches() throws IOException {
        trade();
        offer(alice, Material.DIAMOND, 3);
        cmd(bob, "/trade toggle");
        assertEquals(0, count(alice, Material.DIAMOND));
        // Stopping returns the offered diamonds, tells the partner and writes Bob's switched-off
        // state under his UUID.
        server.stop();
        assertEquals(3, count(alice, Material.DIAMOND));
        assertGot(bob, "cancelled by the server");
        assertTrue(Files.readString(file("data.yml")).contains(bob.getUniqueId() + ":\n    enabled: 'false'"));
    }

    @Test
    void layoutChecks() throws IOException {
        String menu = Files.readString(file("lang/EN/menu-trade.yml"));
        // Turning one P into "-" leaves 12 partner slots against 16 own cells; the start warns and
        // trades 12 per side.
        write("lang/EN/menu-trade.yml", menu.replace("PPPP'", "PPP-'"));
        server.stop();
        server = StandIn.start(dir);
        assertTrue(logged("[WARNING] [SKTrade] menu-trade.yml: 16 own slots but 12 partner slots"));
        assertTrue(logged("Trading ready - 12 slots per side"));
        // Blanking the OOOO row and the C cell leaves no offer slots and no confirm button, and
        // both are reported as severe on reload.
        write("lang/EN/menu-trade.yml", menu.replace("OOOO|", "----|").replace("'C-", "'--"));
        cmd(null, "/sktrade reload");
        assertTrue(logged("[SEVERE] [SKTrade] menu-trade.yml has no offer slots"));
        assertTrue(logged("[SEVERE] [SKTrade] menu-trade.yml has no confirm button"));
    }

    /** Lets ticks pass, then waits for the writes they queued on the save thread. */
    void save(int ticks) throws Exception {
        server.tick(ticks);
        // The writer field is private, so it is read by reflection. get() blocks until an empty
        // task submitted after the ticks has run.
        Field writer = TradeStore.class.getDeclaredField("writer");
        writer.setAccessible(true);
        ((ExecutorService) writer.get(((TradePlugin) server.plugin()).store())).submit(() -> {}).get();
    }

    @Test
    void savesChangedSwitchesEveryIntervalAndAllAfterAFailure() throws Exception {
        Path data = file("data.yml");
        cmd(alice, "/trade toggle");
        save(590);
        // 590 ticks is 29.5 s and no file exists yet. Ten more ticks reach 30 s, so the configured
        // 10-second interval acts as at least 30.
        assertFalse(Files.exists(data), "at least 30s");
        save(10);
        assertTrue(Files.readString(data).contains(alice.getUniqueId().toString()));
        Files.delete(data);
        save(600);
        // With no switch changed, a whole interval writes nothing.
        assertFalse(Files.exists(data), "nothing changed");
        cmd(bob, "/trade toggle");
        // A directory at data.yml's path makes the write fail. Bob's change is still written on
        // the next save once the directory is gone.
        Files.createDirectory(data);
        save(600);
        assertTrue(logged("Could not save the trade switches"));
        Files.delete(data);
        save(600);
        assertTrue(Files.readString(data).contains(bob.getUniqueId().toString()));
    }

    @Test
    void messagesHavePrefixPlaceholdersAndActionBar() {
        cmd(alice, "/trade Bob");
        // The empty request-sent text sends nothing, so Alice gets only the sound, at volume and
        // pitch 1.0.
        assertEquals(List.of("(sound) s.request 1.0 1.0"), server.messages(alice));
        assertGot(bob, "[Trade] Alice wants to trade with you (30s).");
        cmd(alice, "/trade toggle");
        assertGot(alice, "(action bar) off");
        cmd(null, "/trade");
        // The console gets the action-bar text as a plain message with the tag removed.
        assertEquals(List.of("players"), server.consoleMessages());
    }

    @Test
    void soundsOnEachStep() {
        cmd(alice, "/trade Bob");
        cmd(bob, "/trade accept");
        server.click(alice, HOTBAR, ClickType.LEFT);
        // A left click in the player's own inventory plays no click sound.
        assertFalse(got(alice, "s.click"));
        server.click(alice, CONFIRM, ClickType.LEFT);
        server.click(bob, CONFIRM, ClickType.LEFT);
        server.tick(80);
        cmd(alice, "/trade Bob");
        cmd(bob, "/trade deny");
        // Both players hear every step. confirm and complete are matched by key alone, without
        // volume and pitch.
        for (String s : List.of("request 1.0 1.0", "accept 0.5 1.0", "click 1.0 1.0", "confirm", "complete", "deny 1.0 1.0")) {
            assertGot(alice, "(sound) s." + s);
            assertGot(bob, "(sound) s." + s);
        }
    }
}
