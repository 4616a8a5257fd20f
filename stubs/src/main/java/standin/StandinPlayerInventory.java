/* Stand-in server: a player's inventory, 41 slots as in Bukkit (0-8 hotbar, 9-35 main, 36-39 armour, 40 off hand). */
package standin;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandinPlayerInventory extends StandinInventory implements PlayerInventory {

    static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;

    private int held;

    public StandinPlayerInventory(StandinPlayer owner) {
        super(41, "Inventory", owner, InventoryType.PLAYER);
    }

    /** Only the hotbar and the main slots take what is added. */
    @Override
    protected int storage() {
        return 36;
    }

    @Override
    public int getHeldItemSlot() {
        return held;
    }

    /** Changes the slot without an event, as in Bukkit. */
    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    /** The held stack; an air stack when the hand is empty. */
    @Override
    public ItemStack getItemInMainHand() {
        return orAir(items[held]);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(held, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(items[OFF_HAND]);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    /** The hotbar and main slots, 0-35. */
    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(items, 36);
    }

    @Override
    public ItemStack getHelmet() {
        return items[HELMET];
    }

    @Override
    public ItemStack getChestplate() {
        return items[CHESTPLATE];
    }

    public ItemStack getLeggings() {
        return items[LEGGINGS];
    }

    public ItemStack getBoots() {
        return items[BOOTS];
    }

    @Override
    public void setHelmet(ItemStack item) {
        setItem(HELMET, item);
    }

    @Override
    public void setChestplate(ItemStack item) {
        setItem(CHESTPLATE, item);
    }

    @Override
    public void setLeggings(ItemStack item) {
        setItem(LEGGINGS, item);
    }

    @Override
    public void setBoots(ItemStack item) {
        setItem(BOOTS, item);
    }
}
