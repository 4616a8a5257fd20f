/* Stand-in for the Bukkit API: the listeners of one kind of event (kept by the stand-in server). */
package org.bukkit.event;

/**
 * Each event class that has its own listeners declares a static getHandlerList(); a subclass
 * without one (EntityDamageByEntityEvent, PlayerDeathEvent) goes to the listeners of its parent.
 */
public class HandlerList {
}
