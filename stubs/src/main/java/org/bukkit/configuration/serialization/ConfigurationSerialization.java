/* Stand-in for the Bukkit API: the registry that turns stored maps back into objects. */
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ConfigurationSerialization {
    /** The key of a stored map that names the class it came from. */
    public static final String SERIALIZED_TYPE_KEY = "==";

    private static final Map<String, Class<? extends ConfigurationSerializable>> byAlias = new HashMap<>();
    private static final Map<Class<?>, String> aliases = new HashMap<>();

    private ConfigurationSerialization() {
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> type) {
        registerClass(type, type.getName());
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> type, String alias) {
        byAlias.put(alias, type);
        aliases.put(type, alias);
    }

    /** The name a class is stored under: its registered alias, else its class name. */
    public static String getAlias(Class<? extends ConfigurationSerializable> type) {
        String alias = aliases.get(type);
        return alias != null ? alias : type.getName();
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        Class<? extends ConfigurationSerializable> type = byAlias.get(alias);
        if (type != null) return type;
        try {
            // Trying the alias as a class name goes beyond Bukkit, whose lookup finds registered
            // aliases only.
            Class<?> found = Class.forName(alias);
            return ConfigurationSerializable.class.isAssignableFrom(found)
                    ? (Class<? extends ConfigurationSerializable>) found : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Rebuilds the object a map with a "==" key stands for; throws IllegalArgumentException if it can't. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> stored) {
        Object alias = stored.get(SERIALIZED_TYPE_KEY);
        Class<? extends ConfigurationSerializable> type = alias == null ? null : getClassByAlias(alias.toString());
        if (type == null) throw new IllegalArgumentException("Unknown stored type: " + alias);
        Map<String, Object> values = new LinkedHashMap<>(stored);
        values.remove(SERIALIZED_TYPE_KEY);
        try {
            for (String name : new String[] {"deserialize", "valueOf"}) {
                Method m = find(type, name);
                if (m != null) return (ConfigurationSerializable) m.invoke(null, values);
            }
            Constructor<? extends ConfigurationSerializable> made = type.getConstructor(Map.class);
            return made.newInstance(values);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            // Bukkit logs a failing deserialize method or constructor and returns null; this stub
            // throws instead.
            throw new IllegalArgumentException("Could not rebuild " + alias + ": " + cause, cause);
        }
    }

    private static Method find(Class<?> type, String name) {
        try {
            Method m = type.getMethod(name, Map.class);
            boolean fits = Modifier.isStatic(m.getModifiers())
                    && ConfigurationSerializable.class.isAssignableFrom(m.getReturnType());
            return fits ? m : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
