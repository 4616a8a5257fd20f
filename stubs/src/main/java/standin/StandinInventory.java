/* Stand-in server: a plain inventory (a menu or chest made by Server.createInventory, a crafting grid). */
package standin;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Slots hold stacks or null. As in the game, what the getters give is the stack kept in the slot
 * (changing it changes the slot), while the setters keep a copy of what they are given.
 */
public class StandinInventory implements Inventory {

    protected final ItemStack[] items;
    private final String title;
    private final InventoryHolder holder;
    private final InventoryType type;

    public StandinInventory(int size, String title, InventoryHolder holder, InventoryType type) {
        this.items = new ItemStack[size];
        this.title = title;
        this.holder = holder;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public InventoryType getType() {
        return type;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Too many items: " + contents.length);
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    /** How many slots, from the first, addItem fills. */
    protected int storage() {
        return items.length;
    }

    /**
     * Puts each stack into stacks of its kind first, up to their max stack size, then into the
     * first empty slots; what does not fit comes back under the stack's index.
     */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            if (item == null || item.getType().isAir()) continue;
            int amount = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int s = 0; s < storage() && amount > 0; s++) {
                ItemStack there = items[s];
                if (there == null || !there.isSimilar(item) || there.getAmount() >= max) continue;
                int moved = Math.min(amount, max - there.getAmount());
                there.setAmount(there.getAmount() + moved);
                amount -= moved;
            }
            for (int s = 0; s < storage() && amount > 0; s++) {
                if (items[s] != null) continue;
                ItemStack put = item.clone();
                put.setAmount(Math.min(amount, max));
                items[s] = put;
                amount -= put.getAmount();
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** Takes the stacks' amounts out of similar stacks; what was not there comes back under the stack's index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... remove) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < remove.length; i++) {
            ItemStack item = remove[i];
            if (item == null) continue;
            int amount = item.getAmount();
            for (int s = 0; s < items.length && amount > 0; s++) {
                if (items[s] == null || !items[s].isSimilar(item)) continue;
                int taken = Math.min(amount, items[s].getAmount());
                items[s].setAmount(items[s].getAmount() - taken);
                if (items[s].getAmount() <= 0) items[s] = null;
                amount -= taken;
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** The first slot with a stack similar to this one, -1 when none. */
    public int first(ItemStack item) {
        for (int s = 0; s < items.length; s++) if (items[s] != null && items[s].isSimilar(item)) return s;
        return -1;
    }

    public boolean contains(ItemStack item) {
        return first(item) >= 0;
    }

    @Override
    public void clear() {
        for (int i = 0; i < items.length; i++) items[i] = null;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    /** Keeps a copy; null or air empties the slot. */
    @Override
    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
