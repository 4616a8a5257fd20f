/* Stand-in server side of the Bukkit API: persistent data kept in a map, for items and entities. */
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class DataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The complex value is kept as given, and has and get test the complex type; Bukkit stores
        // and matches the primitive form, so a BOOLEAN value, a byte there, is a Boolean here.
        values.put(key, type.getComplexType().cast(value));
    }

    @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }

    @Override public void remove(NamespacedKey key) { values.remove(key); }

    public boolean isEmpty() { return values.isEmpty(); }

    /** Each key to [type, value], e.g. "locknload:rounds" to ["INTEGER", 30]. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet())
            out.put(e.getKey().toString(), List.of(e.getValue().getClass().getSimpleName().toUpperCase(), e.getValue()));
        return out;
    }

    /** Reads what {@link #serialize} wrote. */
    public void load(Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            NamespacedKey key = NamespacedKey.fromString(String.valueOf(e.getKey()));
            if (key == null || !(e.getValue() instanceof List<?> l) || l.size() != 2) continue;
            Object v = l.get(1);
            switch (String.valueOf(l.get(0))) {
                case "BYTE" -> values.put(key, ((Number) v).byteValue());
                case "INTEGER" -> values.put(key, ((Number) v).intValue());
                case "LONG" -> values.put(key, ((Number) v).longValue());
                default -> values.put(key, String.valueOf(v));
            }
        }
    }

    public DataContainer copy() {
        DataContainer c = new DataContainer();
        c.values.putAll(values);
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof DataContainer d && d.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
