// Stand-in for Bukkit's PlayerInventory: 36 slots, 0-8 the hotbar.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
}
