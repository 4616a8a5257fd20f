/* Stand-in for the Bukkit API: a configuration section kept in an ordered map, with dotted paths. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String name;

    /** The root section: only a Configuration may use this. */
    protected MemorySection() {
        // A subclass that is not a Configuration fails here with a ClassCastException; Bukkit
        // throws an IllegalStateException instead.
        this.root = (Configuration) this;
        this.parent = null;
        this.path = "";
        this.name = "";
    }

    protected MemorySection(ConfigurationSection parent, String name) {
        this.root = parent.getRoot();
        this.parent = parent;
        this.name = name;
        this.path = parent.getCurrentPath().isEmpty() ? name : parent.getCurrentPath() + "." + name;
    }

    // --- paths -----------------------------------------------------------------------------

    /** The section that holds the last key of the path, or null; makes missing sections when asked. */
    private MemorySection holder(String path, boolean make) {
        MemorySection at = this;
        int dot;
        // Paths always split at '.' here; Bukkit splits at the root's configured path separator,
        // which defaults to '.'.
        while ((dot = path.indexOf('.')) >= 0) {
            String key = path.substring(0, dot);
            Object child = at.map.get(key);
            if (!(child instanceof MemorySection)) {
                if (!make) return null;
                child = new MemorySection(at, key);
                at.map.put(key, child);
            }
            at = (MemorySection) child;
            path = path.substring(dot + 1);
        }
        return at;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private String full(String path) {
        return this.path.isEmpty() ? path : this.path + "." + path;
    }

    private boolean copyDefaults() {
        return root != null && root.options().copyDefaults();
    }

    // --- the section -------------------------------------------------------------------------

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public ConfigurationSection getDefaultSection() {
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults == null) return null;
        if (path.isEmpty()) return defaults;
        Object there = defaults.get(path, null);
        return there instanceof ConfigurationSection ? (ConfigurationSection) there : null;
    }

    @Override
    public void addDefault(String path, Object value) {
        root.addDefault(full(path), value);
    }

    private Object getDefault(String path) {
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(full(path));
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection defaults = copyDefaults() ? getDefaultSection() : null;
        if (defaults != null) keys.addAll(defaults.getKeys(deep));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection) {
                for (String k : ((ConfigurationSection) e.getValue()).getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        ConfigurationSection defaults = copyDefaults() ? getDefaultSection() : null;
        if (defaults != null) values.putAll(defaults.getValues(deep));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            values.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection) {
                for (Map.Entry<String, Object> c : ((ConfigurationSection) e.getValue()).getValues(true).entrySet())
                    values.put(e.getKey() + "." + c.getKey(), c.getValue());
            }
        }
        return values;
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        return copyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection at = holder(path, false);
        Object value = at == null ? null : at.map.get(last(path));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection at = holder(path, value != null);
        if (at == null) return;
        if (value == null) at.map.remove(last(path));
        else at.map.put(last(path), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection at = holder(path, true);
        MemorySection made = new MemorySection(at, last(path));
        at.map.put(last(path), made);
        return made;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection made = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map) made.createSection(key, (Map<?, ?>) e.getValue());
            else made.set(key, e.getValue());
        }
        return made;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
        // Only the defaults have it: an empty section is made here, reading through to them.
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    // --- typed values: a missing value falls back to the defaults, a wrong-typed one to def ---

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        // A section at the path gives def here; Bukkit returns the section's toString() instead.
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public long getLong(String path) {
        Object def = getDefault(path);
        return getLong(path, def instanceof Number ? ((Number) def).longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @Override
    public boolean isLong(String path) {
        return get(path) instanceof Long;
    }

    @Override
    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number ? ((Number) def).doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    @Override
    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    @Override
    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean ? (Boolean) def : false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    // --- lists ---------------------------------------------------------------------------------

    @Override
    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List ? (List<?>) def : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object value = get(path, def);
        return value instanceof List ? (List<?>) value : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            // Any Number, such as a BigInteger, is kept here; Bukkit keeps only the primitive
            // wrapper types.
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character)
                out.add(String.valueOf(o));
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof Number) out.add(((Number) o).intValue());
            else if (o instanceof Character) out.add((int) (Character) o);
            else if (o instanceof String) {
                // Strings are trimmed before parsing here; Bukkit parses them as they stand, so "
                // 7" is skipped there but read as 7 here.
                try { out.add(Integer.valueOf(((String) o).trim())); } catch (NumberFormatException ignored) {}
            }
        }
        return out;
    }

    @Override
    public List<Double> getDoubleList(String path) {
        List<Double> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof Number) out.add(((Number) o).doubleValue());
            else if (o instanceof Character) out.add((double) (Character) o);
            else if (o instanceof String) {
                try { out.add(Double.valueOf(((String) o).trim())); } catch (NumberFormatException ignored) {}
            }
        }
        return out;
    }

    @Override
    public String toString() {
        // The root's class name is left out here; Bukkit's toString also names it.
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
