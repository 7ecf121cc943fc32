/*
 * Loads settings.yml and the economy hook in onEnable before calling the subclass start, and
 * disables the plugin if start throws. Messages are looked up by key under messages in the loaded
 * config, their placeholders are filled by Text.apply, and the prefix is added except on action
 * bar lines. reloadConfigFile replaces the config field wholesale, so tell, line and prefix always
 * read the most recently loaded file.
 */
package net.beltaza.trade;

import java.util.Map;

import net.beltaza.trade.lib.SKModule;
import net.beltaza.trade.lib.config.ConfigFile;
import net.beltaza.trade.lib.economy.EconomyHook;
import net.beltaza.trade.lib.platform.Startup;
import net.beltaza.trade.lib.text.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The shared plugin skeleton: config loading, messages, economy and the
 * startup handshake.
 */
public abstract class TradeBase extends SKModule {

    /** Message prefix that sends the line to the action bar instead of chat. */
    private static final String ACTIONBAR = "<actionbar>";

    private ConfigFile config;
    private EconomyHook economy;

    /** Called once from onEnable after config and economy are loaded. */
    protected abstract void start() throws Exception;

    protected void stop() {
    }

    @Override
    public final void onEnable() {
        // Config and economy must exist before start runs, since start and any messages it sends
        // read them.
        config = new ConfigFile(this, "settings.yml").load(true);
        economy = new EconomyHook(this);
        try {
            start();
            // Startup.melde runs only after start has returned without an exception.
            Startup.melde(this);
        } catch (Exception error) {
            getLogger().severe("Startup failed - check plugins/" + getName()
                    + "/lang/*/settings.yml");
            error.printStackTrace();
            // Any exception from start ends here, and the plugin disables itself instead of
            // running half started.
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    protected void reloadConfigFile() {
        config = new ConfigFile(this, "settings.yml").load(true);
    }

    public EconomyHook economy() {
        return economy;
    }

    /**
     * Sends a message by config key with prefix and {var} placeholders. A
     * message starting with "<actionbar>" is shown on the action bar of a
     * player instead of in chat, without the prefix.
     */
    public void tell(CommandSender to, String key, Map<String, String> vars) {
        if (to == null) {
            return;
        }
        String raw = config.yaml().getString("messages." + key, "");
        if (raw == null || raw.isEmpty()) {
            return;
        }
        // The marker check ignores case, so a message beginning "<ActionBar>" also matches.
        if (raw.regionMatches(true, 0, ACTIONBAR, 0, ACTIONBAR.length())) {
            String line = Text.apply(raw.substring(ACTIONBAR.length()).trim(), vars);
            if (to instanceof Player player) {
                Text.actionBar(player, line);
            } else {
                // Non-player senders such as the console get the line in chat, still without the
                // prefix.
                to.sendMessage(Text.chat(line));
            }
            return;
        }
        // The prefix is prepended before placeholders are filled, so the prefix may use {var}
        // placeholders too.
        to.sendMessage(Text.chat(Text.apply(config.yaml().getString("prefix", "") + raw, vars)));
    }

    public void tell(CommandSender to, String key) {
        tell(to, key, Map.of());
    }

    /** The configured plugin prefix ("" when unset). */
    public String prefix() {
        String prefix = config.yaml().getString("prefix", "");
        return prefix == null ? "" : prefix;
    }

    /**
     * The message line for a key with prefix and placeholders applied, or ""
     * when the message is unset.
     */
    public String line(String key, Map<String, String> vars) {
        String raw = config.yaml().getString("messages." + key, "");
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        // Unlike tell this does not look for the action bar marker, so a marked message comes back
        // with the marker still in its text.
        return Text.apply(prefix() + raw, vars);
    }
}
