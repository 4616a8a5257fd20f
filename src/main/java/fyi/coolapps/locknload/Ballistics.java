/*
 * Moves bullets as short ray-traced segments, one per tick, and turns what they strike into
 * damage, block effects and explosions. launch flies a bullet's first segment at once and queues
 * it only if it survives; tick then advances every queued bullet before settle deals the hits
 * collected that tick. Body hits gather per victim in one map, so all of a shot's pellets land as
 * a single damage call. The dealing, breaking and exploding flags are set only around the damage,
 * block-break and explosion calls, so listeners can tell those calls came from here.
 */
package fyi.coolapps.locknload;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Flies bullets, deals their hits and sets off launcher rounds. */
final class Ballistics implements Listener {

    /**
     * at is the current position and step the movement per tick in blocks; flown counts distance
     * so far against the gun's range; power starts at 1 and shrinks with every wall passed;
     * pierced is the last block gone through, so the next ray does not stop on it again.
     */
    private static final class Bullet {
        Player shooter;
        GunDef gun;
        String event;
        World world;
        Vector at;
        Vector step;
        double flown;
        double gravity;
        boolean traced;
        double power = 1;
        Block pierced;
    }

    /**
     * One tick's damage to one victim: the first shooter and gun to reach it that tick are kept,
     * and later pellets only add damage and may set head.
     */
    private static final class Hit {
        Player shooter;
        GunDef gun;
        double damage;
        boolean head;
    }

    private final LockNLoad plugin;
    private final List<Bullet> flying = new ArrayList<>();
    /**
     * Insertion order is kept, so settle deals victims in the order they were first struck.
     */
    private final Map<LivingEntity, Hit> hits = new LinkedHashMap<>();
    /**
     * Each particle may be null, and every use checks for that before spawning.
     */
    private final Particle tracer = Compat.particle("CRIT");
    private final Particle smoke = Compat.particle("SMOKE", "SMOKE_NORMAL");
    private final Particle flame = Compat.particle("FLAME");
    private final Particle dust = Compat.particle("BLOCK", "BLOCK_CRACK");
    private final Particle boom = Compat.particle("EXPLOSION_EMITTER", "EXPLOSION_HUGE");
    /** Launcher rounds leave puffs along their way instead of a streak. */
    private final Particle puff = Compat.particle("POOF", "EXPLOSION_NORMAL");
    private final Particle spark = Compat.particle("SMALL_FLAME");

    /** The shooter whose round is exploding right now. */
    private Player exploding;
    /** True while our hit is being applied through victim.damage(). */
    private boolean dealing;
    /** True while our BlockBreakEvent is being called. */
    private boolean breaking;
    /** The hit currently being dealt. */
    private Hit dealt;

    /**
     * Muzzle offsets are read once, here, and never reloaded.
     */
    Ballistics(LockNLoad plugin) {
        this.plugin = plugin;
        readMuzzles();
    }

    int flying() { return flying.size(); }

    /** Whether we are applying damage right now. */
    boolean dealing() { return dealing; }

    /** The gun whose hit is being dealt right now, or null. */
    GunDef dealingGun() { return dealt == null ? null : dealt.gun; }

    /**
     * True only inside settle's damage call, and only when some pellet that tick hit the head
     * zone.
     */
    boolean dealingHead() { return dealt != null && dealt.head; }

    Player dealingShooter() { return dealt == null ? null : dealt.shooter; }

    /** Whether we are fielding a block-break request right now. */
    boolean breaking() { return breaking; }

    /** Fire one bullet along a direction that already has its spread. */
    void launch(Player shooter, GunDef gun, String event, Location from, Vector direction, boolean traced) {
        // velocity is per second, so the step is velocity / 20 per tick: a velocity of 400 moves
        // 20 blocks a tick; a negative gun gravity means the server default.
        Settings s = plugin.settings();
        Bullet b = new Bullet();
        b.shooter = shooter;
        b.gun = gun;
        b.event = event;
        b.world = from.getWorld();
        b.at = from.toVector();
        b.step = direction.clone().normalize().multiply(gun.velocity / 20.0);
        b.gravity = gun.gravity >= 0 ? gun.gravity : s.gravity;
        b.traced = traced;

        // The flash shows only for traced shots and when look has not turned it off.
        if (s.flash && traced && !flashOff) flash(shooter, gun, from, direction);

        // The first segment flies right away, so a point-blank shot needs no queued bullet; its
        // hit is still only dealt at the next settle.
        if (!fly(b)) flying.add(b);
    }

