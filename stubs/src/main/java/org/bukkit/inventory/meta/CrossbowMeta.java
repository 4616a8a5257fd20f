/* Stand-in for the Bukkit API: the meta of a crossbow. */
package org.bukkit.inventory.meta;

import org.bukkit.inventory.ItemStack;

public interface CrossbowMeta extends ItemMeta {
    boolean hasChargedProjectiles();
    void addChargedProjectile(ItemStack item);
}
