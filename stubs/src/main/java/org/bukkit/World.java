// Stand-in for Bukkit's World: a named world that items can be dropped into.
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    Item dropItemNaturally(Location location, ItemStack item);
}
