/* Stand-in for the Bukkit API: a click in an open inventory (rawSlot counts through the top, then the bottom inventory). */
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList handlers = new HandlerList();
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarKey;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click,
            InventoryAction action) {
        this(view, type, slot, click, action, -1);
    }

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click,
            InventoryAction action, int key) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        this.click = click;
        this.action = action;
        this.hotbarKey = key;
    }

    public InventoryType.SlotType getSlotType() { return slotType; }

    public int getRawSlot() { return rawSlot; }

    public ClickType getClick() { return click; }

    public InventoryAction getAction() { return action; }

    /** The hotbar slot 0-8 of a number key click, else -1. */
    public int getHotbarButton() { return hotbarKey; }

    /** The item in the clicked slot; null outside the window. */
    public ItemStack getCurrentItem() {
        return slotType == InventoryType.SlotType.OUTSIDE ? null : view.getItem(rawSlot);
    }

    /** The item on the cursor. */
    public ItemStack getCursor() { return getWhoClicked().getItemOnCursor(); }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
