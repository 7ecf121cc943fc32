/*
 * Builds every trade component, holds it, and is the hub through which the rest of the package
 * reaches them. start reads the settings and the menu layout, creates and loads the store, and
 * creates requests, sessions, flow and prompt. It then registers both listeners, hooks
 * PlaceholderAPI, reports on Vault, binds both commands and starts the session watch. stop undoes
 * this, ending trades before the store shuts down. The money prompt closes the menu, asks in chat,
 * applies a validated amount and reopens the menu. The accessors return whatever the last start or
 * reload assigned.
 */
package net.beltaza.trade;

import java.util.Map;

import net.beltaza.trade.lib.config.ConfigFile;
import net.beltaza.trade.lib.economy.EconomyHook;
import net.beltaza.trade.lib.gui.MenuConfig;
import net.beltaza.trade.lib.gui.MenuListener;
import net.beltaza.trade.lib.platform.Scheduler;
import net.beltaza.trade.lib.storage.StorageFactory;
import net.beltaza.trade.lib.text.Text;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Bukkit entry point for the trade plugin.
 *
 * <p>This file is only the assembly line: the components are wired together here
 * and the rest of the package reaches them through the accessors below.
 *
 * <p><b>Where the settings are read:</b> once in {@link #start()}, and via {@link #reload} again.
 *
 * <p><b>What is NOT reloaded:</b> <code>storage</code> — the store is created once
 * in {@link #start()} and only its auto-save interval is updated on reload.
 */
public final class TradePlugin extends TradeBase {
    /** Replaced on reload. */
    private volatile Settings settings;

    /**
     * Replaced on every read of the configuration, while TradeMenus that are already built keep
     * the config they captured.
     */
    private MenuConfig menu;
    /**
     * Offer slots per side: the smaller of the own and partner cell counts.
     */
    private int offerCapacity;

    private TradeStore store;
    private TradeRequests requests;
    private TradeSessions sessions;
    private TradeFlow flow;
    private ChatPrompt prompt;
    private TradeListener listener;
    private MenuListener menuListener;

    // ----- lifecycle -------------------------------------------------------------

    @Override
    protected void start() {
        // The configuration is read first, because the store's auto-save interval and the final
        // log line both depend on settings.
        readConfiguration();

        // The store is built from the storage section of the main config.
        store = new TradeStore(this, StorageFactory.baue(
                this, config().yaml().getConfigurationSection("storage")));
        // Stored data is loaded before any session or listener exists.
        store.load();
        store.startAutoSave(settings.saveIntervalSeconds);

        requests = new TradeRequests(this);
        sessions = new TradeSessions(this);
        flow = new TradeFlow(this);
        prompt = new ChatPrompt(this);

        listener = new TradeListener(this);
        // Listeners are registered only after all components exist, because their handlers call
        // the accessors straight away.
        getServer().getPluginManager().registerEvents(listener, this);

        menuListener = new MenuListener(this);
        getServer().getPluginManager().registerEvents(menuListener, this);
        MenuListener.useSounds(this, settings.sounds);

        // TradePlaceholders is only referenced when PlaceholderAPI is present, so a server without
        // it never loads that class.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (TradePlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %sktrade_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        // These only log. moneyEnabled checks economy availability on each call, so an economy
        // that is registered later is picked up.
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            getLogger().info("Vault not found - items trade as usual, the money button is hidden.");
        } else if (!economy().available()) {
            getLogger().info("Vault found, no economy registered yet - the money button appears once one is.");
        }

        TradeCommand command = new TradeCommand(this);
        // Both command names share one executor instance.
        bind("trade", command);
        bind("sktrade", command);

        // The watch starts last, after the commands and listeners are in place.
        sessions.startWatch();
        getLogger().info("Trading ready - " + offerCapacity + " slots per side, countdown "
                + settings.countdownSeconds + "s" + (Scheduler.folia() ? " (Folia)" : "") + ".");
    }

    @Override
    protected void stop() {
        // Every step is null-checked, so stop still works when start did not run to the end.
        if (sessions != null) {
            sessions.stopWatch();
            // End all trades before the store is shut down.
            sessions.endAllNow();
        }
        if (requests != null) requests.clear();
        if (prompt != null) prompt.clear();
        if (listener != null) {
            // Handlers are unregistered before the store shuts down, so none of them fire while it
            // does.
            HandlerList.unregisterAll(listener);
            listener = null;
        }
        if (menuListener != null) {
            HandlerList.unregisterAll(menuListener);
            menuListener = null;
        }
        // Shut down last, so that anything still running could still write.
        if (store != null) store.shutdown();
    }

    /** Reloads the configuration. Cancels every running trade first. */
    void reload() {
        // Running trades are cancelled before the configuration is replaced, so no trade spans two
        // configurations.
        sessions.cancelAll();
        // Pending chat prompts are dropped as well.
        prompt.clear();
        reloadConfigFile();
        readConfiguration();
        MenuListener.useSounds(this, settings.sounds);
        // Apply a changed auto-save interval right away.
        store.startAutoSave(settings.saveIntervalSeconds);
    }

    /** Reads the settings and the trade menu layout, warning about unusable layouts. */
    private void readConfiguration() {
        settings = new Settings(config().yaml(), getLogger());
        Text.usePlaceholderApi(this);
        menu = MenuConfig.load(new ConfigFile(this, "menu-trade.yml").load(true).yaml(),
                "menu.layout", getLogger());

        // Each side can only use as many slots as the smaller of the two symbols covers.
        int own = menu.slotsOfAction("own").size();
        int partner = menu.slotsOfAction("partner").size();
        // For example, 12 own cells and 9 partner cells give a capacity of 9 and a warning.
        offerCapacity = Math.min(own, partner);
        if (own != partner) {
            getLogger().warning("menu-trade.yml: " + own + " own slots but " + partner + " partner slots - "
                    + "only " + offerCapacity + " per side are used, so both sides always see the whole offer. "
                    + "Give both symbols the same number of cells.");
        }
        // A capacity of 0 is logged as severe, but loading still continues.
        if (offerCapacity == 0) {
            getLogger().severe("menu-trade.yml has no offer slots (symbols for `own` and `partner`) - "
                    + "nobody can put anything into a trade.");
        }
        if (menu.slotsOfAction("confirm").isEmpty()) {
            getLogger().severe("menu-trade.yml has no confirm button - no trade can ever complete.");
        }
    }

    // ----- money prompt ----------------------------------------------------------

    /**
     * Asks {@code player} in chat what money they add. The menu is closed while
     * they answer and opened again afterwards.
     */
    void startMoneyPrompt(Player player, TradeSession session, TradeSession.Side side) {
        // Nothing happens for a session that has ended.
        if (!session.live()) return;

        // Set before closing the menu, so the close is not taken as leaving the trade.
        session.setPrompting(side, true);
        // The menu is closed only if it is the one the player is currently viewing.
        if (side.menu.isOpenFor(player)) player.closeInventory();

        Map<String, String> placeholders = Map.of(
                "balance", EconomyHook.format(economy().available()
                        ? economy().balance(player) : 0),
                "current", EconomyHook.format(session.money(side)),
                "cancel", settings.promptCancelWord);

        // The callback clears the prompting flag first, then stops if the trade ended while the
        // player was typing.
        prompt.ask(player, "money-prompt", placeholders, answer -> {
            session.setPrompting(side, false);
            if (!session.live()) return;

            // A null answer leaves the amount unchanged.
            if (answer != null) applyMoney(player, session, side, answer);
            // open itself does nothing if the session is no longer live or the player is offline.
            side.menu.open();
            session.refresh(side, player); // the money button always shows the current value
        });
    }

    /**
     * Validates a stated amount and sets it on the trade. Checks that the player
     * has enough money, but never withdraws anything here.
     */
    void applyMoney(Player player, TradeSession session, TradeSession.Side side, String raw) {
        // parse reports invalid input as a negative value, so any negative result counts as a bad
        // amount.
        double amount = TradeCommand.parse(raw);
        if (amount < 0) {
            fail(player, "money-bad-amount", Map.of("input", raw));
            return;
        }
        // An amount of zero removes the money and needs neither an economy nor a balance check.
        if (amount > 0) {
            if (!economy().available()) {
                fail(player, "no-economy");
                return;
            }
            double balance = economy().balance(player);
            // For example, a balance of 50 with 80 entered fails, and the message shows both
            // numbers.
            if (balance < amount) {
                fail(player, "money-not-enough", Map.of(
                        "amount", EconomyHook.format(amount),
                        "balance", EconomyHook.format(balance)));
                return;
            }
        }
        // If the session refuses the amount, nobody is told and no sound plays.
        if (!session.setMoney(side, amount)) return;

        Map<String, String> placeholders = Map.of(
                "amount", EconomyHook.format(amount),
                "player", side.name);
        tell(player, amount > 0 ? "money-set" : "money-removed", placeholders);
        cue(player, "confirm");
        // The partner is told through hop, with this side's name in the message.
        session.hop(side.other, partner -> tell(partner,
                amount > 0 ? "money-set-partner" : "money-removed-partner", placeholders));
    }

    // ----- small shared helpers ----------------------------------------------------

    /** Sends a message and, for players, plays the deny sound. */
    void fail(CommandSender who, String path, Map<String, String> placeholders) {
        tell(who, path, placeholders);
        // Only players hear the deny sound; any other sender gets just the message.
        if (who instanceof Player player) cue(player, "deny");
    }

    void fail(CommandSender who, String path) {
        fail(who, path, Map.of());
    }

    /** Plays the configured sound for the given key. */
    void cue(Player player, String key) {
        settings.sounds.play(player, key);
    }

    /** Whether money is enabled in the settings and an economy is available. */
    boolean moneyEnabled() {
        // Both the settings switch and an available economy are required.
        return settings.moneyEnabled && economy().available();
    }

    /** Binds a command from the <code>plugin.yml</code>; logs an error if it is missing. */
    private void bind(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().severe("Command /" + name + " is missing from plugin.yml.");
            return;
        }
        command.setExecutor(executor);
        // A tab completer is set only when the executor also implements TabCompleter.
        if (executor instanceof TabCompleter completer) command.setTabCompleter(completer);
    }

    // ----- accessors for the package ------------------------------------------------

    Settings settings() {
        return settings;
    }

    MenuConfig menuConfig() {
        return menu;
    }

    int offerCapacity() {
        return offerCapacity;
    }

    TradeStore store() {
        return store;
    }

    TradeRequests requests() {
        return requests;
    }

    TradeSessions sessions() {
        return sessions;
    }

    TradeFlow flow() {
        return flow;
    }

    ChatPrompt prompt() {
        return prompt;
    }
}
