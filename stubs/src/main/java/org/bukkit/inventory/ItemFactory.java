/* Stand-in for the Bukkit API: makes items from command text; the stand-in server implements it. */
package org.bukkit.inventory;

public interface ItemFactory {
    ItemStack createItemStack(String input);
}
