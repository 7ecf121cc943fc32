// Stand-in for Bukkit's InventoryClickEvent; raw slots number the top inventory, then main 9-35, then hotbar 0-8.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final int slot;
    private final Inventory clicked;
    private final ClickType click;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
        int top = view.getTopInventory().getSize();
        // Every view is treated as a top inventory followed by the 36 player slots, whereas Bukkit
        // maps raw slots by view type, such as the player's own crafting view with its armour
        // slots.
        if (rawSlot < 0 || rawSlot >= top + 36) {
            clicked = null;
            slot = rawSlot;
        } else if (rawSlot < top) {
            clicked = view.getTopInventory();
            slot = rawSlot;
        } else {
            clicked = view.getBottomInventory();
            slot = rawSlot - top < 27 ? rawSlot - top + 9 : rawSlot - top - 27;
        }
    }

    public Inventory getClickedInventory() { return clicked; }

    public int getRawSlot() { return rawSlot; }

    public int getSlot() { return slot; }

    public ClickType getClick() { return click; }

    public InventoryAction getAction() { return action; }

    public ItemStack getCursor() { return getView().getCursor(); }

    public ItemStack getCurrentItem() { return clicked == null ? null : clicked.getItem(slot); }
}
