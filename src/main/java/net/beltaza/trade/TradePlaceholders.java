/*
 * Answers PlaceholderAPI requests under the identifier sktrade from the plugin's live state.
 * onRequest lowercases the key. It answers enabled from the store, with the configured default,
 * trading from the session registry, and partner from the other side of the player's live session.
 * Any other key returns null, so the expansion does not handle it.
 */
package net.beltaza.trade;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * Trade state as placeholders: <code>%sktrade_trading%</code>, <code>%sktrade_enabled%</code>
 * and <code>%sktrade_partner%</code>.
 *
 * <p><code>partner</code> is empty while the player is not in a trade session.
 */
final class TradePlaceholders extends PlaceholderExpansion {
    private final TradePlugin plugin;

    /**
     * Private, so instances are only created through register.
     */
    private TradePlaceholders(TradePlugin plugin) {
        this.plugin = plugin;
    }

    /** @return whether PlaceholderAPI has accepted the expansion */
    static boolean register(TradePlugin plugin) {
        return new TradePlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "sktrade";
    }

    @Override
    public String getAuthor() {
        return "Example Developer";
    }

    @Override
    public String getVersion() {
        // Reports the plugin's own version from its description.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true; // survives /papi reload
    }

    @Override
    public String onRequest(OfflinePlayer offline, String key) {
        // Without a player every key resolves to an empty string.
        if (offline == null) return "";
        UUID who = offline.getUniqueId();

        return switch (key.toLowerCase(Locale.ROOT)) {
            // Read from the store for this player, with the configured defaultEnabled passed in as
            // the fallback.
            case "enabled" -> String.valueOf(plugin.store().enabled(who, plugin.settings().defaultEnabled));
            case "trading" -> String.valueOf(plugin.sessions().trading(who));
            case "partner" -> {
                TradeSession live = plugin.sessions().of(who);
                TradeSession.Side side = live == null ? null : live.side(who);
                // Empty when the player has no session or is not one of its sides.
                yield side == null ? "" : side.other.name;
            }
            default -> null; // not one of ours
        };
    }
}
