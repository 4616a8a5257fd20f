/* Stand-in server: the item factory; createItemStack reads `minecraft:id[components]` command text. */
package standin;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;

/**
 * The item's id gives the material. Of the components only two are read, as the host needs them:
 * minecraft:max_stack_size, and the consume time of minecraft:consumable (how long the use key is
 * held before the item is used up); the others are left out.
 */
public class StandinItemFactory implements ItemFactory {

    private static final Pattern STACK = Pattern.compile("(?:minecraft:)?max_stack_size=(\\d+)");
    private static final Pattern CONSUME = Pattern.compile("(?:minecraft:)?consumable=\\{[^}]*consume_seconds:([0-9.]+)f?");

    /** An item of the id's material; an unknown id or an id that is no item is refused, as by the game. */
    @Override
    public ItemStack createItemStack(String input) {
        int open = input.indexOf('[');
        String id = (open < 0 ? input : input.substring(0, open)).trim().toLowerCase(Locale.ROOT);
        if (open >= 0 && !input.trim().endsWith("]")) throw new IllegalArgumentException("Could not parse ItemStack: " + input);
        if (id.indexOf(':') >= 0 && !id.startsWith("minecraft:")) throw new IllegalArgumentException("Unknown item '" + id + "'");
        Material type = Material.matchMaterial(id);
        if (type == null || !type.isItem() || type.isAir()) throw new IllegalArgumentException("Unknown item '" + id + "'");
        ItemStack item = new ItemStack(type);
        if (open < 0) return item;
        String components = input.substring(open);
        Matcher stack = STACK.matcher(components);
        Matcher consume = CONSUME.matcher(components);
        boolean sized = stack.find(), timed = consume.find();
        if (!sized && !timed) return item;
        MetaItem meta = (MetaItem) item.getItemMeta();
        if (sized) meta.setMaxStackSize(Integer.parseInt(stack.group(1)));
        if (timed) meta.setConsumeSeconds(Float.parseFloat(consume.group(1)));
        item.setItemMeta(meta);
        return item;
    }
}
