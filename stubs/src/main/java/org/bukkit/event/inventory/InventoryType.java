/* Stand-in for the Bukkit API: the kinds of inventory, and the kinds of slot in a view. */
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, DISPENSER, DROPPER, FURNACE, WORKBENCH, CRAFTING, ENCHANTING, BREWING, PLAYER, CREATIVE,
    MERCHANT, ENDER_CHEST, ANVIL, BEACON, HOPPER, SHULKER_BOX, BARREL;

    /** What a slot of an open view is for. */
    public enum SlotType {
        RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL
    }
}
