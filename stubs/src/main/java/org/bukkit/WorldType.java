/* Stand-in for the Bukkit API: world generator kinds. */
package org.bukkit;

public enum WorldType {
    NORMAL, FLAT, LARGE_BIOMES, AMPLIFIED
}
