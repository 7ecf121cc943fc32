// Stand-in for Bukkit's PlayerDeathEvent.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    /**
     * Keep-inventory is fixed when the event is built, whereas Bukkit lets handlers change it
     * through setKeepInventory.
     */
    private final boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, boolean keepInventory) {
        super(player, drops);
        this.keepInventory = keepInventory;
    }

    @Override
    public Player getEntity() { return (Player) super.getEntity(); }

    public boolean getKeepInventory() { return keepInventory; }
}
