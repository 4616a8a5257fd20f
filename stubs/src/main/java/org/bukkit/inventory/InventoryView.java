/* Stand-in for the Bukkit API: the inventory screen a player has open. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    Inventory getTopInventory();
    InventoryType getType();
    HumanEntity getPlayer();
    ItemStack getItem(int rawSlot);
}
