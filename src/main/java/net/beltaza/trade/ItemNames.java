/*
 * Builds plain descriptions of item stacks from amount, lowercased material name and stripped
 * display name, and joins one side's items and money into a single line.
 */
package net.beltaza.trade;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.beltaza.trade.lib.economy.EconomyHook;
import net.beltaza.trade.lib.text.Text;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Short readable descriptions of items. */
final class ItemNames {

    private ItemNames() {}

    static String of(ItemStack stack) {
        if (stack == null) {
            return "";
        }
        // A stack of 3 DIAMOND_SWORD gives "3x diamond sword"; a display name is added after it in
        // single quotes.
        String base = stack.getAmount() + "x " + stack.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        ItemMeta meta = stack.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            String display = meta.getDisplayName();
            if (display != null && !display.isEmpty()) {
                base += " '" + Text.strip(display) + "'";
            }
        }
        return base;
    }

    /** E.g. "2x diamond, 1x iron ingot" followed by the money; "nothing" when empty. */
    static String list(ItemStack[] items, double money) {
        List<String> parts = new ArrayList<>();
        if (items != null) {
            for (ItemStack stack : items) {
                if (!TradeSession.empty(stack)) {
                    parts.add(of(stack));
                }
            }
        }
        // Zero or negative money is left out, so an offer with no items and 0 money yields
        // "nothing".
        if (money > 0) {
            parts.add("$" + EconomyHook.formatExact(money));
        }
        return parts.isEmpty() ? "nothing" : String.join(", ", parts);
    }
}
