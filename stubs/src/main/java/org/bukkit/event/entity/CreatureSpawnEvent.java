/* Stand-in for the Bukkit API: a mob is about to spawn. */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Extends EntityEvent directly, where Bukkit's extends EntitySpawnEvent, so there is no
 * getLocation().
 */
public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancelled;
    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
        this.reason = spawnReason;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    public SpawnReason getSpawnReason() { return reason; }

    /** Why the mob spawns. */
    public enum SpawnReason {
        NATURAL, SPAWNER, SPAWNER_EGG, COMMAND, CUSTOM, BREEDING, DEFAULT
    }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
