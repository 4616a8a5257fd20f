/* Stand-in for the Bukkit API: the meta of an item that wears down. */
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();
    void setDamage(int damage);
}
