/* Stand-in for the Bukkit API: the order listeners are called in, first to last. */
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
