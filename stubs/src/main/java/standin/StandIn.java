// The stand-in server's driver, shared by the console and JUnit: start, act as players and console, read what they got.
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.Material;
import org.bukkit.plugin.Plugin;

public final class StandIn {
    private final Host host;

    private StandIn(Host host) { this.host = host; }

    /** Starts a server in workDir with the plug-in found on the class path; options --no-vault, --no-economy, --no-papi, --echo. */
    public static StandIn start(Path workDir, String... options) {
        return start(workDir, StandIn.class.getClassLoader(), options);
    }

    public static StandIn start(Path workDir, ClassLoader plugin, String... options) {
        List<String> opts = List.of(options);
        for (String o : opts) {
            if (!List.of("--no-vault", "--no-economy", "--no-papi", "--echo").contains(o)) throw new IllegalArgumentException("unknown option " + o);
        }
        Host host = new Host(workDir, opts.contains("--echo"));
        try {
            host.load(plugin, !opts.contains("--no-vault"), !opts.contains("--no-economy"), !opts.contains("--no-papi"));
        } catch (Exception e) {
            throw new IllegalStateException("could not load the plug-in: " + e, e);
        }
        host.settle();
        return new StandIn(host);
    }

    public Plugin plugin() { return host.main; }

    public org.bukkit.Server server() { return host; }

    public boolean running() { return host.running; }

    public Player join(String name) { return join(name, "world", 0, 64, 0); }

    public Player join(String name, String world, double x, double y, double z) {
        Player p = host.join(name, world, x, y, z);
        host.settle();
        return p;
    }

    /** The online player of that name, or null. */
    public Player player(String name) { return host.getPlayerExact(name); }

    /** A command line, "/trade x", from the player, or from the console when player is null. */
    public void command(Player player, String line) {
        host.dispatch(player == null ? host.console : player, noSlash(line));
        host.settle();
    }

    /** Completions for "/trade a" (a trailing space asks for the next argument); console when player is null. */
    public List<String> tab(Player player, String line) { return host.tab(player == null ? host.console : player, noSlash(line)); }

    private static String noSlash(String line) { return line.startsWith("/") ? line.substring(1) : line; }

    public void chat(Player player, String text) {
        host.chat((SPlayer) player, text);
        host.settle();
    }

