/* Stand-in for the Bukkit API: an inventory, which the stand-in server implements. */
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    void clear();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    InventoryHolder getHolder();
}
