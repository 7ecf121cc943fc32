// Stand-in for Bukkit's InventoryView (an interface since 1.21): top and bottom inventory of an open window.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    ItemStack getCursor();
}
