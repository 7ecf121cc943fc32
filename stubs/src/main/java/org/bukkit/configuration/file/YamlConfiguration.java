// Stand-in for Bukkit's YamlConfiguration: loads and saves YAML through SnakeYAML, keeping block comments.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;

public class YamlConfiguration extends MemorySection {

    public YamlConfiguration() {}

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
        } catch (IOException | InvalidConfigurationException e) {
            // Load errors are printed to standard error here, whereas Bukkit logs them through the
            // server logger; a missing file is passed over silently in both.
            System.err.println("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            // This message also goes to standard error rather than to the server logger that
            // Bukkit uses.
            System.err.println("Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (InputStream in = new FileInputStream(file)) {
            loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        reader.close();
        loadFromString(text.toString());
    }

    public void loadFromString(String text) throws InvalidConfigurationException {
        Object data;
        Node node;
        try {
            data = new Yaml().load(text);
            LoaderOptions options = new LoaderOptions();
            options.setProcessComments(true);
            node = new Yaml(options).compose(new StringReader(text));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        clearAll();
        if (data != null) fill((Map<?, ?>) data);
        // Only block comments above keys are read, so inline comments after a value are lost on
        // the next save; Bukkit keeps those as inline comments.
        readComments(node, "");
    }

    private void readComments(Node node, String prefix) {
        if (!(node instanceof MappingNode mapping)) return;
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode key)) continue;
            String path = prefix + key.getValue();
            List<CommentLine> block = tuple.getKeyNode().getBlockComments();
            if (block != null && !block.isEmpty()) {
                List<String> lines = new ArrayList<>();
                for (CommentLine c : block) {
                    String v = c.getValue();
                    lines.add(c.getCommentType() == CommentType.BLANK_LINE ? null : v.startsWith(" ") ? v.substring(1) : v);
                }
                setComments(path, lines);
            }
            readComments(tuple.getValueNode(), path + ".");
        }
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setWidth(Integer.MAX_VALUE);
        StringBuilder out = new StringBuilder();
        write(out, this, "", "", new Yaml(options));
        return out.toString();
    }

    private void write(StringBuilder out, MemorySection section, String prefix, String indent, Yaml yaml) {
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            List<String> comments = commentsOf(prefix + key);
            if (comments != null) {
                for (String c : comments) out.append(c == null ? "" : indent + ("# " + c).trim()).append('\n');
            }
            if (value instanceof MemorySection sub) {
                out.append(indent).append(yaml.dump(key).trim()).append(sub.getKeys(false).isEmpty() ? ": {}\n" : ":\n");
                write(out, sub, prefix + key + ".", indent + "  ", yaml);
            } else {
                for (String line : yaml.dump(Collections.singletonMap(key, value)).split("\n")) {
                    out.append(indent).append(line).append('\n');
                }
            }
        }
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
