/* Stand-in server side of the Bukkit API: the meta of leather armour, with its dye colour. */
package standin;

import java.util.Map;

import org.bukkit.Color;
import org.bukkit.inventory.meta.LeatherArmorMeta;

/**
 * Keeps an optional dye colour, which serialize writes as one RGB integer under color and load
 * reads back.
 */
public class MetaLeather extends MetaItem implements LeatherArmorMeta {
    private Color color;

    @Override public Color getColor() { return color == null ? Color.fromRGB(0xA06540) : color; }
    @Override public void setColor(Color color) { this.color = color; }

    @Override public Map<String, Object> serialize() {
        Map<String, Object> out = super.serialize();
        if (color != null) out.put("color", color.asRGB());
        return out;
    }

    @Override protected void load(Map<?, ?> map) {
        super.load(map);
        if (map.get("color") instanceof Number n) color = Color.fromRGB(n.intValue());
    }

    @Override public MetaLeather clone() { return (MetaLeather) super.clone(); }
}
