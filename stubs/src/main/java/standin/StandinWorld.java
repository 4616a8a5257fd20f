/* Stand-in server: a world, its blocks (a map from place to material), entities, rules, ray traces and explosions. */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class StandinWorld implements World {

    /** How far a ray goes between two looks at the block it is in. */
    static final double STEP = 0.05;
    /** The most blocks one fill may change, as in the game. */
    static final int FILL_LIMIT = 32768;

    private final String name;
    private final NamespacedKey key;
    /** Blocks by packed place; a place not in the map is air. */
    private final Map<Long, Material> blocks = new HashMap<>();
    /** Entities in the world, players too, in the order they came. */
    final List<Entity> entities = new ArrayList<>();
    private final Set<Long> forced = new HashSet<>();
    /** Game rules under their legacy names, as strings. */
    private final Map<String, String> rules = new LinkedHashMap<>();
    private Location spawn;
    private boolean pvp = true;
    private boolean monsters = true, animals = true;
    private long time;
    private boolean storm;

    /**
     * A world under the server folder (its folder and an empty level.dat are made). Without a
     * generator it has a floor: grass at y 64 over x, z -32..32 with stone under it; with one,
     * the generator's blocks for the chunks over that square.
     */
    public StandinWorld(String name, boolean main, ChunkGenerator generator) {
        this.name = name;
        this.key = main ? NamespacedKey.minecraft("overworld") : NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
        for (String rule : new String[] {"doDaylightCycle", "doWeatherCycle", "doMobSpawning", "announceAdvancements",
            "naturalRegeneration", "doFireTick", "mobGriefing", "fallDamage", "showDeathMessages", "doTileDrops"}) {
            rules.put(rule, "true");
        }
        rules.put("keepInventory", "false");
        rules.put("doImmediateRespawn", "false");
        spawn = new Location(this, 0.5, 65, 0.5);
        if (generator == null) {
            for (int x = -32; x <= 32; x++) {
                for (int z = -32; z <= 32; z++) {
                    setType(x, 63, z, Material.STONE);
                    setType(x, 64, z, Material.GRASS_BLOCK);
                }
            }
        } else {
            Random random = new Random(name.hashCode());
            for (int cx = -2; cx < 2; cx++) {
                for (int cz = -2; cz < 2; cz++) {
                    ChunkGenerator.ChunkData data = generator.generateChunkData(this, random, cx, cz, null);
                    if (data == null) continue;
                    for (int y = getMinHeight(); y < getMaxHeight(); y++) {
                        for (int x = 0; x < 16; x++) {
                            for (int z = 0; z < 16; z++) setType(cx * 16 + x, y, cz * 16 + z, data.getType(x, y, z));
                        }
                    }
                }
            }
            Location fixed = generator.getFixedSpawnLocation(this, random);
            if (fixed != null) spawn = new Location(this, fixed.getX(), fixed.getY(), fixed.getZ(), fixed.getYaw(), fixed.getPitch());
        }
        File folder = new File(Bukkit.getWorldContainer(), name);
        folder.mkdirs();
        try {
            new File(folder, "level.dat").createNewFile();
            // A world saved before comes back with its blocks, as a saved world does.
            File saved = new File(folder, "blocks.txt");
            if (saved.isFile()) {
                blocks.clear();
                for (String line : java.nio.file.Files.readAllLines(saved.toPath())) {
                    String[] w = line.split(" ");
                    setType(Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2]), Material.valueOf(w[3]));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saves the blocks in the world's folder (blocks.txt, "x y z TYPE" a line); the server saves each world when it stops. */
    void save() throws IOException {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<Long, Material> e : blocks.entrySet()) {
            long k = e.getKey();
            lines.add((k >> 38) + " " + ((k << 52) >> 52) + " " + ((k << 26) >> 38) + " " + e.getValue().name());
        }
        java.nio.file.Files.write(new File(new File(Bukkit.getWorldContainer(), name), "blocks.txt").toPath(), lines);
    }

    // ------------------------------------------------------------------ about

    @Override
    public String getName() {
        return name;
    }

    /** minecraft:overworld for the main world, minecraft:<name> for the others. */
    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    @Override
    public Location getSpawnLocation() {
        return spawn.clone();
    }

    @Override
    public boolean getPVP() {
        return pvp;
    }

    @Override
    public void setPVP(boolean pvp) {
        this.pvp = pvp;
    }

    @Override
    public void setSpawnFlags(boolean monsters, boolean animals) {
        this.monsters = monsters;
        this.animals = animals;
    }

    public boolean getAllowMonsters() {
        return monsters;
    }

    public boolean getAllowAnimals() {
        return animals;
    }

    @Override
    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    @Override
    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public boolean hasStorm() {
        return storm;
    }

    /** Sets a rule known under its legacy name (keepInventory ...) to true or false; false for others. */
    @Override
    public boolean setGameRuleValue(String rule, String value) {
        if (rule == null || !rules.containsKey(rule) || !value.equals("true") && !value.equals("false")) return false;
        rules.put(rule, value);
        return true;
    }

    /** The rule's value as a string, null for a rule the world does not know. */
    public String getGameRuleValue(String rule) {
        return rules.get(rule);
    }

    // ------------------------------------------------------------------ blocks and chunks

    private static long pack(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    /** The material at a place; air where nothing was put and outside the heights. */
    public Material type(int x, int y, int z) {
        return blocks.getOrDefault(pack(x, y, z), Material.AIR);
    }

    /** Puts a material at a place (air removes it); false outside the heights or when nothing changed. */
    public boolean setType(int x, int y, int z, Material type) {
        if (y < getMinHeight() || y >= getMaxHeight()) return false;
        Material now = type == null || type.isAir() ? null : type;
        Material before = now == null ? blocks.remove(pack(x, y, z)) : blocks.put(pack(x, y, z), now);
        return before != now;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandinBlock(this, x, y, z);
    }

    /** The highest block that is not air in a column (the bottom one when the column is empty). */
    public Block getHighestBlockAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!type(x, y, z).isAir()) return getBlockAt(x, y, z);
        }
        return getBlockAt(x, getMinHeight(), z);
    }

    /** Every chunk is there at once. */
    @Override
    public Chunk getChunkAt(int x, int z) {
        return generate -> true;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return true;
    }

    @Override
    public boolean loadChunk(int x, int z, boolean generate) {
        return true;
    }

    @Override
    public boolean isChunkForceLoaded(int x, int z) {
        return forced.contains(pack(x, 0, z));
    }

    @Override
    public void setChunkForceLoaded(int x, int z, boolean force) {
        if (force) forced.add(pack(x, 0, z));
        else forced.remove(pack(x, 0, z));
    }

    // ------------------------------------------------------------------ entities

    /** Puts an entity into the world's list (a joining player, a spawned thing). */
    public void add(Entity e) {
        if (!entities.contains(e)) entities.add(e);
    }

    /** Takes an entity out of the world's list. */
    public void remove(Entity e) {
        entities.remove(e);
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    /** Text displays and armour stands (the spawned stand fires CreatureSpawnEvent, reason CUSTOM). */
    @Override
    public <T extends Entity> T spawn(Location at, Class<T> type) {
        StandinEntity made;
        if (type == TextDisplay.class || type == Display.class) {
            made = new StandinTextDisplay(in(at));
        } else if (type == ArmorStand.class) {
            made = new StandinArmorStand(in(at));
        } else {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        }
        if (made instanceof LivingEntity living && !fire(living, CreatureSpawnEvent.SpawnReason.CUSTOM)) return null;
        add(made);
        return type.cast(made);
    }

    /**
     * A mob of that type (a living kind; an armour stand for ARMOR_STAND) after CreatureSpawnEvent
     * with the reason; null when a listener cancels it.
     */
    public LivingEntity spawnMob(Location at, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        StandinLiving made = type == EntityType.ARMOR_STAND ? new StandinArmorStand(in(at)) : new StandinMob(type, in(at));
        if (!fire(made, reason)) return null;
        add(made);
        return made;
    }

    private boolean fire(LivingEntity spawned, CreatureSpawnEvent.SpawnReason reason) {
        CreatureSpawnEvent e = new CreatureSpawnEvent(spawned, reason);
        Bukkit.getPluginManager().callEvent(e);
        return !e.isCancelled();
    }

    /** The place, in this world. */
    private Location in(Location at) {
        return new Location(this, at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
    }

    /** A dropped copy of the stack, picked up after 10 ticks. */
    @Override
    public Item dropItem(Location at, ItemStack item) {
        StandinItem dropped = new StandinItem(in(at), item);
        add(dropped);
        return dropped;
    }

    /** As dropItem (the game scatters it a little; here it lands where asked). */
    @Override
    public Item dropItemNaturally(Location at, ItemStack item) {
        return dropItem(at, item);
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        return getNearbyEntities(at, x, y, z, null);
    }

    /** Entities whose boxes reach into the box at ± x, y, z and that the filter takes. */
    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e.isDead()) continue;
            BoundingBox b = e.getBoundingBox();
            if (b.getMaxX() < at.getX() - x || b.getMinX() > at.getX() + x || b.getMaxY() < at.getY() - y
                || b.getMinY() > at.getY() + y || b.getMaxZ() < at.getZ() - z || b.getMinZ() > at.getZ() + z) continue;
            if (filter == null || filter.test(e)) out.add(e);
        }
        return out;
    }

    /** Once a tick: each entity's tick, then items are picked up by the players standing on them. */
    void tick() {
        for (Entity e : new ArrayList<>(entities)) {
            if (e instanceof StandinEntity s && !s.isDead()) s.tick();
        }
        for (Entity e : new ArrayList<>(entities)) {
            if (!(e instanceof StandinItem item) || item.isDead() || item.getPickupDelay() > 0) continue;
            for (Player p : getPlayers()) {
                if (p.isDead() || p.getGameMode() == GameMode.SPECTATOR || item.isDead()) continue;
                BoundingBox a = p.getBoundingBox(), b = item.getBoundingBox();
                if (a.getMaxX() + 1 < b.getMinX() || a.getMinX() - 1 > b.getMaxX() || a.getMaxY() + 0.5 < b.getMinY()
                    || a.getMinY() - 0.5 > b.getMaxY() || a.getMaxZ() + 1 < b.getMinZ() || a.getMinZ() - 1 > b.getMaxZ()) continue;
                pickUp(p, item);
            }
        }
    }

    /** EntityPickupItemEvent, then the stack goes into his inventory; what does not fit stays on the ground. */
    private void pickUp(Player p, StandinItem item) {
        Inventory inventory = p.getInventory();
        if (inventory == null) return;
        EntityPickupItemEvent e = new EntityPickupItemEvent(p, item, 0);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled() || item.isDead()) return;
        Map<Integer, ItemStack> left = inventory.addItem(item.getItemStack());
        if (left.isEmpty()) item.remove();
        else item.setItemStack(left.values().iterator().next());
        playSound(item.getLocation(), "minecraft:entity.item.pickup", SoundCategory.PLAYERS, 0.2f, 1f);
    }

    // ------------------------------------------------------------------ ray traces

    /** Whether a ray stops at a block of this material. */
    private static boolean stops(Material type, FluidCollisionMode fluids, boolean ignorePassable) {
        if (type.isAir()) return false;
        if (type == Material.WATER || type == Material.LAVA) return fluids != FluidCollisionMode.NEVER;
        return type.isSolid() || !ignorePassable;
    }

    /**
     * Steps along the ray by STEP; the first block it comes into that stops it (a solid one, a
     * passable one unless ignorePassable, a liquid per the fluid mode) is hit on the face where
     * the ray enters its cube.
     */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double distance, FluidCollisionMode fluids,
            boolean ignorePassable) {
        Vector from = start.toVector(), dir = direction.clone().normalize();
        int lx = 0, ly = 0, lz = 0;
        boolean first = true;
        for (int i = 0; ; i++) {
            double t = Math.min(i * STEP, distance);
            int x = (int) Math.floor(from.getX() + dir.getX() * t);
            int y = (int) Math.floor(from.getY() + dir.getY() * t);
            int z = (int) Math.floor(from.getZ() + dir.getZ() * t);
            if (first || x != lx || y != ly || z != lz) {
                first = false;
                lx = x;
                ly = y;
                lz = z;
                if (stops(type(x, y, z), fluids, ignorePassable)) {
                    Object[] hit = clip(from, dir, new BoundingBox(x, y, z, x + 1, y + 1, z + 1));
                    double at = hit == null ? t : Math.min((Double) hit[0], t);
                    BlockFace face = hit == null ? facing(dir) : (BlockFace) hit[1];
                    return new RayTraceResult(from.clone().add(dir.clone().multiply(at)), getBlockAt(x, y, z), face);
                }
            }
            if (t >= distance) return null;
        }
    }

    /**
     * The nearest entity whose box, grown by raySize on every side, the ray meets within the
     * distance and that the filter takes; dead ones are left out.
     */
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double distance, double raySize,
            Predicate<? super Entity> filter) {
        Vector from = start.toVector(), dir = direction.clone().normalize();
        Entity best = null;
        Object[] bestHit = null;
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isDead() || filter != null && !filter.test(e)) continue;
            BoundingBox b = e.getBoundingBox();
            Object[] hit = clip(from, dir, new BoundingBox(b.getMinX() - raySize, b.getMinY() - raySize, b.getMinZ() - raySize,
                b.getMaxX() + raySize, b.getMaxY() + raySize, b.getMaxZ() + raySize));
            if (hit == null || (Double) hit[0] > distance) continue;
            if (bestHit == null || (Double) hit[0] < (Double) bestHit[0]) {
                best = e;
                bestHit = hit;
            }
        }
        if (best == null) return null;
        return new RayTraceResult(from.clone().add(dir.clone().multiply((Double) bestHit[0])), best, (BlockFace) bestHit[1]);
    }

    /** Blocks first; an entity is hit when it is met before the block (or there is none). */
    @Override
    public RayTraceResult rayTrace(Location start, Vector direction, double distance, FluidCollisionMode fluids,
            boolean ignorePassable, double raySize, Predicate<? super Entity> filter) {
        RayTraceResult block = rayTraceBlocks(start, direction, distance, fluids, ignorePassable);
        double reach = block == null ? distance : block.getHitPosition().distance(start.toVector());
        RayTraceResult entity = rayTraceEntities(start, direction, reach, raySize, filter);
        return entity != null ? entity : block;
    }

    /**
     * Where a ray from {@code from} along the unit {@code dir} enters the box: {distance (0 when it
     * starts inside), face}; null when it misses the box or the box lies behind.
     */
    static Object[] clip(Vector from, Vector dir, BoundingBox box) {
        double[] s = {from.getX(), from.getY(), from.getZ()};
        double[] d = {dir.getX(), dir.getY(), dir.getZ()};
        double[] min = {box.getMinX(), box.getMinY(), box.getMinZ()};
        double[] max = {box.getMaxX(), box.getMaxY(), box.getMaxZ()};
        double near = Double.NEGATIVE_INFINITY, far = Double.POSITIVE_INFINITY;
        int axis = -1;
        for (int a = 0; a < 3; a++) {
            if (d[a] == 0) {
                if (s[a] < min[a] || s[a] > max[a]) return null;
                continue;
            }
            double t1 = (min[a] - s[a]) / d[a], t2 = (max[a] - s[a]) / d[a];
            if (t1 > t2) {
                double swap = t1;
                t1 = t2;
                t2 = swap;
            }
            if (t1 > near) {
                near = t1;
                axis = a;
            }
            far = Math.min(far, t2);
        }
        if (far < Math.max(near, 0)) return null;
        BlockFace face;
        if (axis == 0) face = d[0] > 0 ? BlockFace.WEST : BlockFace.EAST;
        else if (axis == 1) face = d[1] > 0 ? BlockFace.DOWN : BlockFace.UP;
        else if (axis == 2) face = d[2] > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
        else face = facing(new Vector(d[0], d[1], d[2]));
        return new Object[] {Math.max(near, 0), face};
    }

    /** The face a ray along dir meets first on a cube: the one against its largest part. */
    private static BlockFace facing(Vector dir) {
        double ax = Math.abs(dir.getX()), ay = Math.abs(dir.getY()), az = Math.abs(dir.getZ());
        if (ax >= ay && ax >= az) return dir.getX() > 0 ? BlockFace.WEST : BlockFace.EAST;
        if (ay >= az) return dir.getY() > 0 ? BlockFace.DOWN : BlockFace.UP;
        return dir.getZ() > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
    }

    // ------------------------------------------------------------------ explosions

    /**
     * Living entities within twice the power are hurt (ENTITY_EXPLOSION by the source when there
     * is one, BLOCK_EXPLOSION otherwise) by the game's rule: with x = 1 - distance / (2 power),
     * (x² + x) / 2 × 14 × power + 1. Then, when blocks break, EntityExplodeEvent (with a source)
     * or BlockExplodeEvent carries the breakable blocks within the power; those left in its list
     * become air unless it is cancelled. The blast is heard.
     */
    @Override
    public boolean createExplosion(Location at, float power, boolean setFire, boolean breakBlocks, Entity source) {
        playSound(at, "minecraft:entity.generic.explode", SoundCategory.BLOCKS, 4f, 1f);
        double reach = power * 2.0;
        if (reach > 0) {
            for (Entity e : getNearbyEntities(at, reach, reach, reach)) {
                if (!(e instanceof StandinLiving victim)) continue;
                double far = far(e.getLocation(), at) / reach;
                if (far > 1) continue;
                double x = 1 - far;
                double damage = (x * x + x) / 2 * 7 * reach + 1;
                victim.damage(damage, source, source != null ? DamageCause.ENTITY_EXPLOSION : DamageCause.BLOCK_EXPLOSION);
            }
        }
        if (!breakBlocks || power <= 0) return true;
        List<Block> broken = new ArrayList<>();
        int r = (int) Math.ceil(power);
        int cx = at.getBlockX(), cy = at.getBlockY(), cz = at.getBlockZ();
        for (int x = cx - r; x <= cx + r; x++) {
            for (int y = cy - r; y <= cy + r; y++) {
                for (int z = cz - r; z <= cz + r; z++) {
                    Material type = type(x, y, z);
                    if (type.isAir() || type == Material.WATER || type == Material.LAVA) continue;
                    float hardness = type.getHardness();
                    if (hardness < 0 || hardness >= 50) continue;
                    double dx = x + 0.5 - at.getX(), dy = y + 0.5 - at.getY(), dz = z + 0.5 - at.getZ();
                    if (dx * dx + dy * dy + dz * dz <= power * power) broken.add(getBlockAt(x, y, z));
                }
            }
        }
        float yield = 1f / power;
        boolean cancelled;
        if (source != null) {
            EntityExplodeEvent e = new EntityExplodeEvent(source, at.clone(), broken, yield);
            Bukkit.getPluginManager().callEvent(e);
            cancelled = e.isCancelled();
        } else {
            BlockExplodeEvent e = new BlockExplodeEvent(getBlockAt(cx, cy, cz), broken, yield);
            Bukkit.getPluginManager().callEvent(e);
            cancelled = e.isCancelled();
        }
        if (cancelled) return false;
        for (Block b : broken) b.setType(Material.AIR, false);
        return true;
    }

    @Override
    public boolean createExplosion(double x, double y, double z, float power, boolean setFire, boolean breakBlocks) {
        return createExplosion(new Location(this, x, y, z), power, setFire, breakBlocks, null);
    }

    // ------------------------------------------------------------------ sounds and particles

    /** Each player in the world within 16 blocks (16 × volume when louder) hears it, through his own playSound. */
    @Override
    public void playSound(Location at, String sound, SoundCategory category, float volume, float pitch) {
        double range = 16 * Math.max(1f, volume);
        for (Player p : getPlayers()) {
            if (far(p.getLocation(), at) <= range) p.playSound(at, sound, category, volume, pitch);
        }
    }

    @Override
    public void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch) {
        playSound(at, sound.getKey().toString(), category, volume, pitch);
    }

    /** Particles are not shown. */
    @Override
    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra,
            T data) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra,
            T data, boolean force) {
    }

    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz,
            double extra) {
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }

    /** The distance between two places, whatever worlds they name. */
    static double far(Location a, Location b) {
        return a.toVector().distance(b.toVector());
    }

    /** A short id for printing: the first eight hex digits of the UUID. */
    static String shortId(UUID id) {
        return id.toString().substring(0, 8);
    }
}
