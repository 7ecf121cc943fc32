// Stand-in implementation of World: drops are printed, not simulated.
package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class SWorld implements World {
    private final Host host;
    private final String name;

    SWorld(Host host, String name) {
        this.host = host;
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    @Override
    public Item dropItemNaturally(Location at, ItemStack item) {
        host.out("[" + name + "] dropped " + SInventory.describe(item, false) + " at "
                + num(at.getX()) + " " + num(at.getY()) + " " + num(at.getZ()));
        // Always returns null and spawns nothing, unlike Bukkit, which returns the dropped Item
        // entity.
        return null;
    }

    static String num(double d) {
        return java.math.BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }
}
