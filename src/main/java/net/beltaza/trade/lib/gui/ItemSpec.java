/*
 * One configured menu item: material, amount, name and lore. build fills {placeholders} in the
 * name and lore through Text.menu, which also hands them to PlaceholderAPI for the viewer, and
 * colours them.
 */
package net.beltaza.trade.lib.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.trade.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** A menu item as the menu file describes it. */
public record ItemSpec(Material material, int amount, String name, List<String> lore) {

    public ItemStack build(Player viewer, Map<String, String> placeholders) {
        ItemStack stack = new ItemStack(material, Math.max(1, amount));
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;
        if (name != null) meta.setDisplayName(Text.menu(viewer, name, placeholders));
        if (lore != null && !lore.isEmpty()) {
            List<String> lines = new ArrayList<>();
            for (String line : lore) lines.add(Text.menu(viewer, line, placeholders));
            meta.setLore(lines);
        }
        stack.setItemMeta(meta);
        return stack;
    }
}
