/* Stand-in for the Bukkit API: what an item carries beyond its type and amount. */
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    void setDisplayName(String name);
    void setLore(List<String> lore);
    boolean hasCustomModelData();
    int getCustomModelData();
    void setCustomModelData(Integer data);
    void setUnbreakable(boolean unbreakable);
    void addItemFlags(ItemFlag... flags);
    void setMaxStackSize(Integer size);
    PersistentDataContainer getPersistentDataContainer();
    ItemMeta clone();
}
