// Stand-in implementation of ItemMeta: display name and lore.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds only a display name and lore; empty lore counts as none, and lists are copied on the way
 * in and out.
 */
public final class Meta implements ItemMeta {
    private String name;
    private List<String> lore;

    @Override
    public boolean hasDisplayName() { return name != null; }

    @Override
    public String getDisplayName() { return name; }

    @Override
    public void setDisplayName(String name) { this.name = name; }

    @Override
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }

    @Override
    public Meta clone() {
        Meta copy = new Meta();
        copy.name = name;
        copy.setLore(lore);
        return copy;
    }

    @Override
    public boolean equals(Object o) { return o instanceof Meta m && Objects.equals(name, m.name) && Objects.equals(lore, m.lore); }

    @Override
    public int hashCode() { return Objects.hash(name, lore); }

    @Override
    public String toString() { return "Meta{name=" + name + ", lore=" + lore + "}"; }
}
