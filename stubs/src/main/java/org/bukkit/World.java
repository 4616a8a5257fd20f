/* Stand-in for the Bukkit API: a world, which the stand-in server implements. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    /**
     * This stub has only three environments, while Bukkit's World.Environment also has CUSTOM.
     */
    enum Environment { NORMAL, NETHER, THE_END }

    String getName();
    NamespacedKey getKey();
    int getMinHeight();
    Location getSpawnLocation();
    List<Player> getPlayers();
    Block getBlockAt(int x, int y, int z);
    Chunk getChunkAt(int x, int z);
    boolean isChunkLoaded(int x, int z);
    boolean loadChunk(int x, int z, boolean generate);
    boolean isChunkForceLoaded(int x, int z);
    void setChunkForceLoaded(int x, int z, boolean forced);
    boolean getPVP();
    void setPVP(boolean pvp);
    void setSpawnFlags(boolean monsters, boolean animals);
    void setTime(long time);
    void setStorm(boolean storm);
    boolean setGameRuleValue(String rule, String value);
    <T extends Entity> T spawn(Location at, Class<T> type);
    Item dropItem(Location at, ItemStack item);
    Item dropItemNaturally(Location at, ItemStack item);
    Collection<Entity> getNearbyEntities(Location at, double x, double y, double z);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double distance, FluidCollisionMode fluids, boolean ignorePassable);
    RayTraceResult rayTrace(Location start, Vector direction, double distance, FluidCollisionMode fluids, boolean ignorePassable,
            double raySize, Predicate<? super Entity> filter);
    boolean createExplosion(Location at, float power, boolean setFire, boolean breakBlocks, Entity source);
    boolean createExplosion(double x, double y, double z, float power, boolean setFire, boolean breakBlocks);
    void playSound(Location at, String sound, SoundCategory category, float volume, float pitch);
    void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch);
    void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra);
    <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra, T data);
    <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra, T data, boolean force);
    void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz, double extra);
}