    /** Once a tick: carry every bullet, then settle what was dealt. */
    void tick() {
        // Finished bullets are removed through the iterator, and settle runs after every bullet
        // has moved, so pellets from one shot that land this tick combine.
        if (!flying.isEmpty()) {
            Iterator<Bullet> it = flying.iterator();
            while (it.hasNext()) {
                if (fly(it.next())) it.remove();
            }
        }
        settle();
    }

    /**
     * Drops bullets in flight and unsettled hits without dealing them or setting off any launcher
     * round.
     */
    void clear() {
        flying.clear();
        hits.clear();
    }

    /** Returns true once the bullet is finished: struck something, or out of metres. */
    private boolean fly(Bullet b) {
        // reach is capped by the range left: speed 20, range 50 and 40 flown gives a last segment
        // of 10.
        double speed = b.step.length();
        double reach = Math.min(speed, b.gun.range - b.flown);
        // With no range or speed left the bullet ends, so a launcher round explodes.
        if (reach <= 0 || speed <= 0) return end(b, null);

        Vector dir = b.step.clone().multiply(1.0 / speed);
        Vector to = b.at.clone().add(dir.clone().multiply(reach));
        // Leaving the height bounds or a loaded chunk drops the bullet without end, so a launcher
        // round does not explode there.
        if (to.getY() < -128 || to.getY() > 1024
                || !b.world.isChunkLoaded(to.getBlockX() >> 4, to.getBlockZ() >> 4)
                || !b.world.isChunkLoaded(b.at.getBlockX() >> 4, b.at.getBlockZ() >> 4)) return true;

        Player shooter = b.shooter;
        RayTraceResult hit;
        try {
            // Fluids are ignored, passable blocks let the ray through, entities are widened by
            // 0.05, and target filters out the shooter and things that cannot be shot.
            hit = b.world.rayTrace(b.at.toLocation(b.world), dir, reach, FluidCollisionMode.NEVER, true, 0.05,
                    e -> target(e, shooter));
        } catch (RuntimeException e) {
            // A failing ray trace drops the bullet quietly, with no explosion.
            return true;
        }

        Settings s = plugin.settings();
        Vector stop = hit != null ? hit.getHitPosition() : to;
        if (s.tracers && b.traced) trace(b, stop);

        if (hit == null) {
            // Gravity bends the step after the move, so the drop grows each tick: gravity 0.05
            // lowers the step's Y by 0.05 every tick, and speed is taken afresh next time; the
            // 1e-6 slack keeps rounding leftovers from keeping a bullet alive.
            b.flown += reach;
            b.at = to;
            b.step.setY(b.step.getY() - b.gravity);
            return b.flown >= b.gun.range - 1e-6 && end(b, null);
        }

        // flown grows only by the distance actually covered up to the hit point.
        b.flown += stop.distance(b.at);
        b.at = stop;

        if (hit.getHitEntity() instanceof LivingEntity) {
            LivingEntity victim = (LivingEntity) hit.getHitEntity();
            if (b.gun.launcher()) {
                return end(b, victim); // blows up where it stops: the victim is remembered
            }
            struck(b, victim, stop);
            return true; // a bullet does not outlive a body
        }

        Block block = hit.getHitBlock();
        if (block != null) {
            if (b.gun.launcher()) return end(b, null);
            // Meeting the block just pierced again walks through it once more, with no further
            // power loss or impact; if that walk fails the bullet ends.
            if (block.equals(b.pierced)) return !through(b, block, dir);
            impact(b, block, stop);
            // Impact effects and any block breaking happen first, then the bullet may go on
            // through.
            return !pierce(b, block, dir);
        }
        return true;
    }

    /**
     * With wallbang on, lets the bullet go through the block it reached, losing power by the
     * block's hardness against the gun's wall rating. Returns true if the bullet flies on.
     */
    private boolean pierce(Bullet b, Block block, Vector dir) {
        // With wallbang off, or a wall rating of zero or less, every block stops the bullet.
        if (!plugin.settings().wallbang || b.gun.wall <= 0) return false;
        float hardness;
        try { hardness = block.getType().getHardness(); } catch (RuntimeException | LinkageError e) { return false; }
        if (hardness < 0) return false; // unbreakable blocks stop every bullet
        // Loss is hardness over the wall rating, at least 0.05 over it: hardness 1.5 with wall 3
        // costs 0.5 power, so a fresh bullet gets through one such block with 0.5 left.
        b.power -= Math.max(0.05, hardness) / b.gun.wall;
        // Below 0.08 power the bullet is spent.
        if (b.power < 0.08) return false;
        return through(b, block, dir);
    }

