/* Stand-in for the Bukkit API: a player empties a bucket. */
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PlayerBucketEmptyEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancelled;
    private final Block block;
    private final Block blockClicked;
    private final BlockFace blockFace;
    private final Material bucket;
    private final ItemStack itemInHand;

    public PlayerBucketEmptyEvent(Player who, Block block, Block blockClicked, BlockFace blockFace,
            Material bucket, ItemStack itemInHand) {
        super(who);
        this.block = block;
        this.blockClicked = blockClicked;
        this.blockFace = blockFace;
        this.bucket = bucket;
        this.itemInHand = itemInHand;
    }

    /** The block the liquid goes into. */
    public Block getBlock() { return block; }

    public Block getBlockClicked() { return blockClicked; }

    public BlockFace getBlockFace() { return blockFace; }

    public Material getBucket() { return bucket; }

    /**
     * This stub has no setItemStack, unlike Bukkit, so the item stays the one passed to the
     * constructor.
     */
    public ItemStack getItemStack() { return itemInHand; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
