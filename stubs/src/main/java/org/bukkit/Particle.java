/* Stand-in for the Bukkit API: particles (the names the plug-in asks for, as in 1.20.5 and later). */
package org.bukkit;

public enum Particle {
    CRIT, SMOKE, LARGE_SMOKE, CAMPFIRE_COSY_SMOKE, FLAME, SMALL_FLAME, BLOCK, POOF, EXPLOSION, EXPLOSION_EMITTER, PORTAL
}
