/*
 * Builds a plugin's storage from the storage section of its settings: one YAML file in the plugin
 * folder, named by the file key (data.yml when unset). Records live under namespace.id.field. The
 * file is read once when the storage is built, and a file that cannot be read is refused, never
 * written over; it is written whole on every flush.
 */
package net.beltaza.trade.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Creates the storage the settings ask for. */
public final class StorageFactory {

    private StorageFactory() {}

    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String name = section == null ? "data.yml" : section.getString("file", "data.yml");
        return new YamlStorage(new File(plugin.getDataFolder(), name));
    }

    /** One YAML file; the save thread and the main thread share it under the object lock. */
    private static final class YamlStorage implements Storage {
        private final File file;
        private final YamlConfiguration yaml;

        /** A file that exists but cannot be read stops the start, rather than being written over. */
        YamlStorage(File file) {
            this.file = file;
            this.yaml = new YamlConfiguration();
            try {
                if (file.isFile()) yaml.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                throw new IllegalStateException(file.getName() + " cannot be read: " + e.getMessage(), e);
            }
        }

        @Override
        public synchronized Map<String, Map<String, String>> readAll(String namespace) {
            Map<String, Map<String, String>> all = new LinkedHashMap<>();
            ConfigurationSection records = yaml.getConfigurationSection(namespace);
            if (records == null) return all;
            for (String id : records.getKeys(false)) {
                Map<String, String> fields = new LinkedHashMap<>();
                ConfigurationSection record = records.getConfigurationSection(id);
                if (record != null) {
                    for (String field : record.getKeys(false)) fields.put(field, record.getString(field));
                }
                all.put(id, fields);
            }
            return all;
        }

        @Override
        public synchronized void write(String namespace, String id, Map<String, String> values) {
            values.forEach((field, value) -> yaml.set(namespace + "." + id + "." + field, value));
        }

        @Override
        public synchronized void flush() {
            try {
                yaml.save(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void close() {
            // Nothing is held open between flushes.
        }
    }
}
