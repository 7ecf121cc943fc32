// Stand-in implementation of Inventory and PlayerInventory: plain slots, vanilla-like addItem.
package standin;

import java.util.HashMap;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Keeps items in a plain slot array, storing clones and turning air or non-positive amounts into
 * null; addItem tops up similar stacks before filling empty slots, and describe gives the one-line
 * text used in console output.
 */
public class SInventory implements Inventory {
    final ItemStack[] items;
    final InventoryHolder holder;
    final String title;

    SInventory(int size, InventoryHolder holder, String title) {
        items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    @Override
    public int getSize() { return items.length; }

    @Override
    public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item) { items[index] = empty(item) ? null : item.clone(); }

    @Override
    public ItemStack[] getContents() { return items.clone(); }

    @Override
    public InventoryHolder getHolder() { return holder; }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int k = 0; k < add.length; k++) {
            ItemStack stack = add[k];
            if (stack == null) throw new IllegalArgumentException("Item cannot be null");
            int n = fill(stack, stack.getAmount(), 0, items.length);
            if (n > 0) left.put(k, withAmount(stack, n));
        }
        return left;
    }

    /** Puts n of stack into slots from..to-1, similar stacks first, then empty slots; returns what is left. */
    int fill(ItemStack stack, int n, int from, int to) {
        int max = stack.getMaxStackSize();
        for (int pass = 0; pass < 2 && n > 0; pass++) {
            for (int i = from; i < to && n > 0; i++) {
                ItemStack here = items[i];
                int room = here == null ? (pass == 1 ? max : 0) : here.isSimilar(stack) ? max - here.getAmount() : 0;
                if (room <= 0) continue;
                int moved = Math.min(room, n);
                items[i] = withAmount(stack, (here == null ? 0 : here.getAmount()) + moved);
                n -= moved;
            }
        }
        return n;
    }

    void clear() { java.util.Arrays.fill(items, null); }

    static boolean empty(ItemStack s) { return s == null || s.getType().isAir() || s.getAmount() <= 0; }

    static ItemStack withAmount(ItemStack s, int n) {
        if (n <= 0) return null;
        ItemStack copy = s.clone();
        copy.setAmount(n);
        return copy;
    }

    /** "3x diamond 'Name' {lore / lore}", as the console prints items. */
    static String describe(ItemStack s, boolean lore) {
        if (empty(s)) return "-";
        String text = s.getAmount() + "x " + s.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        ItemMeta meta = s.getItemMeta();
        if (meta != null && meta.hasDisplayName() && !ChatColor.stripColor(meta.getDisplayName()).isBlank()) {
            text += " '" + ChatColor.stripColor(meta.getDisplayName()) + "'";
        }
        if (lore && meta != null && meta.hasLore()) text += " {" + ChatColor.stripColor(String.join(" / ", meta.getLore())) + "}";
        return text;
    }

    static final class Player extends SInventory implements PlayerInventory {
        /**
         * Only the 36 storage slots exist here; a real player inventory also has armour and
         * off-hand slots.
         */
        Player(HumanEntity owner) { super(36, owner, "Inventory"); }
    }
}
