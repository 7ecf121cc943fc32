/*
 * Text helpers: & colour codes, stripping colours, {name} placeholders, menu texts that go on to
 * PlaceholderAPI for their viewer while config.yml's menus.placeholderapi is on, and the two
 * component messages sent through the chat components API - the action bar and a clickable line.
 * PlaceholderAPI's types are touched only inside the nested Papi class, used only once the
 * PlaceholderAPI plugin is known to be installed.
 */
package net.beltaza.trade.lib.text;

import java.util.Map;

import net.beltaza.trade.lib.SKLookup;
import net.beltaza.trade.lib.config.ConfigFile;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Colours, placeholders and component messages. */
public final class Text {

    /** Whether menu texts go on to PlaceholderAPI: the switch is on and PlaceholderAPI is installed. */
    private static volatile boolean placeholderApi;

    private Text() {}

    /** Reads menus.placeholderapi from the plugin's config.yml (true when unset); on start and reload. */
    public static void usePlaceholderApi(Plugin plugin) {
        placeholderApi = SKLookup.find("PlaceholderAPI") != null
                && ConfigFile.shared(plugin, "config.yml").load(false).yaml().getBoolean("menus.placeholderapi", true);
    }

    /** A text of a menu file for its viewer: {name} filled, then PlaceholderAPI's %placeholders%, coloured. */
    public static String menu(Player viewer, String text, Map<String, String> vars) {
        String out = apply(text, vars);
        if (placeholderApi && out.indexOf('%') >= 0) out = Papi.fill(viewer, out);
        return chat(out);
    }

    /** Turns & colour codes into real ones; null becomes "". */
    public static String chat(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }

    /** The text without any colour codes, & or real. */
    public static String strip(String text) {
        return ChatColor.stripColor(chat(text));
    }

    /** Fills {name} with its value for every entry of vars. */
    public static String apply(String text, Map<String, String> vars) {
        if (text == null) return "";
        String out = text;
        if (vars != null) {
            for (Map.Entry<String, String> var : vars.entrySet()) {
                out = out.replace("{" + var.getKey() + "}", String.valueOf(var.getValue()));
            }
        }
        return out;
    }

    public static void actionBar(Player player, String line) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(chat(line)));
    }

    /** A chat line that runs the command when clicked; hover may be null. */
    public static void sendClickable(Player player, String line, String command, String hover) {
        TextComponent message = new TextComponent(TextComponent.fromLegacyText(chat(line)));
        message.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        if (hover != null) {
            message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new net.md_5.bungee.api.chat.hover.content.Text(TextComponent.fromLegacyText(chat(hover)))));
        }
        player.spigot().sendMessage(message);
    }

    /** The only place that touches PlaceholderAPI, so without it no class of it is loaded. */
    private static final class Papi {
        static String fill(Player viewer, String text) {
            return me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(viewer, text);
        }
    }
}
