/*
 * Loads the world used for team matches, creating it with an empty generator if it is not loaded
 * yet. The same settings are then applied on every call, so an existing world gets them too. Empty
 * places no blocks and fixes the spawn at (0.5, 65, 0.5). rule() sets each game rule under its
 * legacy name first and uses the second name when that is rejected or throws.
 */
package fyi.coolapps.locknload;

import java.util.Random;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.generator.ChunkGenerator;

/**
 * The world of the team matches: an empty flat world with PVP on, no spawning,
 * fixed time and weather, kept inventories and immediate respawn.
 */
final class ArenaWorld {

    private ArenaWorld() {
    }

    /** Generates every chunk empty. */
    static final class Empty extends ChunkGenerator {
        @Override
        public ChunkData generateChunkData(World world, Random random, int cx, int cz, BiomeGrid biome) {
            // createChunkData returns blank data, so every chunk is air.
            return createChunkData(world);
        }

        @Override
        public Location getFixedSpawnLocation(World world, Random random) {
            return new Location(world, 0.5, 65, 0.5);
        }
    }

    /** Loads the arena world, creating it on first use; null if creation fails. */
    static World open(String name, Logger log) {
        World w = Bukkit.getWorld(name);
        // Bukkit.getWorld returns null when no loaded world has that name, and only then is one
        // created.
        if (w == null) {
            try {
                w = new WorldCreator(name)
                        .environment(World.Environment.NORMAL)
                        .type(WorldType.FLAT)
                        .generateStructures(false)
                        .generator(new Empty())
                        .createWorld();
            } catch (RuntimeException e) {
                log.warning("The world of the team matches (" + name + ") could not be made: " + e);
                return null;
            }
        }
        // createWorld can return null without throwing, so that case is reported separately.
        if (w == null) {
            log.warning("The world of the team matches (" + name + ") could not be made.");
            return null;
        }
        w.setPVP(true);
        // Both flags false stops monsters and animals from spawning.
        w.setSpawnFlags(false, false);
        // Time 6000 is noon, and the daylight-cycle rule below keeps it there.
        w.setTime(6000L);
        w.setStorm(false);
        rule(w, "doDaylightCycle", "advance_time", "false");
        rule(w, "doWeatherCycle", "advance_weather", "false");
        rule(w, "doMobSpawning", "spawn_mobs", "false");
        rule(w, "keepInventory", "keep_inventory", "true");
        rule(w, "doImmediateRespawn", "immediate_respawn", "true");
        rule(w, "announceAdvancements", "show_advancement_messages", "false");
        return w;
    }

    // Sets a game rule under its old name, falling back to the renamed one.
    private static void rule(World w, String legacy, String key, String value) {
        try {
            // setGameRuleValue returns false when it rejects the rule name or value, which sends
            // the call to the second name.
            if (!w.setGameRuleValue(legacy, value)) {
                w.setGameRuleValue(key, value);
            }
        } catch (RuntimeException e) {
            // If both names fail, the rule is left unset and the world is still returned.
            try {
                w.setGameRuleValue(key, value);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
