/* Stand-in server side of the Bukkit API: the meta of a crossbow, with its loaded projectiles. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CrossbowMeta;

public class MetaCrossbow extends MetaItem implements CrossbowMeta {
    private List<ItemStack> charged = new ArrayList<>();

    @Override public boolean hasChargedProjectiles() { return !charged.isEmpty(); }
    /**
     * Any item is loaded here, where Bukkit's CrossbowMeta throws IllegalArgumentException for an
     * item that is not an arrow or a firework rocket.
     */
    @Override public void addChargedProjectile(ItemStack item) { charged.add(item.clone()); }
    /** The crossbow shot: nothing is loaded any more. */
    void spend() { charged.clear(); }

    @Override public Map<String, Object> serialize() {
        Map<String, Object> out = super.serialize();
        if (!charged.isEmpty()) {
            List<Object> items = new ArrayList<>();
            for (ItemStack i : charged) items.add(i.serialize());
            out.put("charged", items);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    @Override protected void load(Map<?, ?> map) {
        super.load(map);
        if (map.get("charged") instanceof List<?> l)
            for (Object o : l) if (o instanceof Map<?, ?> m) charged.add(ItemStack.deserialize((Map<String, Object>) m));
    }

    @Override public MetaCrossbow clone() {
        MetaCrossbow m = (MetaCrossbow) super.clone();
        m.charged = new ArrayList<>();
        for (ItemStack i : charged) m.charged.add(i.clone());
        return m;
    }
}
