/* Stand-in for the Bukkit API: a configuration kept as YAML text (through snakeyaml). */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE = ConfigurationSerialization.SERIALIZED_TYPE_KEY;

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // The indent is fixed at 2 here; Bukkit takes it from options().indent(), whose default is
        // also 2.
        dump.setIndent(2);
        dump.setSplitLines(false);
        LoaderOptions load = new LoaderOptions();
        load.setCodePointLimit(Integer.MAX_VALUE);
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public String saveToString() {
        StringBuilder text = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n", -1)) text.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            text.append('\n');
        }
        Map<String, Object> values = plainSection(this);
        if (!values.isEmpty()) text.append(yaml().dump(values));
        return text.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object top;
        try {
            // A header comment in the text is not read into options().header() here, unlike
            // Bukkit.
            top = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Not valid YAML: " + e.getMessage(), e);
        }
        if (top != null && !(top instanceof Map)) throw new InvalidConfigurationException("The top level is not a map.");
        map.clear();
        if (top == null) return;
        try {
            fill(this, (Map<?, ?>) top);
        } catch (IllegalArgumentException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException missing) {
            // A missing file reads as an empty configuration.
        } catch (IOException | InvalidConfigurationException e) {
            // Only the message is logged here, with no stack trace; Bukkit passes the exception
            // itself to its logger.
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            // As above, Bukkit logs the exception itself.
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }

    // --- writing: sections and stored objects become plain maps ------------------------------

    private static Map<String, Object> plainSection(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) out.put(e.getKey(), plain(e.getValue()));
        return out;
    }

    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection) return plainSection((ConfigurationSection) value);
        if (value instanceof ConfigurationSerializable) {
            ConfigurationSerializable object = (ConfigurationSerializable) value;
            Map<String, Object> out = new LinkedHashMap<>();
            out.put(TYPE, ConfigurationSerialization.getAlias(object.getClass()));
            for (Map.Entry<String, Object> e : object.serialize().entrySet()) out.put(e.getKey(), plain(e.getValue()));
            return out;
        }
        if (value instanceof Map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.put(e.getKey(), plain(e.getValue()));
            return out;
        }
        if (value instanceof Iterable) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Iterable<?>) value) out.add(plain(o));
            return out;
        }
        if (value instanceof Object[]) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Object[]) value) out.add(plain(o));
            return out;
        }
        if (value instanceof Enum) return ((Enum<?>) value).name();
        return value;
    }

    // --- reading: maps become sections, maps with "==" the objects they stand for -------------

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object value = e.getValue();
            if (value instanceof Map && !((Map<?, ?>) value).containsKey(TYPE)) fill(section.createSection(key), (Map<?, ?>) value);
            else section.set(key, rebuild(value));
        }
    }

    private static Object rebuild(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.put(String.valueOf(e.getKey()), rebuild(e.getValue()));
            return out.containsKey(TYPE) ? ConfigurationSerialization.deserializeObject(out) : out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) value) out.add(rebuild(o));
            return out;
        }
        return value;
    }
}
