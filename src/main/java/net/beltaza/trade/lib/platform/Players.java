/*
 * Runs work for every online player through Scheduler.atEntity, and builds lists of online player
 * names that a command sender may see, optionally narrowed by a case-insensitive prefix. Both name
 * lookups share canSee.
 */
package net.beltaza.trade.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Online-player iteration through the entity scheduler, and visibility-filtered player names.
 */
public final class Players {

    private Players() {}

    /** Run {@code action} for every online player, scheduled on that player's entity. */
    public static void each(Plugin plugin, Consumer<Player> action) {
        // Loops over a copy taken at the start of the call, so players who join or leave later do
        // not change this loop.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            Scheduler.atEntity(plugin, player, () -> action.accept(player));
        }
    }

    /** Whether {@code viewer} can see {@code candidate} — always true for non-player senders (console). */
    public static boolean canSee(CommandSender viewer, Player candidate) {
        // A sender that is not a player, such as the console, always gets true.
        return !(viewer instanceof Player playerViewer) || playerViewer.canSee(candidate);
    }

    /** Online player names visible to {@code viewer} (console sees everyone). */
    public static List<String> visibleNames(CommandSender viewer) {
        return visibleNames(viewer, "");
    }

    /** Visible online player names matching {@code prefix} (case-insensitive). */
    public static List<String> visibleNames(CommandSender viewer, String prefix) {
        // A null prefix becomes empty, which matches every name. Locale.ROOT keeps lowercasing the
        // same whatever the server's default locale.
        String lowerPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!canSee(viewer, online)) {
                continue;
            }
            String name = online.getName();
            // For example, "St" becomes "st" and matches "Steve" but not "Alex". The name is added
            // with its original casing.
            if (name.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
                names.add(name);
            }
        }
        return names;
    }
}
