// A first start on an empty plug-in folder (the first in this JVM, so config.yml is made), then a failing start.
package net.beltaza.trade;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandIn;

class FirstStartTest extends ServerTest {

    @Override
    @BeforeEach
    void start() {
        // Starts on dir with a bare StandIn.start instead of the inherited start, so nothing is
        // written into the folder before the plug-in's first start.
        server = StandIn.start(dir);
    }

    @Test
    void createsTheFilesAndDisablesOnAFailedStart() throws IOException {
        for (String f : List.of("config.yml", "lang/EN/settings.yml", "lang/EN/menu-trade.yml")) {
            assertTrue(Files.isRegularFile(file(f)), f);
        }
        assertTrue(logged("Trading ready - 16 slots per side"));
        server.stop();
        // An unclosed YAML flow sequence makes data.yml unreadable. The start must log the
        // failure, stay disabled and leave the broken file exactly as written.
        write("data.yml", "trade: [x\n");
        server = StandIn.start(dir);
        assertTrue(logged("Startup failed"));
        assertFalse(server.plugin().isEnabled());
        assertEquals("trade: [x\n", Files.readString(file("data.yml")));
        // With the bad file deleted, the next start enables again, so the failed start left
        // nothing behind that blocks it.
        Files.delete(file("data.yml"));
        server.stop();
        server = StandIn.start(dir);
        assertTrue(server.plugin().isEnabled());
    }
}
