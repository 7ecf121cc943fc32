// Stand-in for Bukkit's CommandSender: anyone who can run a command and be told things.
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);

    String getName();
}
