/* Stand-in for the Bukkit API: the base of the events about one player. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    protected final Player player;

    public PlayerEvent(Player who) { this.player = who; }

    public Player getPlayer() { return player; }
}
