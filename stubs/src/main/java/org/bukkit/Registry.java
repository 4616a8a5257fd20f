/* Stand-in for the Bukkit API: look-up of keyed things (attributes only here). */
package org.bukkit;

import org.bukkit.attribute.Attribute;

public interface Registry<T extends Keyed> {
    Registry<Attribute> ATTRIBUTE = Attribute::byKey;

    T get(NamespacedKey key);
}
