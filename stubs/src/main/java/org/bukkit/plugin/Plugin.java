// Stand-in for Bukkit's Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    InputStream getResource(String filename);

    void saveResource(String resourcePath, boolean replace);

    void onEnable();

    void onDisable();
}
