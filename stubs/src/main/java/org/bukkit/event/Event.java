/* Stand-in for the Bukkit API: the base of every event fired to listeners. */
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();

    /** What happens to an action a listener can allow or deny. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
