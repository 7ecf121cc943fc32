/*
 * A menu read from YAML. The layout is a list of 9-character lines at the given path; title,
 * symbols (character to action) and items (name to item) stand beside it under the same parent.
 * Lines of the wrong length are padded or cut, extra rows and unknown materials are dropped, and
 * each of these is logged rather than thrown.
 */
package net.beltaza.trade.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Layout, title, symbols and items of one menu file. */
public final class MenuConfig {

    /** The grid of layout characters, row by row. */
    public static final class Layout {
        private final List<String> lines;

        private Layout(List<String> lines) {
            this.lines = lines;
        }

        /** The character at a cell, or a space outside the grid. */
        public char symbolAt(int slot) {
            int row = slot / 9;
            return slot < 0 || row >= lines.size() ? ' ' : lines.get(row).charAt(slot % 9);
        }
    }

    private final Layout layout;
    private final String title;
    private final Map<Character, String> symbols;
    private final Map<String, ItemSpec> items;

    private MenuConfig(Layout layout, String title, Map<Character, String> symbols, Map<String, ItemSpec> items) {
        this.layout = layout;
        this.title = title;
        this.symbols = symbols;
        this.items = items;
    }

    public static MenuConfig load(YamlConfiguration yaml, String layoutPath, Logger logger) {
        int dot = layoutPath.lastIndexOf('.');
        String parent = dot < 0 ? "" : layoutPath.substring(0, dot + 1);

        List<String> lines = new ArrayList<>();
        for (String line : yaml.getStringList(layoutPath)) {
            if (lines.size() == 6) {
                logger.warning(layoutPath + ": a menu has at most 6 rows - \"" + line + "\" is left out.");
                continue;
            }
            if (line.length() != 9) {
                logger.warning(layoutPath + ": \"" + line + "\" is not 9 characters long - padded or cut to 9.");
                line = (line + "         ").substring(0, 9);
            }
            lines.add(line);
        }
        if (lines.isEmpty()) {
            logger.severe(layoutPath + " has no layout lines - the menu is one empty row.");
            lines.add("         ");
        }

        Map<Character, String> symbols = new HashMap<>();
        ConfigurationSection symbolSection = yaml.getConfigurationSection(parent + "symbols");
        if (symbolSection != null) {
            for (String key : symbolSection.getKeys(false)) {
                if (key.length() != 1) {
                    logger.warning(parent + "symbols: \"" + key + "\" is not a single character - ignored.");
                    continue;
                }
                symbols.put(key.charAt(0), symbolSection.getString(key));
            }
        }

        Map<String, ItemSpec> items = new HashMap<>();
        ConfigurationSection itemSection = yaml.getConfigurationSection(parent + "items");
        if (itemSection != null) {
            for (String name : itemSection.getKeys(false)) {
                ConfigurationSection item = itemSection.getConfigurationSection(name);
                Material material = item == null ? null : Material.matchMaterial(item.getString("material", ""));
                if (material == null) {
                    logger.warning(parent + "items." + name + ": unknown material - the item is left out.");
                    continue;
                }
                items.put(name, new ItemSpec(material, item.getInt("amount", 1),
                        item.getString("name"), item.getStringList("lore")));
            }
        }
        return new MenuConfig(new Layout(lines), yaml.getString(parent + "title", ""), symbols, items);
    }

    public int rows() {
        return layout.lines.size();
    }

    public String title() {
        return title;
    }

    public Layout layout() {
        return layout;
    }

    /** The action of a cell, or null when its character has none. */
    public String actionAt(int slot) {
        return symbols.get(layout.symbolAt(slot));
    }

    /** Every cell of an action, in slot order. */
    public List<Integer> slotsOfAction(String action) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < rows() * 9; slot++) {
            if (action.equals(actionAt(slot))) slots.add(slot);
        }
        return slots;
    }

    /** The item of that name, or null when the file has none. */
    public ItemSpec item(String name) {
        return items.get(name);
    }

    /** Every cell whose character is not skipped gets its action's item, else the filler, built for the viewer. */
    public void render(Inventory inventory, Player viewer, Map<String, String> placeholders, char... skipped) {
        ItemSpec filler = items.get("filler");
        for (int slot = 0; slot < Math.min(rows() * 9, inventory.getSize()); slot++) {
            char symbol = layout.symbolAt(slot);
            if (new String(skipped).indexOf(symbol) >= 0) continue;
            String action = actionAt(slot);
            ItemSpec spec = action == null ? null : items.get(action);
            if (spec == null) spec = filler;
            ItemStack stack = spec == null ? null : spec.build(viewer, placeholders);
            inventory.setItem(slot, stack == null || stack.getType().isAir() ? null : stack);
        }
    }
}
