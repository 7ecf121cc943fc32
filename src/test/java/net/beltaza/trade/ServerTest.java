// The shared fixture: the stand-in server with the real plug-in in a fresh folder, Alice and Bob
// standing three blocks apart, and helpers that read what a player was sent.
package net.beltaza.trade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;

abstract class ServerTest {

    /** Cells of the shipped menu-trade.yml: the first own and partner cells and the buttons. */
    static final int OWN = 0, PARTNER = 5, CONFIRM = 45, MONEY = 47, CANCEL = 49, STATUS = 52;
    /** Raw slot of hotbar slot 0 (where the first given stack lands) below the 6-row menu. */
    static final int HOTBAR = 81;

    @TempDir
    Path dir;
    StandIn server;
    Player alice;
    Player bob;

    /** Written to lang/EN/settings.yml before the start; the plug-in fills in the rest. */
    String settings() {
        return "confirm:\n  change-lock-ms: 0\n";
    }

    String[] options() {
        return new String[0];
    }

    @BeforeEach
    void start() throws IOException {
        write("lang/EN/settings.yml", settings());
        server = StandIn.start(dir, options());
        alice = server.join("Alice");
        bob = server.join("Bob", "world", 3, 64, 0);
    }

    @AfterEach
    void stop() {
        if (server.running()) server.stop();
    }

    Path file(String path) {
        return dir.resolve("plugins/SKTrade/" + path);
    }

    void write(String path, String text) throws IOException {
        Files.createDirectories(file(path).getParent());
        Files.writeString(file(path), text);
    }

    void cmd(Player player, String line) {
        server.command(player, line);
    }

    /** Whether the player was sent a line containing the text. */
    boolean got(Player player, String text) {
        return server.messages(player).stream().anyMatch(line -> line.contains(text));
    }

    void assertGot(Player player, String text) {
        assertTrue(got(player, text), player.getName() + " should have got '" + text + "' in " + server.messages(player));
    }

    boolean logged(String text) {
        return server.log().stream().anyMatch(line -> line.contains(text));
    }

    /** Alice asks Bob and Bob accepts: both menus open. */
    void trade() {
        cmd(alice, "/trade Bob");
        cmd(bob, "/trade accept");
        server.clearMessages();
    }

    void give(Player player, Material material, int amount) {
        player.getInventory().addItem(new ItemStack(material, amount));
    }

    /** Gives the stack and shift-clicks it from the hotbar into the offer. */
    void offer(Player player, Material material, int amount) {
        give(player, material, amount);
        server.click(player, HOTBAR, ClickType.SHIFT_LEFT);
    }

    ItemStack top(Player player, int slot) {
        return player.getOpenInventory().getTopInventory().getItem(slot);
    }

    /** How many of the material the player's inventory holds. */
    int count(Player player, Material material) {
        int n = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.getType() == material) n += stack.getAmount();
        }
        return n;
    }
}