    /** Carry the bullet the far side of the block it reached and is now inside. */
    private boolean through(Bullet b, Block block, Vector dir) {
        // Walks forward in 0.05 steps, at most 40 of them, so a bullet still inside the same block
        // after 2 blocks stops.
        Vector at = b.at.clone();
        for (int i = 0; i < 40; i++) {
            at.add(dir.clone().multiply(0.05));
            if (at.getBlockX() != block.getX() || at.getBlockY() != block.getY()
                    || at.getBlockZ() != block.getZ()) {
                b.flown += at.distance(b.at);
                b.at = at;
                b.pierced = block;
                return true;
            }
        }
        return false;
    }

    /** Finish a bullet; a launcher's round explodes where it came to rest. */
    private boolean end(Bullet b, LivingEntity direct) {
        if (b.gun.launcher()) explode(b, direct);
        return true;
    }

    /** Could this entity be shot at all: not us, not a stand, not a dead thing. */
    private static boolean target(Entity e, Player shooter) {
        // Used both as the ray-trace filter and to pick explosion victims.
        if (!(e instanceof LivingEntity) || e == shooter || e.isDead()) return false;
        if (e instanceof ArmorStand) return false;
        if (e instanceof Player && ((Player) e).getGameMode() == GameMode.SPECTATOR) return false;
        // With a shooter, also skips the shooter's vehicle and passengers.
        return shooter == null || (shooter.getVehicle() != e && !shooter.getPassengers().contains(e));
    }

    /** Whether this shot may count against them: arena rules, event marks, a world's PvP. */
    private boolean mayHurt(Bullet b, LivingEntity victim) {
        Settings s = plugin.settings();
        // A non-null arena verdict overrides every other rule.
        Boolean match = plugin.arenas() == null ? null : plugin.arenas().mayHurt(b.shooter, victim);
        if (match != null) return match;
        // Event shots only hurt non-player entities carrying the run mark; an empty or "*" event
        // hits any marked entity, otherwise it names entity types separated by commas, such as
        // "ZOMBIE,HUSK", matched exactly with no trimming.
        if (b.event != null) {
            NamespacedKey mark = eventMark();
            if (mark == null || victim instanceof Player
                    || !victim.getPersistentDataContainer().has(mark, PersistentDataType.STRING)) return false;
            return b.event.isEmpty() || b.event.equals("*")
                    || Arrays.asList(b.event.split(",")).contains(victim.getType().name());
        }
        if (victim instanceof Player) {
            // Players with NPC metadata follow the mob setting rather than the PvP rules.
            if (victim.hasMetadata("NPC")) return s.hurtMobs;
            return s.hurtPlayers && b.world.getPVP();
        }
        return s.hurtMobs;
    }

    /**
     * Null while that plugin is absent or disabled, which makes every event shot miss.
     */
    private NamespacedKey eventMark() {
        Plugin events = Bukkit.getPluginManager().getPlugin("Mobpocalypse");
        return events != null && events.isEnabled() ? new NamespacedKey(events, "run") : null;
    }

    /** The bullet reached a body: where it hit, how far it had come, and any vest in the way. */
    private void struck(Bullet b, LivingEntity victim, Vector at) {
        // A shot the rules refuse leaves no hit, so there is also no hit confirmation for it.
        Settings s = plugin.settings();
        if (!mayHurt(b, victim)) return;

        int zone = Pure.zone(at.getY(), victim.getBoundingBox().getMinY(),
                victim.getBoundingBox().getMaxY(), s.headZone);
        // zone 0 is the head when headshots are on; for players, zone 2 takes the stomach factor
        // and zone 3 the legs factor, and any other zone is left unscaled.
        boolean head = s.headshots && zone == Pure.HEAD;
        boolean person = victim instanceof Player;

        // Damage is split across pellets: damage 20 with 8 pellets, full power, factor 1 and no
        // falloff gives 2.5 a pellet, and 20 when all of them land.
        double damage = b.power * b.gun.damage / b.gun.pellets * s.damageFactor
                * Pure.falloff(b.flown, b.gun.falloffStart, b.gun.falloffEnd, b.gun.falloffMin);
        if (head) damage *= b.gun.headshot > 0 ? b.gun.headshot : s.headshotFactor;
        else if (person && zone == Pure.STOMACH) damage *= s.stomachFactor;
        else if (person && zone == Pure.LEGS) damage *= s.legsFactor;

        // A vest softens body shots only, not headshots or a player's legs, and vestHit is told
        // the amount it soaked up.
        if (plugin.arenas() != null && !head && !(person && zone == Pure.LEGS)) {
            double before = damage;
            damage *= plugin.arenas().vest(victim, false);
            plugin.arenas().vestHit(victim, before - damage);
        }

        Hit hit = hits.get(victim);
        if (hit == null) {
            hit = new Hit();
            hit.shooter = b.shooter;
            hit.gun = b.gun;
            hits.put(victim, hit);
        }
        hit.damage += damage;
        hit.head |= head;
    }

