/*
 * Handles two kinds of command: sktrade for the admin reload, and any other command name routed
 * here as the player trade command. The trade command checks the use permission, then dispatches
 * accept, deny, cancel, toggle and money, and treats any other first argument as an exact online
 * player name to send a request to. Tab completion offers the same subcommands plus visible online
 * players, incoming requester names and sample money amounts. parse is a static helper that turns
 * a money token into an amount.
 */
package net.beltaza.trade;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.trade.lib.economy.EconomyHook;
import net.beltaza.trade.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

final class TradeCommand implements CommandExecutor, TabCompleter {

    private final TradePlugin plugin;

    TradeCommand(TradePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every command name other than sktrade that reaches this executor is handled as the trade
        // command.
        if (command.getName().equalsIgnoreCase("sktrade")) {
            admin(sender, args);
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "only-players");
            return true;
        }
        if (!Settings.allowed(player, plugin.settings().permUse)) {
            plugin.fail(player, "no-permission");
            return true;
        }
        if (args.length == 0) {
            plugin.tell(player, "usage", Map.of("label", label));
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // The optional second argument is the requester name for accept or deny or the amount for
        // money; null when absent.
        String other = args.length > 1 ? args[1] : null;
        switch (sub) {
            case "accept", "yes" -> plugin.flow().accept(player, other);
            case "deny", "no", "decline" -> plugin.flow().deny(player, other);
            case "cancel" -> cancel(player);
            case "toggle" -> toggle(player);
            case "money" -> money(player, other);
            // Unknown subcommands are looked up as exact player names, so a player whose name
            // matches a subcommand such as toggle cannot be requested this way.
            default -> {
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null) {
                    plugin.fail(player, "player-not-found", Map.of("player", args[0]));
                } else {
                    plugin.flow().request(player, target);
                }
            }
        }
        return true;
    }

    private void cancel(Player player) {
        TradeSession session = plugin.sessions().of(player.getUniqueId());
        // Inside a session, cancel goes to the session; a pending outgoing request is only
        // withdrawn when the player has no session.
        if (session != null) {
            if (!session.cancel(TradeSession.Reason.COMMAND, session.side(player.getUniqueId()), player)) {
                plugin.tell(player, "nothing-to-cancel");
            }
            return;
        }
        if (!plugin.flow().withdraw(player)) {
            plugin.fail(player, "nothing-to-cancel");
        }
    }

    private void toggle(Player player) {
        // Players who never toggled read as the configured default; the inverse is stored, and the
        // message and sound report the new state.
        boolean on = plugin.store().enabled(player.getUniqueId(), plugin.settings().defaultEnabled);
        plugin.store().setEnabled(player.getUniqueId(), !on);
        plugin.tell(player, on ? "toggle-off" : "toggle-on");
        plugin.cue(player, on ? "deny" : "accept");
    }

    /** /trade money [amount] - sets the offered money, or opens the chat prompt without an amount. */
    private void money(Player player, String amountToken) {
        if (!plugin.moneyEnabled()) {
            plugin.fail(player, "no-economy");
            return;
        }
        TradeSession session = plugin.sessions().of(player.getUniqueId());
        // A session that exists but is no longer live counts as not trading.
        if (session == null || !session.live()) {
            plugin.fail(player, "not-trading");
            return;
        }
        TradeSession.Side side = session.side(player.getUniqueId());
        if (amountToken == null) {
            plugin.startMoneyPrompt(player, session, side);
            return;
        }
        plugin.applyMoney(player, session, side, amountToken);
        // When an amount is typed while the chat prompt is open, the pending prompt is dropped and
        // the menu reopened, so a later chat line is not taken as a second amount.
        if (session.prompting(side)) {
            plugin.prompt().forget(player.getUniqueId());
            session.setPrompting(side, false);
            side.menu.open();
        }
        session.refresh(side, player);
    }

    private void admin(CommandSender sender, String[] args) {
        if (sender instanceof Player player && !Settings.allowed(player, plugin.settings().permAdmin)) {
            plugin.fail(player, "no-permission");
            return;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            plugin.reload();
            plugin.tell(sender, "reloaded");
            return;
        }
        sender.sendMessage(Text.chat(plugin.prefix() + "&7/sktrade reload"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("sktrade")) {
            // The admin command only completes its first argument.
            return args.length == 1 ? filter(List.of("reload"), args[0]) : List.of();
        }
        if (!(sender instanceof Player player)) {
            return List.of();
        }
        if (args.length == 1) {
            List<String> options = new ArrayList<>(List.of("accept", "deny", "cancel", "toggle"));
            if (plugin.moneyEnabled()) {
                options.add("money");
            }
            for (Player online : Bukkit.getOnlinePlayers()) {
                // Players the sender cannot see are left out of the suggestions.
                if (!online.equals(player) && player.canSee(online)) {
                    options.add(online.getName());
                }
            }
            return filter(options, args[0]);
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (sub.equals("accept") || sub.equals("deny")) {
                return filter(plugin.requests().incomingNames(player.getUniqueId()), args[1]);
            }
            if (sub.equals("money")) {
                // These are suggested tokens only; whether a suffix such as k is accepted depends
                // on EconomyHook.parseAmount.
                return filter(List.of("100", "1k", "10k", "0"), args[1]);
            }
        }
        return List.of();
    }

    private static List<String> filter(List<String> options, String prefix) {
        // Case-insensitive prefix match that keeps each option's own case; an empty prefix keeps
        // every option.
        String needle = prefix.toLowerCase(Locale.ROOT);
        List<String> shown = new ArrayList<>();
        for (String candidate : options) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(needle)) {
                shown.add(candidate);
            }
        }
        return shown;
    }

    /** Parses an amount via the economy hook; -1 on invalid input; 0 clears the offer. */
    static double parse(String token) {
        if (token == null) {
            return -1;
        }
        token = token.trim();
        // Only the exact token "0" clears the offer; every other token must parse to more than
        // zero, or the result is -1.
        if (token.equals("0")) {
            return 0;
        }
        double value = EconomyHook.parseAmount(token);
        return value <= 0 ? -1 : value;
    }
}
