// Stand-in for Bukkit's Material: the item types the plug-in, its menus and the examples use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(0), CAVE_AIR(0), VOID_AIR(0), STONE, DIRT, COBBLESTONE, OAK_LOG, OAK_PLANKS, DIAMOND, EMERALD, IRON_INGOT,
    GOLD_INGOT, GOLD_NUGGET, ENDER_PEARL(16), DIAMOND_SWORD(1), BREAD, ARROW, PAPER, BARRIER, CLOCK, SUNFLOWER,
    LIME_DYE, GRAY_DYE, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE,
    PLAYER_HEAD;

    private final int maxStack;

    Material() { this(64); }

    Material(int maxStack) { this.maxStack = maxStack; }

    public int getMaxStackSize() { return maxStack; }

    public boolean isAir() { return maxStack == 0; }

    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring(10);
        // Bukkit deletes hyphens instead, so "iron-ingot" gives IRON_INGOT here but null in
        // Bukkit.
        key = key.replaceAll("[\\s-]+", "_");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