    /** Deal this tick's hits, once each: all of a shot's pellets in a single blow. */
    private void settle() {
        if (hits.isEmpty()) return;
        // The hits are copied and the map cleared before dealing, so new entries made while
        // dealing cannot disturb this loop.
        List<Map.Entry<LivingEntity, Hit>> all = new ArrayList<>(hits.entrySet());
        hits.clear();
        Settings s = plugin.settings();

        for (Map.Entry<LivingEntity, Hit> e : all) {
            LivingEntity victim = e.getKey();
            Hit hit = e.getValue();
            // Victims that died or were unloaded since they were struck are skipped.
            if (victim.isDead() || !victim.isValid()) continue;

            double[] armor = Compat.armor(victim);
            // A negative gun penetration means the server default.
            double pen = hit.gun.penetration >= 0 ? hit.gun.penetration : s.penetration;
            double damage = Pure.throughArmor(hit.damage, armor[0], armor[1], pen);

            // Health and velocity are taken beforehand, to tell afterwards whether the hit hurt
            // and to undo knockback.
            double before = victim.getHealth();
            Vector moving = victim.getVelocity();
            // Zeroing the no-damage ticks lets hits on back-to-back ticks all land.
            if (s.ignoreCooldown) victim.setNoDamageTicks(0);

            // finally clears the flags even if the damage call throws, so listeners never see a
            // stale hit.
            dealing = true;
            dealt = hit;
            try {
                // With the shooter offline the damage is dealt with no source.
                if (hit.shooter != null && hit.shooter.isOnline()) victim.damage(damage, hit.shooter);
                else victim.damage(damage);
            } finally {
                dealing = false;
                dealt = null;
            }

            // Putting back the earlier velocity cancels the knockback the damage gave.
            if (!s.knockback && !victim.isDead()) victim.setVelocity(moving);

            // Confirmation needs health to have dropped or the victim to have died, so cancelled
            // damage goes unconfirmed.
            boolean hurt = victim.isDead() || victim.getHealth() < before;
            if (hurt && hit.shooter != null && hit.shooter.isOnline()) {
                plugin.shooter().confirm(hit.shooter, hit.head, victim.isDead());
            }
        }
    }

    private void impact(Bullet b, Block block, Vector at) {
        Settings s = plugin.settings();
        Location where = at.toLocation(b.world);
        // Errors from the particle or sound calls are swallowed, so effects never stop a bullet.
        if (s.impacts) {
            try {
                if (dust != null) b.world.spawnParticle(dust, where, 6, 0.05, 0.05, 0.05, 0.0, block.getBlockData());
                b.world.playSound(where, block.getBlockData().getSoundGroup().getHitSound(),
                        SoundCategory.BLOCKS, 0.7f, 1.2f);
            } catch (RuntimeException | LinkageError ignored) {}
        }
        // Breaking needs an online shooter, because the break is asked in their name.
        if (s.breakBlocks.isEmpty() || b.shooter == null || !b.shooter.isOnline()) return;

        String name = block.getType().name();
        // The first pattern to match decides, and the break afterwards means one request at most
        // per block.
        for (String pattern : s.breakBlocks) {
            if (!Pure.wild(pattern, name)) continue;

            // One BlockBreakEvent in the shooter's name lets protection plugins decide.
            BlockBreakEvent ask = new BlockBreakEvent(block, b.shooter);
            breaking = true;
            try {
                Bukkit.getPluginManager().callEvent(ask);
            } finally {
                breaking = false;
            }
            // breakNaturally drops the block's items as a normal break would.
            if (!ask.isCancelled()) block.breakNaturally();
            break;
        }
    }

