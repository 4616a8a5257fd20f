/* Stand-in for the Bukkit API: something that can shoot projectiles. */
package org.bukkit.projectiles;

public interface ProjectileSource {
}
