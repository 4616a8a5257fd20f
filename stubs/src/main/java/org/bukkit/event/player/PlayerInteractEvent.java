/* Stand-in for the Bukkit API: a player clicks with a hand, on a block or in the air. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final BlockFace clickedFace;
    private final EquipmentSlot hand;
    private Event.Result useBlock;
    private Event.Result useItem;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace) {
        this(who, action, item, clickedBlock, clickedFace, EquipmentSlot.HAND);
    }

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace,
            EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.clickedFace = clickedFace;
        this.hand = hand;
        this.useBlock = clickedBlock == null ? Event.Result.DENY : Event.Result.ALLOW;
        this.useItem = item == null ? Event.Result.DENY : Event.Result.DEFAULT;
    }

    public Action getAction() { return action; }

    public ItemStack getItem() { return item; }

    public Block getClickedBlock() { return clickedBlock; }

    public BlockFace getBlockFace() { return clickedFace; }

    public EquipmentSlot getHand() { return hand; }

    /** Whether the clicked block reacts (a door opens ...). */
    public Event.Result useInteractedBlock() { return useBlock; }

    public void setUseInteractedBlock(Event.Result useInteractedBlock) { this.useBlock = useInteractedBlock; }

    /** Whether the item in hand is used (a crossbow loads, food is eaten ...). */
    public Event.Result useItemInHand() { return useItem; }

    public void setUseItemInHand(Event.Result useItemInHand) { this.useItem = useItemInHand; }

    /** Cancelled while the block use is denied; with no block clicked it starts out so. */
    @Override
    public boolean isCancelled() { return useBlock == Event.Result.DENY; }

    @Override
    public void setCancelled(boolean cancel) {
        useBlock = cancel ? Event.Result.DENY : useBlock == Event.Result.DENY ? Event.Result.DEFAULT : useBlock;
        useItem = cancel ? Event.Result.DENY : useItem == Event.Result.DENY ? Event.Result.DEFAULT : useItem;
    }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
