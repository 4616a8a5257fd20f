/* Stand-in for the Bukkit API: what a click in an open inventory does to the items. */
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PICKUP_ONE, PLACE_ALL, PLACE_ONE, SWAP_WITH_CURSOR, DROP_ALL_CURSOR,
    DROP_ONE_CURSOR, DROP_ALL_SLOT, DROP_ONE_SLOT, MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP, COLLECT_TO_CURSOR,
    UNKNOWN
}
