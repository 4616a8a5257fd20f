/* Stand-in for the Bukkit API: how a slot of an open inventory was clicked. */
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, MIDDLE, NUMBER_KEY, DOUBLE_CLICK, DROP, CONTROL_DROP,
    SWAP_OFFHAND, CREATIVE, UNKNOWN
}