    private void explode(Bullet b, LivingEntity direct) {
        Settings s = plugin.settings();
        Location where = b.at.toLocation(b.world);

        // Event rounds never make a real explosion: damage is spread by hand over 1.6 times the
        // explosion power, so power 4 gives radius 6.4, and a body whose middle is 3.2 away takes
        // half of the gun's damage.
        if (b.event != null) {
            if (boom != null) b.world.spawnParticle(boom, where, 1, 0, 0, 0, 0);
            b.world.playSound(where, "minecraft:entity.generic.explode", SoundCategory.PLAYERS, 4.0f, 1.0f);
            double radius = b.gun.explosion * 1.6;
            for (Entity e : b.world.getNearbyEntities(where, radius, radius, radius)) {
                if (!(e instanceof LivingEntity) || !target(e, b.shooter)) continue;
                if (!mayHurt(b, (LivingEntity) e)) continue;
                double far = Compat.middle((LivingEntity) e).distance(where) / radius;
                // The search box is cubic; this check makes the area a sphere.
                if (far >= 1) continue;
                Hit hit = hits.get(e);
                if (hit == null) {
                    hit = new Hit();
                    hit.shooter = b.shooter;
                    hit.gun = b.gun;
                    hits.put((LivingEntity) e, hit);
                }
                hit.damage += b.gun.damage * s.damageFactor * (1.0 - far);
            }
            return;
        }

        // The body a round struck takes full gun damage through the hit map, replacing any hit
        // already there this tick, on top of whatever the explosion itself deals.
        if (direct != null && mayHurt(b, direct)) {
            Hit hit = new Hit();
            hit.shooter = b.shooter;
            hit.gun = b.gun;
            hit.damage = b.gun.damage * s.damageFactor;
            hits.put(direct, hit);
        }
        // exploding is set only while createExplosion runs, so the blast listeners act on this
        // explosion alone; fire needs block breaking on as well.
        exploding = b.shooter;
        try {
            b.world.createExplosion(where, (float) b.gun.explosion,
                    b.gun.explosionFire && s.explosionsBreak, s.explosionsBreak, b.shooter);
        } finally {
            exploding = null;
        }
    }

    /** Keeps our blast off other players where player damage or the world's PvP is off. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlast(EntityDamageByEntityEvent e) {
        // Outside one of this class's explosions nothing changes.
        if (exploding == null) return;
        EntityDamageEvent.DamageCause cause = e.getCause();
        if (cause != EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
                && cause != EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) return;
        // The shooter is left to take their own blast.
        if (!(e.getEntity() instanceof Player) || e.getEntity() == exploding) return;
        if (!plugin.settings().hurtPlayers || !e.getEntity().getWorld().getPVP()) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlastBlocks(EntityExplodeEvent e) {
        // Empties the block list so no blocks break even if the event still carries some.
        if (exploding != null && !plugin.settings().explosionsBreak) e.blockList().clear();
    }

    // --- look ---------------------------------------------------------

    private int side; // which side the weapon is held on: 0 centre, positive right, negative left
    /** Suppresses the muzzle flash. */
    private boolean flashOff;

    /**
     * side moves both the flash and which muzzle entry is looked up.
     */
    void look(int side, boolean flashOff) { this.side = side; this.flashOff = flashOff; }

    /** Per-gun muzzle offsets, read from muzzles.properties. */
    private final Map<String, double[]> muzzles = new HashMap<>();

    /**
     * Each entry reads "across,up" under a gun id, or the id plus ".right" or ".left"; entries
     * without exactly two values are skipped, and a number that fails to parse stops the reading,
     * keeping the entries read before it.
     */
    private void readMuzzles() {
        try (InputStream in = plugin.getResource("muzzles.properties")) {
            // With no file every gun uses the defaults.
            if (in == null) return;
            Properties p = new Properties();
            p.load(in);
            for (String id : p.stringPropertyNames()) {
                String[] v = p.getProperty(id).split(",");
                if (v.length == 2) muzzles.put(id,
                        new double[]{Double.parseDouble(v[0].trim()), Double.parseDouble(v[1].trim())});
            }
        } catch (IOException | NumberFormatException e) {
            plugin.getLogger().warning("muzzles.properties could not be read (" + e.getMessage()
                    + "): every gun's flash goes where a rifle's does.");
        }
    }

