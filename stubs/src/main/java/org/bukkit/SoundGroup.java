/* Stand-in for the Bukkit API: the sounds of a kind of block. */
package org.bukkit;

public interface SoundGroup {
    Sound getHitSound();
}
