/* Stand-in for the Bukkit API: a block fades, melts or dries by itself. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockFadeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancelled;
    private final BlockData newState;

    public BlockFadeEvent(Block block, BlockData newState) {
        super(block);
        this.newState = newState;
    }

    /**
     * Gives BlockData here; Bukkit's BlockFadeEvent takes and returns a BlockState.
     */
    public BlockData getNewState() { return newState; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