    /**
     * The muzzle flash: flame and smoke for nearby players, a spark on the weapon for the shooter.
     */
    private void flash(Player shooter, GunDef gun, Location from, Vector direction) {
        // Without a world nothing is shown.
        World w = from.getWorld();
        if (w == null) return;

        // Nudge the flash to whichever side the weapon sits.
        Vector across = direction.clone().crossProduct(new Vector(0, 1, 0));
        // Aiming straight up or down gives no sideways direction, so the flash stays centred;
        // otherwise it moves 0.28 blocks per unit of side.
        if (across.lengthSquared() > 1e-6) across.normalize().multiply(0.28 * side);
        else across.zero();

        // Forward, a little down, and to the side.
        Location muzzle = from.clone().add(direction.clone().multiply(1.1))
                .add(0, -0.15, 0).add(across);

        // What other players within 64 blocks see: a burst at the muzzle.
        for (Player seen : w.getPlayers()) {
            if (seen == shooter) continue;
            // Only players within 64 blocks, compared as squared distances, are sent the flash.
            if (seen.getLocation().distanceSquared(from) > 64 * 64) continue;
            if (flame != null) seen.spawnParticle(flame, muzzle, 1, 0.01, 0.01, 0.01, 0.005);
            if (smoke != null) seen.spawnParticle(smoke, muzzle, 2, 0.03, 0.03, 0.03, 0.01);
        }

        // What the shooter sees: a spark on the weapon model, only sent to them.
        if (shooter != null && spark != null) {
            Vector right = direction.clone().crossProduct(new Vector(0, 1, 0));
            // Aiming straight up or down, the shooter gets no spark.
            if (right.lengthSquared() < 1e-6) return;
            right.normalize();
            Vector up = right.clone().crossProduct(direction); // up, held perpendicular to the line of fire

            // The gun's measured muzzle offset if listed, otherwise a default per side.
            double[] listed = muzzles.get(
                    gun == null ? "" : gun.id + (side == 0 ? "" : side > 0 ? ".right" : ".left"));
            // Listed offsets are scaled by 1.9, the same distance as the forward push; without
            // one, across is 0.47 centred, 0.59 on the right and 0.2 on the left, and up is -0.3.
            double acrossOffset = listed != null ? listed[0] * 1.9 : (side == 0 ? 0.47 : (side > 0 ? 0.59 : 0.2));
            double upOffset = listed != null ? listed[1] * 1.9 : -0.3;

            Location own = from.clone().add(direction.clone().multiply(1.9))
                    .add(right.multiply(acrossOffset)).add(up.multiply(upOffset));
            // Sent only to the shooter, so other players never see this spark.
            shooter.spawnParticle(spark, own, 1, 0, 0, 0, 0);
        }
    }

    /** A few points along the bullet's path, 2.5 apart and at most 16 per tick. */
    private void trace(Bullet b, Vector stop) {
        // Without a tracer particle no points are drawn, puffs included.
        if (tracer == null) return;
        Vector way = stop.clone().subtract(b.at);
        double length = way.length();
        if (length < 0.01) return;
        way.multiply(1.0 / length);

        // Points begin 2.5 from the muzzle, so nothing is drawn in the shooter's face: with 1
        // flown the first point is 1.5 along this segment.
        double start = b.flown < 2.5 ? (2.5 - b.flown) : 0;
        // A launcher's round leaves puffs instead of a streak.
        Particle p = tracer;
        if (b.gun.launcher() && puff != null) p = puff;

        int drawn = 0;
        // At most 16 points 2.5 apart, which covers 40 blocks of one segment.
        for (double d = start; d < length && drawn < 16; d += 2.5, drawn++) {
            Vector v = b.at.clone().add(way.clone().multiply(d));
            b.world.spawnParticle(p, v.getX(), v.getY(), v.getZ(), 1, 0, 0, 0, 0);
        }
    }

    /** The shooters whose bullets are still flying. */
    List<UUID> shooters() {
        // Each shooter's ID appears once, in the order their bullets were queued.
        List<UUID> out = new ArrayList<>();
        for (Bullet b : flying) if (b.shooter != null && !out.contains(b.shooter.getUniqueId())) {
            out.add(b.shooter.getUniqueId());
        }
        return out;
    }
}
