/*
 * Reads a sounds section where each key holds "sound.key [volume] [pitch]" and plays the entry at
 * a player's location. Unknown keys and unreadable numbers fall back to silence and 1.0.
 */
package net.beltaza.trade.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Named sounds from the settings. */
public final class Sounds {

    private record Entry(String sound, float volume, float pitch) {}

    private final Map<String, Entry> entries = new HashMap<>();

    public Sounds(ConfigurationSection section) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            String value = section.getString(key);
            if (value == null || value.isBlank()) continue;
            String[] parts = value.trim().split("\\s+");
            entries.put(key, new Entry(parts[0], number(parts, 1), number(parts, 2)));
        }
    }

    private static float number(String[] parts, int index) {
        try {
            return index < parts.length ? Float.parseFloat(parts[index]) : 1.0f;
        } catch (NumberFormatException e) {
            return 1.0f;
        }
    }

    /** Plays the sound under the key; an unknown key plays nothing. */
    public void play(Player player, String key) {
        Entry entry = entries.get(key);
        if (entry != null && player != null) {
            player.playSound(player.getLocation(), entry.sound(), entry.volume(), entry.pitch());
        }
    }
}
