/* Stand-in server: the inventory screen a player has open: the top inventory over his own (raw slots as in Bukkit). */
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Raw slots count through the top inventory first. With no inventory open the view is his own
 * screen (type CRAFTING): 0 result, 1-4 crafting grid, 5-8 armour from the helmet down, 9-35
 * main, 36-44 hotbar, 45 off hand. Under any other top inventory: its slots, then main 9-35 and
 * the hotbar 0-8 of his inventory.
 */
public class StandinView implements InventoryView {

    /** The raw slot of a click outside the window. */
    static final int OUTSIDE = -999;

    private final StandinPlayer player;
    private final StandinInventory top;
    private final boolean own;

    StandinView(StandinPlayer player, StandinInventory top, boolean own) {
        this.player = player;
        this.top = top;
        this.own = own;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    /** CRAFTING for his own screen, else the top inventory's type. */
    @Override
    public InventoryType getType() {
        return own ? InventoryType.CRAFTING : top.getType();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return own ? "Crafting" : top.getTitle();
    }

    boolean own() {
        return own;
    }

    /** How many raw slots there are. */
    int size() {
        return own ? 46 : top.getSize() + 36;
    }

    /** The inventory a raw slot lies in; null outside. */
    StandinInventory inventoryAt(int raw) {
        if (raw < 0 || raw >= size()) return null;
        return raw < top.getSize() ? top : (StandinInventory) player.getInventory();
    }

    /** The raw slot's index in its inventory. */
    int indexAt(int raw) {
        if (raw < top.getSize()) return raw;
        if (own) {
            if (raw <= 8) return StandinPlayerInventory.HELMET - (raw - 5);
            if (raw <= 35) return raw;
            if (raw <= 44) return raw - 36;
            return StandinPlayerInventory.OFF_HAND;
        }
        int bottom = raw - top.getSize();
        return bottom < 27 ? bottom + 9 : bottom - 27;
    }

    InventoryType.SlotType slotType(int raw) {
        if (raw < 0 || raw >= size()) return InventoryType.SlotType.OUTSIDE;
        if (own) {
            if (raw == 0) return InventoryType.SlotType.RESULT;
            if (raw <= 4) return InventoryType.SlotType.CRAFTING;
            if (raw <= 8) return InventoryType.SlotType.ARMOR;
            if (raw >= 36 && raw <= 44) return InventoryType.SlotType.QUICKBAR;
            return InventoryType.SlotType.CONTAINER;
        }
        if (raw >= top.getSize() + 27) return InventoryType.SlotType.QUICKBAR;
        return InventoryType.SlotType.CONTAINER;
    }

    @Override
    public ItemStack getItem(int raw) {
        StandinInventory in = inventoryAt(raw);
        return in == null ? null : in.getItem(indexAt(raw));
    }

    public void setItem(int raw, ItemStack item) {
        StandinInventory in = inventoryAt(raw);
        if (in != null) in.setItem(indexAt(raw), item);
    }
}
