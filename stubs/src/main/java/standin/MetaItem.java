/* Stand-in server side of the Bukkit API: the plain item meta; subclasses add the kinds' own parts. */
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataContainer;

public class MetaItem implements Damageable {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private boolean unbreakable;
    private int damage;
    private Integer maxStackSize;
    /** How long the use key is held before the item is used up (the consumable component); null: not usable. */
    private Float consumeSeconds;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private DataContainer data = new DataContainer();

    /** A blank meta of the kind that items of this type carry. */
    public static MetaItem forType(Material type) {
        // Only leather items, filled maps and crossbows get a meta of their own in this stub,
        // while Bukkit's item factory also gives potions, books, banners, skulls and other types
        // their own meta kinds.
        if (type.name().startsWith("LEATHER_")) return new MetaLeather();
        if (type == Material.FILLED_MAP) return new MetaMap();
        if (type == Material.CROSSBOW) return new MetaCrossbow();
        return new MetaItem();
    }

    /** Meta for this type read from what {@link #serialize} wrote. */
    public static MetaItem deserialize(Material type, Map<?, ?> map) {
        MetaItem m = forType(type);
        m.load(map);
        return m;
    }

    @Override public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }
    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public boolean hasCustomModelData() { return customModelData != null; }
    /**
     * Without custom model data this stub gives 0, unlike Bukkit, whose getter throws
     * IllegalStateException until hasCustomModelData is true.
     */
    @Override public int getCustomModelData() { return customModelData == null ? 0 : customModelData; }
    @Override public void setCustomModelData(Integer data) { customModelData = data; }
    public boolean isUnbreakable() { return unbreakable; }
    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    @Override public int getDamage() { return damage; }
    @Override public void setDamage(int damage) { this.damage = damage; }
    public Integer getMaxStackSize() { return maxStackSize; }
    /**
     * Any size, zero and negative included, is kept in this stub, unlike Bukkit, which throws
     * IllegalArgumentException for a size outside 1 to 99.
     */
    @Override public void setMaxStackSize(Integer size) { maxStackSize = size; }
    public Float getConsumeSeconds() { return consumeSeconds; }
    public void setConsumeSeconds(Float seconds) { consumeSeconds = seconds; }
    public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags); }
    @Override public void addItemFlags(ItemFlag... add) { for (ItemFlag f : add) flags.add(f); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** The set parts, by name; empty for a blank meta. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) out.put("display-name", displayName);
        if (lore != null) out.put("lore", new ArrayList<>(lore));
        if (customModelData != null) out.put("custom-model-data", customModelData);
        if (unbreakable) out.put("unbreakable", true);
        if (damage != 0) out.put("damage", damage);
        if (maxStackSize != null) out.put("max-stack-size", maxStackSize);
        if (consumeSeconds != null) out.put("consume-seconds", consumeSeconds.doubleValue());
        if (!flags.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (ItemFlag f : flags) names.add(f.name());
            out.put("flags", names);
        }
        if (!data.isEmpty()) out.put("persistent", data.serialize());
        return out;
    }

    /** Sets the parts that {@link #serialize} wrote. */
    protected void load(Map<?, ?> map) {
        if (map.get("display-name") != null) displayName = String.valueOf(map.get("display-name"));
        if (map.get("lore") instanceof List<?> l) {
            lore = new ArrayList<>();
            for (Object o : l) lore.add(String.valueOf(o));
        }
        if (map.get("custom-model-data") instanceof Number n) customModelData = n.intValue();
        unbreakable = Boolean.TRUE.equals(map.get("unbreakable"));
        if (map.get("damage") instanceof Number n) damage = n.intValue();
        if (map.get("max-stack-size") instanceof Number n) maxStackSize = n.intValue();
        if (map.get("consume-seconds") instanceof Number n) consumeSeconds = n.floatValue();
        if (map.get("flags") instanceof List<?> l) for (Object o : l) flags.add(ItemFlag.valueOf(String.valueOf(o)));
        if (map.get("persistent") instanceof Map<?, ?> p) data.load(p);
    }

    @Override public MetaItem clone() {
        try {
            MetaItem m = (MetaItem) super.clone();
            m.lore = lore == null ? null : new ArrayList<>(lore);
            m.flags = EnumSet.copyOf(flags);
            m.data = data.copy();
            return m;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /** Whether nothing is set. */
    public boolean isEmpty() { return serialize().isEmpty(); }

    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((MetaItem) o).serialize().equals(serialize());
    }
    @Override public int hashCode() { return serialize().hashCode(); }
    @Override public String toString() { return getClass().getSimpleName() + serialize(); }
}
