/* Stand-in for the Bukkit API: a world generator (the old per-chunk form the plug-in overrides). */
package org.bukkit.generator;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public abstract class ChunkGenerator {
    /** Biomes of a chunk; nothing is kept in the stand-in. */
    public interface BiomeGrid {
    }

    /** The blocks of a new chunk, relative to it (x, z 0-15). */
    public interface ChunkData {
        Material getType(int x, int y, int z);
        void setBlock(int x, int y, int z, Material type);
    }

    /** Data for a chunk; all air. */
    protected final ChunkData createChunkData(World world) {
        java.util.Map<Long, Material> blocks = new java.util.HashMap<>();
        return new ChunkData() {
            public Material getType(int x, int y, int z) { return blocks.getOrDefault(at(x, y, z), Material.AIR); }
            public void setBlock(int x, int y, int z, Material type) { blocks.put(at(x, y, z), type); }
            private long at(int x, int y, int z) { return ((long) y << 8) | (x & 15) << 4 | (z & 15); }
        };
    }

    public ChunkData generateChunkData(World world, Random random, int x, int z, BiomeGrid biome) { return null; }

    public Location getFixedSpawnLocation(World world, Random random) { return null; }
}
