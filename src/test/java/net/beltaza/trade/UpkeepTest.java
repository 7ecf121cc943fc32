// The owner's settings.yml lacks keys at the first start in this JVM; later one with a YAML error,
// which is fixed and loaded again through the same ConfigFile.
package net.beltaza.trade;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.beltaza.trade.lib.config.ConfigFile;

class UpkeepTest extends ServerTest {

    @Test
    void fillsMissingKeysOnceAndLeavesABrokenFileAlone() throws IOException {
        // The fixture wrote only change-lock-ms; save-interval-seconds shows the start added the
        // missing keys and kept the given value.
        String text = Files.readString(file("lang/EN/settings.yml"));
        assertTrue(text.contains("change-lock-ms: 0") && text.contains("save-interval-seconds: 300"));
        write("lang/EN/settings.yml", "prefix: '[X] '\n");
        cmd(null, "/sktrade reload");
        // Keys have been filled twice, at the start and at this reload, yet the notice must appear
        // exactly once in the log.
        assertEquals(1, server.log().stream().filter(l -> l.contains("Added new options to lang/EN/settings.yml")).count());
        cmd(alice, "/trade Bob");
        // The reloaded prefix is used, so filling keys kept the owner's value.
        assertGot(alice, "[X] Trade request sent to Bob");
        write("lang/EN/settings.yml", "prefix: [\n");
        // Reloading a file that is not valid YAML logs the error and must leave the file
        // untouched.
        cmd(null, "/sktrade reload");
        assertTrue(logged("lang/EN/settings.yml has a YAML error"));
        assertEquals("prefix: [\n", Files.readString(file("lang/EN/settings.yml")));
        cmd(alice, "/trade toggle");
        // With the file invalid, messages fall back to the default prefix instead of the last good
        // '[X] '.
        assertGot(alice, "[Trade] Trading is now off.");
        // Loaded while the file is invalid; once it is valid again, the same instance loads and
        // its save must write the missing keys back.
        ConfigFile same = new ConfigFile(server.plugin(), "settings.yml").load(true);
        write("lang/EN/settings.yml", "prefix: '[Y] '\n");
        same.load(true).save();
        assertTrue(Files.readString(file("lang/EN/settings.yml")).contains("change-lock-ms"));
    }
}
