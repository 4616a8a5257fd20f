/* Stand-in for the Bukkit API: the state of a block (its material and sounds here). */
package org.bukkit.block.data;

import org.bukkit.SoundGroup;

public interface BlockData {
    SoundGroup getSoundGroup();
}
