/* Stand-in for the Bukkit API: a stack of items with its meta (kept as a copy, as in Bukkit). */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;

import standin.MetaItem;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private MetaItem meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    /** The meta's max stack size where one is set, otherwise the type's. */
    public int getMaxStackSize() {
        return meta != null && meta.getMaxStackSize() != null ? meta.getMaxStackSize() : type.getMaxStackSize();
    }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta, blank where none is set; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? MetaItem.forType(type) : meta.clone();
    }

    /** Keeps a copy of the meta; false where it is not of this type's kind. */
    public boolean setItemMeta(ItemMeta m) {
        if (m == null) {
            meta = null;
            return true;
        }
        if (type.isAir() || m.getClass() != MetaItem.forType(type).getClass()) return false;
        meta = (MetaItem) m.clone();
        return true;
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(plainMeta(), o.plainMeta());
    }

    private MetaItem plainMeta() { return hasItemMeta() ? meta : null; }

    @Override public boolean equals(Object o) { return o instanceof ItemStack i && i.amount == amount && isSimilar(i); }
    @Override public int hashCode() { return Objects.hash(type, amount, plainMeta()); }

    @Override public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta == null ? null : meta.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /** type, amount (if not 1) and meta (if set), for saving. */
    @Override public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        if (amount != 1) out.put("amount", amount);
        if (hasItemMeta()) out.put("meta", meta.serialize());
        return out;
    }

    /** Reads what {@link #serialize} wrote. */
    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.getMaterial(String.valueOf(map.get("type")));
        if (type == null) throw new IllegalArgumentException("Unknown item type " + map.get("type"));
        ItemStack item = new ItemStack(type, map.get("amount") instanceof Number n ? n.intValue() : 1);
        if (map.get("meta") instanceof Map<?, ?> m) item.meta = MetaItem.deserialize(type, m);
        return item;
    }

    @Override public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
