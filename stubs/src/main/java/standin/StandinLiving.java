/* Stand-in server: a living entity (mobs, armour stands, players): health, damage and death, effects, attributes. */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class StandinLiving extends StandinEntity implements LivingEntity {

    protected double health;
    /** Ticks left in which only more damage than the last hurts, and only by the difference. */
    protected int noDamageTicks;
    protected int maxNoDamageTicks = 20;
    protected double lastDamage;
    protected final Map<Attribute, StandinAttribute> attributes = new EnumMap<>(Attribute.class);
    protected final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();

    public StandinLiving(EntityType type, UUID id, Location at) {
        super(type, id, at);
        attributes.put(Attribute.MAX_HEALTH, new StandinAttribute(maxHealth(type)));
        attributes.put(Attribute.ARMOR, new StandinAttribute(armor(type)));
        attributes.put(Attribute.ARMOR_TOUGHNESS, new StandinAttribute(0));
        if (type == EntityType.PLAYER) attributes.put(Attribute.WAYPOINT_TRANSMIT_RANGE, new StandinAttribute(6.0E7));
        health = maxHealth(type);
    }

    /** The game's max health of each kind (20 for kinds not listed). */
    static double maxHealth(EntityType type) {
        return switch (type) {
            case SPIDER, PIGLIN -> 16;
            case CAVE_SPIDER -> 12;
            case ENDERMAN -> 40;
            case WITCH -> 26;
            case PILLAGER, VINDICATOR -> 24;
            case SLIME -> 1;
            case IRON_GOLEM -> 100;
            case ENDER_DRAGON -> 200;
            case COW, PIG -> 10;
            case SHEEP, WOLF -> 8;
            case CHICKEN -> 4;
            case HORSE -> 22;
            default -> 20;
        };
    }

    /** The game's own armour points of each kind: the zombies have 2. */
    static double armor(EntityType type) {
        return switch (type) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER -> 2;
            default -> 0;
        };
    }

    /** Counts down the no-damage ticks and effects; below the world's bottom the void hurts every 10 ticks. */
    @Override
    void tick() {
        super.tick();
        if (noDamageTicks > 0) noDamageTicks--;
        for (PotionEffect e : new ArrayList<>(effects.values())) {
            if (e.getDuration() < 0) continue;
            if (e.getDuration() <= 1) effects.remove(e.getType());
            else effects.put(e.getType(), new PotionEffect(e.getType(), e.getDuration() - 1, e.getAmplifier(), e.isAmbient(),
                e.hasParticles(), e.hasIcon()));
        }
        if (!dead && getLocation().getY() < world.getMinHeight() - 64 && ticksLived % 10 == 0) damage(4, null, DamageCause.VOID);
    }

    // ------------------------------------------------------------------ health

    @Override
    public double getHealth() {
        return Math.min(health, getMax());
    }

    /** Between 0 and the max health, as in the game; 0 kills. */
    @Override
    public void setHealth(double health) {
        if (health < 0 || health > getMax()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMax() + " (" + health + ")");
        }
        this.health = health;
        if (health <= 0 && !dead) die(null);
    }

    double getMax() {
        return attributes.get(Attribute.MAX_HEALTH).getValue();
    }

    /** Damage with no source: cause CUSTOM. */
    @Override
    public void damage(double amount) {
        damage(amount, null, DamageCause.CUSTOM);
    }

    /** Damage from an entity: cause PROJECTILE from a projectile, else ENTITY_ATTACK. */
    @Override
    public void damage(double amount, Entity source) {
        damage(amount, source, source instanceof Projectile ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK);
    }

    /**
     * Hurts it: nothing while immune to the cause, or while the no-damage ticks are over half
     * their max and the amount is not above the last damage. Fires EntityDamageByEntityEvent
     * with a source, else EntityDamageEvent; a cancelled event hurts not. The event's final
     * damage is taken off the health (only what goes beyond the last damage while the ticks
     * last; no armour is taken off here). At 0 it dies. True when it was hurt.
     */
    public boolean damage(double amount, Entity source, DamageCause cause) {
        if (dead || immune(cause)) return false;
        boolean cooling = noDamageTicks > maxNoDamageTicks / 2;
        if (cooling && amount <= lastDamage) return false;
        EntityDamageEvent e = source != null ? new EntityDamageByEntityEvent(source, this, cause, amount)
            : new EntityDamageEvent(this, cause, amount);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) return false;
        double dealt = e.getFinalDamage();
        if (cooling) {
            dealt -= lastDamage;
        } else {
            noDamageTicks = maxNoDamageTicks;
        }
        lastDamage = e.getFinalDamage();
        if (dealt <= 0 || dead) return false;
        health = Math.max(0, getHealth() - dealt);
        if (health <= 0) die(source);
        return true;
    }

    /** Whether damage of this cause passes it by: when invulnerable, all but the void. */
    protected boolean immune(DamageCause cause) {
        return invulnerable && cause != DamageCause.VOID;
    }

    /**
     * Its death: EntityDeathEvent with the drops, which then fall where it was, and it leaves
     * the world. The player class has its own.
     */
    protected void die(Entity killer) {
        health = 0;
        dead = true;
        List<ItemStack> drops = new ArrayList<>();
        EntityDeathEvent e = new EntityDeathEvent(this, drops, 0);
        Bukkit.getPluginManager().callEvent(e);
        Location at = getLocation();
        for (ItemStack drop : e.getDrops()) if (drop != null && !drop.getType().isAir()) world.dropItemNaturally(at, drop);
        remove();
    }

    @Override
    public void setNoDamageTicks(int ticks) {
        this.noDamageTicks = ticks;
    }

    public int getNoDamageTicks() {
        return noDamageTicks;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    // ------------------------------------------------------------------ eyes

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    /** 1.62 for a player, 0.85 of the height for other kinds. */
    public double getEyeHeight() {
        return type == EntityType.PLAYER ? 1.62 : height * 0.85;
    }

    /** No block between the eyes of both (liquids and passable blocks let the look through). */
    public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != world) return false;
        Location from = getEyeLocation();
        Location to = other instanceof LivingEntity l ? l.getEyeLocation() : other.getLocation();
        org.bukkit.util.Vector way = to.toVector().subtract(from.toVector());
        double far = way.length();
        return far < 1e-6 || world.rayTraceBlocks(from, way, far, FluidCollisionMode.NEVER, true) == null;
    }

    // ------------------------------------------------------------------ effects

    /** Puts the effect on, in place of one of its type. */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    /** Swings are not shown. */
    @Override
    public void swingMainHand() {
    }

    @Override
    public void swingOffHand() {
    }
}
