/*
 * Reaches Vault's economy through the services manager on every call, so an economy registered
 * after start-up is picked up. Every Vault type is touched only inside the nested Vault class,
 * which is loaded only once the Vault plugin is known to be installed. Bookings report DONE,
 * REFUSED with the economy's own error text, or FAILED when there is no economy or it threw.
 */
package net.beltaza.trade.lib.economy;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Money through Vault, when Vault and an economy are there. */
public final class EconomyHook {

    /** Digits, optional decimals, optional k or m suffix: "250", "1.5k", "2M". */
    private static final Pattern AMOUNT = Pattern.compile("(\\d+)(\\.\\d+)?([km])?", Pattern.CASE_INSENSITIVE);

    /** How one booking went. */
    public enum Outcome { DONE, REFUSED, FAILED }

    /** The result of one debit or credit; reason is the economy's text when it said no. */
    public record Booking(Outcome outcome, String reason) {
        public boolean done() {
            return outcome == Outcome.DONE;
        }

        public boolean refused() {
            return outcome == Outcome.REFUSED;
        }
    }

    private final Plugin plugin;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** True while Vault is installed and an economy is registered with it. */
    public boolean available() {
        return vaultInstalled() && Vault.present(plugin);
    }

    public double balance(Player player) {
        return available() ? Vault.balance(plugin, player) : 0;
    }

    public Booking debit(Player player, double amount) {
        return book(player, amount, false);
    }

    public Booking credit(Player player, double amount) {
        return book(player, amount, true);
    }

    /** Pays an online or offline player; false when nothing was paid. */
    public boolean deposit(OfflinePlayer player, double amount) {
        return book(player, amount, true).done();
    }

    private Booking book(OfflinePlayer player, double amount, boolean credit) {
        if (!available()) return new Booking(Outcome.FAILED, "no economy is connected");
        try {
            return Vault.book(plugin, player, amount, credit);
        } catch (RuntimeException error) {
            return new Booking(Outcome.FAILED, String.valueOf(error));
        }
    }

    private boolean vaultInstalled() {
        return plugin.getServer().getPluginManager().getPlugin("Vault") != null;
    }

    /** For display: 1250.5 gives "1,250.50". */
    public static String format(double amount) {
        return String.format(Locale.US, "%,.2f", amount);
    }

    /** Plain and exact: 1250.5 gives "1250.5", 3.0 gives "3". */
    public static String formatExact(double amount) {
        return BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString();
    }

    /** Parses "250", "2.5", "1k", "1.5M"; -1 for anything else, never NaN or infinity. */
    public static double parseAmount(String text) {
        if (text == null) return -1;
        Matcher match = AMOUNT.matcher(text.trim());
        if (!match.matches()) return -1;
        double value = Double.parseDouble(match.group(1) + (match.group(2) == null ? "" : match.group(2)));
        String suffix = match.group(3) == null ? "" : match.group(3).toLowerCase(Locale.ROOT);
        if (suffix.equals("k")) value *= 1_000;
        if (suffix.equals("m")) value *= 1_000_000;
        return Double.isFinite(value) ? value : -1;
    }

    /** The only place that names Vault's types. */
    private static final class Vault {

        private static net.milkbowl.vault.economy.Economy economy(Plugin plugin) {
            var registration = plugin.getServer().getServicesManager()
                    .getRegistration(net.milkbowl.vault.economy.Economy.class);
            return registration == null ? null : registration.getProvider();
        }

        static boolean present(Plugin plugin) {
            return economy(plugin) != null;
        }

        static double balance(Plugin plugin, OfflinePlayer player) {
            return economy(plugin).getBalance(player);
        }

        static Booking book(Plugin plugin, OfflinePlayer player, double amount, boolean credit) {
            net.milkbowl.vault.economy.Economy economy = economy(plugin);
            if (economy == null) return new Booking(Outcome.FAILED, "no economy is connected");
            net.milkbowl.vault.economy.EconomyResponse response = credit
                    ? economy.depositPlayer(player, amount) : economy.withdrawPlayer(player, amount);
            return response.transactionSuccess()
                    ? new Booking(Outcome.DONE, null)
                    : new Booking(Outcome.REFUSED, response.errorMessage);
        }
    }
}
