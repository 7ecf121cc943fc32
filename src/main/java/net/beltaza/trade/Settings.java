/*
 * Reads settings.yml values once into final fields, clamping numbers to minimums and falling back
 * to defaults so callers can use them without further checks. It also holds the permission test
 * and the location tests used before trade requests. The fields are final, so picking up changed
 * values takes a new instance.
 */
package net.beltaza.trade;

import java.util.logging.Logger;

import net.beltaza.trade.lib.sound.Sounds;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

final class Settings {

    final String permUse;
    final String permAdmin;
    /** Max block distance to start a trade; 0 = any distance within a world. */
    final int maxDistance;
    /**
     * Squared once so inRange compares against distanceSquared without a square root; maxDistance
     * 10 gives 100.0.
     */
    private final double maxDistanceSquared;
    final int requestTimeoutSeconds;
    final boolean defaultEnabled;
    final int countdownSeconds;
    final long changeLockMillis;
    final boolean moneyEnabled;
    final long promptTimeoutMillis;
    final String promptCancelWord;
    final boolean logCompleted;
    final int saveIntervalSeconds;
    final Sounds sounds;

    Settings(YamlConfiguration yaml, Logger logger) {
        permUse = trimmed(yaml.getString("permissions.use", "sktrade.use"));
        permAdmin = trimmed(yaml.getString("permissions.admin", "sktrade.admin"));
        maxDistance = Math.max(0, yaml.getInt("request.max-distance", 10));
        // Cast before multiplying so a large configured distance cannot overflow int.
        maxDistanceSquared = (double) maxDistance * maxDistance;
        requestTimeoutSeconds = Math.max(5, yaml.getInt("request.timeout-seconds", 30));
        defaultEnabled = yaml.getBoolean("toggle.default-enabled", true);
        countdownSeconds = Math.max(0, yaml.getInt("confirm.countdown-seconds", 3));
        changeLockMillis = Math.max(0, yaml.getLong("confirm.change-lock-ms", 500));
        moneyEnabled = yaml.getBoolean("money.enabled", true);
        // Seconds are clamped to at least 5 and then converted: 30 becomes 30000 ms, and a
        // configured 2 becomes 5000 ms.
        promptTimeoutMillis = Math.max(5, yaml.getInt("money.prompt-timeout-seconds", 30)) * 1000L;
        String word = yaml.getString("money.cancel-word", "cancel");
        // Trimmed because ChatPrompt.answer compares it against the whole chat line, ignoring
        // case.
        promptCancelWord = word == null || word.isBlank() ? "cancel" : word.trim();
        logCompleted = yaml.getBoolean("log.completed", true);
        saveIntervalSeconds = Math.max(30, yaml.getInt("data.save-interval-seconds", 300));
        sounds = new Sounds(yaml.getConfigurationSection("sounds"));
        if (maxDistance == 0) {
            logger.info("request.max-distance is 0 - trades are allowed across any distance within a world.");
        }
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    static boolean allowed(Player player, String permission) {
        // A null or empty permission grants access to everyone, which is what a blank permissions
        // entry becomes after trimmed.
        return permission == null || permission.isEmpty() || player.hasPermission(permission);
    }

    /** Same world and within the configured distance (0 = unlimited). */
    boolean inRange(Location a, Location b) {
        // A null location or world fails the test; with maxDistance 0 any two locations in one
        // world pass.
        if (a == null || b == null || a.getWorld() == null || !a.getWorld().equals(b.getWorld())) {
            return false;
        }
        return maxDistance <= 0 || a.distanceSquared(b) <= maxDistanceSquared;
    }

    /** Same world, regardless of distance (for the more precise "too far" message). */
    boolean sameWorld(Location a, Location b) {
        return a != null && b != null && a.getWorld() != null && a.getWorld().equals(b.getWorld());
    }
}
