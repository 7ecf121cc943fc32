/*
 * Base for a chest menu shown to one player. The inventory is built once, on the first open, with
 * rows()*9 cells and the title, filled for the viewer and coloured by Text.menu; every open draws
 * it again and shows it. MenuListener hands this menu's clicks and closes to onClick and onClose.
 */
package net.beltaza.trade.lib.gui;

import net.beltaza.trade.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** One player's menu. */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    protected abstract String title();

    protected abstract int rows();

    /** Fills the inventory; called on every open. */
    protected abstract void draw();

    /** Whether MenuListener cancels a click in this menu before handing it on. */
    protected boolean cancelByDefault() {
        return true;
    }

    public void open() {
        if (inventory == null) {
            inventory = Bukkit.createInventory(this, rows() * 9, Text.menu(viewer, title(), null));
        }
        draw();
        viewer.openInventory(inventory);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** The inventory, or null before the first open. */
    public Inventory inventoryOrNull() {
        return inventory;
    }

    protected void onClick(InventoryClickEvent event) {
    }

    protected void onClose(InventoryCloseEvent event) {
    }

    /** Whether the click landed in this menu rather than in the player's own inventory. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return event.getClickedInventory() != null
                && event.getClickedInventory().equals(event.getView().getTopInventory());
    }
}
