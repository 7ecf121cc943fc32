// An old flat settings.yml at the first start in this JVM: moved to lang/EN/, its language carried into config.yml.
package net.beltaza.trade;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandIn;

class MigrationTest extends ServerTest {

    @Override
    @BeforeEach
    void start() throws IOException {
        // An old flat file with a lower-case language and its own prefix, in place before the
        // first start.
        write("settings.yml", "language: de\nprefix: '[Old] '\n");
        server = StandIn.start(dir);
    }

    @Test
    void movesTheOldFileAndCarriesItsLanguage() throws IOException {
        // The file moves to lang/EN and keeps its prefix. config.yml receives the language
        // upper-cased, and lang/DE is built from the shipped English text rather than the old
        // prefix.
        assertFalse(Files.exists(file("settings.yml")));
        assertTrue(Files.readString(file("lang/EN/settings.yml")).contains("[Old]"));
        assertTrue(Files.readString(file("config.yml")).contains("\nlanguage: DE\n"));
        assertTrue(Files.readString(file("lang/DE/settings.yml")).contains("&6Trade"));
        server.stop();
        // A settings.yml that appears after migration only draws a warning: it stays in place and
        // its prefix is not copied.
        write("settings.yml", "prefix: '[New] '\n");
        server = StandIn.start(dir);
        assertTrue(logged("settings.yml in the plugin folder is NOT read any more"));
        assertTrue(Files.exists(file("settings.yml")));
        assertFalse(Files.readString(file("lang/EN/settings.yml")).contains("[New]"));
    }
}
