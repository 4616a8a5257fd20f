/* Stand-in for the Bukkit API: an object that a configuration file can store as a map. */
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * A class that implements this gives its values as a map; to be read back it has a static
 * deserialize(Map) or valueOf(Map) method, or a constructor taking the map.
 */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
