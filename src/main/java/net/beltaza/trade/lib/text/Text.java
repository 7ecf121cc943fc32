/*
 * Text helpers: & colour codes, stripping colours, {name} placeholders, and the two component
 * messages sent through the chat components API - the action bar and a clickable line.
 */
package net.beltaza.trade.lib.text;

import java.util.Map;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/** Colours, placeholders and component messages. */
public final class Text {

    private Text() {}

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
}
