// language: DE in config.yml (the first start in this JVM): lang/DE/ is made from the English files.
package net.beltaza.trade;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LanguageTest extends ServerTest {

    @Override
    @BeforeEach
    void start() throws IOException {
        // The lower-case de is written before the first start; the files are still expected under
        // lang/DE.
        write("config.yml", "language: de\n");
        super.start();
    }

    @Test
    void makesTheGermanFolderFromEnglishWithOneWarning() throws IOException {
        assertTrue(Files.readString(file("lang/DE/settings.yml")).contains("request-sent:"));
        assertTrue(Files.isRegularFile(file("lang/DE/menu-trade.yml")));
        // Only the chosen language folder is filled, so no English menu file appears.
        assertFalse(Files.exists(file("lang/EN/menu-trade.yml")));
        cmd(null, "/sktrade reload");
        // Across the start and the reload together, the missing-translation warning must appear
        // exactly once.
        assertEquals(1, server.log().stream().filter(l -> l.contains("No DE translation shipped")).count());
        cmd(alice, "/trade Bob");
        assertGot(alice, "[Trade] Trade request sent to Bob");
    }
}
