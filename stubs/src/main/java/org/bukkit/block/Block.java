/* Stand-in for the Bukkit API: a block at a place, which the stand-in server implements. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Material getType();
    void setType(Material type, boolean applyPhysics);
    BlockData getBlockData();
    Block getRelative(int dx, int dy, int dz);
    Block getRelative(BlockFace face);
    boolean breakNaturally();
}
