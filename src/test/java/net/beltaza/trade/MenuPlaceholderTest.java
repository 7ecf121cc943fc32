// With menus.placeholderapi on, the menu file's title, names and lore go through PlaceholderAPI
// for the viewer; switched off they stay as written, and offered items are never touched.
package net.beltaza.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class MenuPlaceholderTest extends ServerTest {

    /** The menu title and the first lore line of the money cell, as Alice sees them. */
    String seen() {
        server.run("inv Alice");
        String title = server.output().stream().filter(l -> l.startsWith("[inv Alice] menu '")).reduce((a, b) -> b).orElseThrow();
        return title.substring(18, title.lastIndexOf('\'')) + " / " + ChatColor.stripColor(top(alice, MONEY).getItemMeta().getLore().get(0));
    }

    void replace(String path, String from, String to) throws IOException {
        write(path, Files.readString(file(path)).replace(from, to));
    }

    @Test
    void menuTextsGoThroughPlaceholderApiOnlyWhileSwitchedOn() throws IOException {
        replace("lang/EN/menu-trade.yml", "&8{partner}'", "&8%sktrade_partner%'");
        replace("lang/EN/menu-trade.yml", "lore: ['&7You offer", "lore: ['&7Partner: %sktrade_partner%', '&7You offer");
        server.run("/sktrade reload");
        trade();
        ItemStack named = new ItemStack(Material.DIAMOND);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("%sktrade_partner%");
        named.setItemMeta(meta);
        alice.getInventory().addItem(named);
        server.click(alice, HOTBAR, ClickType.SHIFT_LEFT);
        assertEquals("Alice <-> Bob / Partner: Bob", seen());
        assertEquals("%sktrade_partner%", top(bob, PARTNER).getItemMeta().getDisplayName());

        replace("config.yml", "placeholderapi: true", "placeholderapi: false");
        server.run("/sktrade reload");
        trade();
        assertEquals("Alice <-> %sktrade_partner% / Partner: %sktrade_partner%", seen());
    }
}
