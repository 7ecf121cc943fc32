// Stand-in for Bukkit's MemorySection: an in-memory section of nested maps, comments kept per full path.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;
    /**
     * Only the root holds comments, keyed by full path apart from the values; in Bukkit they
     * travel with each value, so removing a value here leaves its comments behind.
     */
    private final Map<String, List<String>> comments;

    protected MemorySection() {
        root = this;
        fullPath = "";
        comments = new HashMap<>();
    }

    protected MemorySection(MemorySection parent, String key) {
        root = parent.root;
        fullPath = parent.full(key);
        comments = null;
    }

    /**
     * Bukkit splits paths on the separator set in the root's options; this stub always uses '.'.
     */
    private String full(String path) { return fullPath.isEmpty() ? path : fullPath + "." + path; }

    private static String last(String path) { return path.substring(path.lastIndexOf('.') + 1); }

    private MemorySection parentOf(String path, boolean create) {
        MemorySection s = this;
        int start = 0;
        for (int dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String key = path.substring(start, dot);
            Object next = s.map.get(key);
            if (!(next instanceof MemorySection)) {
                if (!create) return null;
                next = new MemorySection(s, key);
                s.map.put(key, next);
            }
            s = (MemorySection) next;
        }
        return s;
    }

    /** Copies a loaded map in, nested maps becoming sections. */
    protected void fill(Map<?, ?> values) {
        values.forEach((k, v) -> {
            String key = String.valueOf(k);
            if (v instanceof Map<?, ?> m) {
                MemorySection child = new MemorySection(this, key);
                map.put(key, child);
                child.fill(m);
            } else {
                map.put(key, v);
            }
        });
    }

    protected List<String> commentsOf(String fullKey) { return root.comments.get(fullKey); }

    protected void clearAll() {
        map.clear();
        comments.clear();
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof MemorySection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    @Override
    public boolean contains(String path) { return get(path) != null; }

    @Override
    public Object get(String path) {
        if (path.isEmpty()) return this;
        MemorySection s = parentOf(path, false);
        return s == null ? null : s.map.get(last(path));
    }

    @Override
    public void set(String path, Object value) {
        MemorySection s = parentOf(path, value != null);
        if (s == null) return;
        String key = last(path);
        if (value == null) {
            s.map.remove(key);
        } else if (value instanceof Map<?, ?> m) {
            ((MemorySection) s.createSection(key)).fill(m);
        } else {
            s.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection s = parentOf(path, true);
        MemorySection child = new MemorySection(s, last(path));
        s.map.put(last(path), child);
        return child;
    }

    @Override
    public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    @Override
    public int getInt(String path) { return getInt(path, 0); }

    @Override
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    @Override
    public long getLong(String path) { return getLong(path, 0); }

    @Override
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    @Override
    public boolean getBoolean(String path) { return getBoolean(path, false); }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    @Override
    public double getDouble(String path) { return getDouble(path, 0); }

    @Override
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(o.toString());
                }
            }
        }
        return out;
    }

    @Override
    public boolean isString(String path) { return get(path) instanceof String; }

    @Override
    public boolean isList(String path) { return get(path) instanceof List; }

    @Override
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public List<String> getComments(String path) {
        List<String> c = root.comments.get(full(path));
        return c == null ? new ArrayList<>() : new ArrayList<>(c);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        // Bukkit ignores comments for a path that holds no value; this stub stores them anyway.
        if (lines == null || lines.isEmpty()) root.comments.remove(full(path));
        else root.comments.put(full(path), new ArrayList<>(lines));
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[path='" + fullPath + "']"; }
}
