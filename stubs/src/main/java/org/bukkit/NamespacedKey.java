/* Stand-in for the Bukkit API: a namespace:key pair. */
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // This stub lower-cases any namespace and key without checking them, while Bukkit's
        // constructor keeps them as given and throws IllegalArgumentException on invalid
        // characters.
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName(), key); }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    /** "ns:key", or "key" in the minecraft namespace; null where it is not a valid key. */
    public static NamespacedKey fromString(String s) {
        if (s == null || s.isEmpty()) return null;
        int c = s.indexOf(':');
        String ns = c < 0 ? MINECRAFT : c == 0 ? MINECRAFT : s.substring(0, c);
        String k = s.substring(c + 1);
        if (!ns.matches("[a-z0-9._-]+") || !k.matches("[a-z0-9/._-]+")) return null;
        return new NamespacedKey(ns, k);
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }
    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