    public void click(Player player, int rawSlot, ClickType type) {
        ((SPlayer) player).click(rawSlot, type);
        host.settle();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks && host.running; i++) host.tick();
    }

    /** What the player was sent so far, as printed after "[NAME] ": chat text, "(action bar) …", "(sound) …", click and hover. */
    public List<String> messages(Player player) { return new ArrayList<>(((SPlayer) player).messages); }

    public List<String> consoleMessages() { return new ArrayList<>(host.consoleMessages); }

    public void clearMessages() {
        host.consoleMessages.clear();
        for (Player p : host.getOnlinePlayers()) ((SPlayer) p).messages.clear();
    }

    /** Log lines, "[INFO] [SKTrade] text". */
    public List<String> log() { return new ArrayList<>(host.log); }

    /** Every line the server printed or would print, drops included. */
    public List<String> output() { return new ArrayList<>(host.output); }

    public double balance(OfflinePlayer player) { return economy().getBalance(player); }

    public void setBalance(OfflinePlayer player, double amount) { economy().balances.put(player.getUniqueId(), amount); }

    private Eco economy() {
        if (host.economy == null) throw new IllegalStateException("no economy in this server");
        return host.economy;
    }

    public void stop() { host.stop(); }

    /** Executes one console line (see the README's list); bad input throws IllegalArgumentException. */
    public void run(String line) {
        String trimmed = line.strip();
        // Blank lines and lines starting with '#' do nothing, not even a settle.
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        if (trimmed.startsWith("/")) {
            command(null, trimmed);
            return;
        }
        String[] w = trimmed.split("\\s+");
        String action = w[0].toLowerCase(Locale.ROOT);
        try {
            switch (action) {
                case "join" -> {
                    if (w.length >= 6) host.join(w[1], w[2], num(w[3]), num(w[4]), num(w[5]));
                    else host.join(w[1], "world", 0, 64, 0);
                }
                case "quit" -> host.quit(host.player(w[1]));
                case "chat" -> host.chat(host.player(w[1]), rest(trimmed, 2));
                case "tab" -> {
                    // Taken from the untrimmed line so that a trailing space survives and asks for
                    // the next argument.
                    String cmd = rest(line.stripLeading(), 2);
                    host.out("[" + w[1] + "] (tab) " + String.join(", ", tab(host.player(w[1]), cmd)));
                }
                case "give" -> {
                    Material m = Material.matchMaterial(w[2]);
                    if (m == null || m.isAir()) throw new IllegalArgumentException("unknown material " + w[2]);
                    host.player(w[1]).inventory.addItem(new ItemStack(m, w.length > 3 ? Integer.parseInt(w[3]) : 1))
                            .values().forEach(s -> host.out("[" + w[1] + "] inventory full, not given: " + SInventory.describe(s, false)));
                }
                case "inv" -> inventory(host.player(w[1]));
                case "click" -> host.player(w[1]).click(Integer.parseInt(w[2]), clickType(w.length > 3 ? w[3] : "left"));
                case "drag" -> {
                    Set<Integer> raws = new LinkedHashSet<>();
                    for (int i = 2; i < w.length; i++) raws.add(Integer.parseInt(w[i]));
                    host.player(w[1]).drag(raws);
                }
                case "close" -> host.player(w[1]).closeInventory();
                case "die" -> host.die(host.player(w[1]), w.length > 2 && w[2].equalsIgnoreCase("keep"));
                case "tp" -> host.teleport(host.player(w[1]), w[2], num(w[3]), num(w[4]), num(w[5]));
                case "op" -> host.op(w[1]);
                case "eco" -> {
                    OfflinePlayer p = host.offline(w[1]);
                    if (w.length > 2) setBalance(p, num(w[2]));
                    host.out("[eco] " + w[1] + ": " + SWorld.num(balance(p)));
                }
                case "papi" -> host.out("[papi] " + w[1] + ": "
                        + me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(host.offline(w[1]), rest(trimmed, 2)));
                // Ticks at once, N seconds times 20: 'wait 1.5' rounds to 30 ticks; Console treats
                // its own lowercase 'wait ' lines itself, so they never get here.
                case "wait" -> tick((int) Math.round(num(w[1]) * 20));
                case "stop" -> stop();
                default -> throw new IllegalArgumentException("unknown action " + w[0]);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            // Missing words and unparsable numbers come back as IllegalArgumentException, the one
            // exception Console catches, printing it and reading on.
            throw new IllegalArgumentException("bad line: " + trimmed);
        } catch (IllegalStateException e) {
            // An IllegalStateException, such as the one economy() throws when there is no economy,
            // is rethrown with its message.
            throw new IllegalArgumentException(e.getMessage());
        }
        host.settle();
    }

    private static double num(String s) { return Double.parseDouble(s); }

    /** The line after its first n words, spacing kept. */
    private static String rest(String line, int n) {
        String s = line;
        // Strips one word and one following blank per round: rest("chat Alice hi  there", 2) gives
        // "hi  there".
        for (int i = 0; i < n; i++) s = s.replaceFirst("^\\S+\\s?", "");
        return s;
    }

    private static ClickType clickType(String s) {
        return switch (s.toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "double" -> ClickType.DOUBLE_CLICK;
            // Any other name goes to valueOf, so "middle" throws IllegalArgumentException.
            default -> ClickType.valueOf(s.toUpperCase(Locale.ROOT));
        };
    }

    private void inventory(SPlayer p) {
        String tag = "[inv " + p.name + "] ";
        SPlayer.View view = p.view;
        if (view == p.own) {
            host.out(tag + "no menu open");
        } else {
            String title = view.top instanceof SInventory s ? s.title : null;
            // A top inventory that is no SInventory prints its title as 'null'.
            host.out(tag + "menu '" + org.bukkit.ChatColor.stripColor(String.valueOf(title)) + "', " + view.top.getSize() + " cells:");
            for (int row = 0; row < view.top.getSize() / 9; row++) {
                List<String> cells = new ArrayList<>();
                for (int i = row * 9; i < row * 9 + 9; i++) cells.add(i + "=" + SInventory.describe(view.top.getItem(i), true));
                host.out(tag + "  " + String.join(" | ", cells));
            }
        }
        List<String> items = new ArrayList<>();
        for (int k = 9; k < 45; k++) {
            // k from 9 to 44 modulo 36 lists the main slots 9-35 first, then the hotbar 0-8.
            int i = k % 36;
            ItemStack s = p.inventory.getItem(i);
            if (s != null) items.add(p.rawOf(i) + "=" + SInventory.describe(s, true));
        }
        host.out(tag + "inventory (raw=item): " + (items.isEmpty() ? "empty" : String.join(", ", items)));
        host.out(tag + "cursor: " + SInventory.describe(p.cursor, true));
    }
}
