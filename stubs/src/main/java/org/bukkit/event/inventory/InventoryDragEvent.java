// Stand-in for Bukkit's InventoryDragEvent: the cursor spread over several raw slots.
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.Set;

import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        super(view);
        this.rawSlots = Collections.unmodifiableSet(rawSlots);
    }

    public Set<Integer> getRawSlots() { return rawSlots; }
}
