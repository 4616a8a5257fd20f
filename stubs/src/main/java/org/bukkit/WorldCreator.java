/* Stand-in for the Bukkit API: the settings a new world is made with. */
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private WorldType type = WorldType.NORMAL;
    private boolean generateStructures = true;
    private ChunkGenerator generator;

    /**
     * This stub keeps a null name, while Bukkit's constructor throws IllegalArgumentException for
     * it.
     */
    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }
    public World.Environment environment() { return environment; }
    public WorldCreator environment(World.Environment e) { environment = e; return this; }
    public WorldType type() { return type; }
    public WorldCreator type(WorldType t) { type = t; return this; }
    public boolean generateStructures() { return generateStructures; }
    public WorldCreator generateStructures(boolean g) { generateStructures = g; return this; }
    public ChunkGenerator generator() { return generator; }
    public WorldCreator generator(ChunkGenerator g) { generator = g; return this; }
    public World createWorld() { return Bukkit.createWorld(this); }
}
