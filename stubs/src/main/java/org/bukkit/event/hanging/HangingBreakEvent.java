/* Stand-in for the Bukkit API: a painting or item frame is about to break. */
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Extends Event directly in this stub, unlike Bukkit, where it extends HangingEvent, so here it is
 * no HangingEvent.
 */
public class HangingBreakEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancelled;
    private final Hanging hanging;
    private final RemoveCause cause;

    public HangingBreakEvent(Hanging hanging, RemoveCause cause) {
        this.hanging = hanging;
        this.cause = cause;
    }

    public Hanging getEntity() { return hanging; }

    public RemoveCause getCause() { return cause; }

    /** Why it breaks. */
    public enum RemoveCause {
        ENTITY, EXPLOSION, OBSTRUCTION, PHYSICS, DEFAULT
    }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
