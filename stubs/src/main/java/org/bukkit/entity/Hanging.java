/* Stand-in for the Bukkit API: a hanging entity (painting, item frame). */
package org.bukkit.entity;

public interface Hanging extends Entity {
}
