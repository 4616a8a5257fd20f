/* Stand-in for the Bukkit API: entity attributes (names as in 1.21.3 and later). */
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    MAX_HEALTH, ARMOR, ARMOR_TOUGHNESS, WAYPOINT_TRANSMIT_RANGE;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT));

    @Override public NamespacedKey getKey() { return key; }

    /** The attribute with this key, or null. */
    public static Attribute byKey(NamespacedKey key) {
        for (Attribute a : values()) if (a.key.equals(key)) return a;
        return null;
    }
}
