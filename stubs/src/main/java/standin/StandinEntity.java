/* Stand-in server: an entity of a stand-in world, the base of items, displays, mobs and players. */
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class StandinEntity implements Entity {

    protected final EntityType type;
    protected final UUID id;
    protected StandinWorld world;
    protected double x, y, z;
    protected float yaw, pitch;
    protected double width, height;
    protected Vector velocity = new Vector();
    /** Died or removed. */
    protected boolean dead;
    protected boolean persistent = true, visibleByDefault = true, invulnerable, customNameVisible;
    protected String customName;
    protected int ticksLived, fireTicks;
    protected float fallDistance;
    protected StandinEntity vehicle;
    protected final List<Entity> passengers = new ArrayList<>();
    protected final Set<String> metadata = new HashSet<>();
    protected final DataContainer data = new DataContainer();

    /** An entity at a place of a stand-in world; the world's add puts it into the world. */
    public StandinEntity(EntityType type, UUID id, Location at) {
        this.type = type;
        this.id = id;
        this.world = (StandinWorld) at.getWorld();
        this.x = at.getX();
        this.y = at.getY();
        this.z = at.getZ();
        this.yaw = at.getYaw();
        this.pitch = at.getPitch();
        double[] size = size(type);
        this.width = size[0];
        this.height = size[1];
    }

    /** Width and height of each kind, as in the game (0.6 × 1.8 for kinds not listed). */
    static double[] size(EntityType type) {
        return switch (type) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER, WITCH, PILLAGER, VINDICATOR, PIGLIN, VILLAGER -> new double[] {0.6, 1.95};
            case SKELETON, STRAY -> new double[] {0.6, 1.99};
            case WITHER_SKELETON -> new double[] {0.7, 2.4};
            case CREEPER -> new double[] {0.6, 1.7};
            case SPIDER -> new double[] {1.4, 0.9};
            case CAVE_SPIDER -> new double[] {0.7, 0.5};
            case ENDERMAN -> new double[] {0.6, 2.9};
            case SLIME -> new double[] {0.52, 0.52};
            case PHANTOM -> new double[] {0.9, 0.5};
            case IRON_GOLEM -> new double[] {1.4, 2.7};
            case ENDER_DRAGON -> new double[] {16, 8};
            case COW -> new double[] {0.9, 1.4};
            case PIG -> new double[] {0.9, 0.9};
            case SHEEP -> new double[] {0.9, 1.3};
            case CHICKEN -> new double[] {0.4, 0.7};
            case HORSE -> new double[] {1.4, 1.6};
            case WOLF -> new double[] {0.6, 0.85};
            case ITEM -> new double[] {0.25, 0.25};
            case ARMOR_STAND -> new double[] {0.5, 1.975};
            case TEXT_DISPLAY -> new double[] {0, 0};
            case ARROW -> new double[] {0.5, 0.5};
            case PAINTING -> new double[] {1, 1};
            case ITEM_FRAME -> new double[] {0.75, 0.75};
            default -> new double[] {0.6, 1.8};
        };
    }

    /** Once a tick while in a world. */
    void tick() {
        ticksLived++;
        if (fireTicks > 0) fireTicks--;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public World getWorld() {
        return world;
    }

    /** Where it is; a rider is on top of what it rides. */
    @Override
    public Location getLocation() {
        if (vehicle != null) {
            Location at = vehicle.getLocation().add(0, vehicle.getHeight(), 0);
            at.setYaw(yaw);
            at.setPitch(pitch);
            return at;
        }
        return new Location(world, x, y, z, yaw, pitch);
    }

    /** Gets off what it rides and goes there; no event (the player class fires its own). */
    @Override
    public boolean teleport(Location to) {
        if (dead) return false;
        leaveVehicle();
        moveTo(to);
        return true;
    }

    /** Puts it at the place, into the place's world when that is another one. */
    protected void moveTo(Location to) {
        if (to.getWorld() instanceof StandinWorld w && w != world) into(w);
        x = to.getX();
        y = to.getY();
        z = to.getZ();
        yaw = to.getYaw();
        pitch = to.getPitch();
    }

    /** Into another world's list, with its riders. */
    private void into(StandinWorld w) {
        world.remove(this);
        world = w;
        w.add(this);
        for (Entity e : passengers) ((StandinEntity) e).into(w);
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    /** Width around the feet, height up from them. */
    @Override
    public BoundingBox getBoundingBox() {
        Location at = getLocation();
        double half = width / 2;
        return new BoundingBox(at.getX() - half, at.getY(), at.getZ() - half, at.getX() + half, at.getY() + height, at.getZ() + half);
    }

    @Override
    public double getHeight() {
        return height;
    }

    public double getWidth() {
        return width;
    }

    /** Standing on the top of a solid block. */
    @Override
    public boolean isOnGround() {
        Location at = getLocation();
        return at.getY() - Math.floor(at.getY()) < 0.01
            && world.type(at.getBlockX(), (int) Math.floor(at.getY() - 0.01), at.getBlockZ()).isSolid();
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        return !dead;
    }

    /** Leaves the world: off its vehicle, its riders let go. */
    @Override
    public void remove() {
        dead = true;
        leaveVehicle();
        for (Entity e : new ArrayList<>(passengers)) e.leaveVehicle();
        world.remove(this);
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setVisibleByDefault(boolean visible) {
        this.visibleByDefault = visible;
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    @Override
    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setCustomName(String name) {
        this.customName = name;
    }

    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    @Override
    public int getTicksLived() {
        return ticksLived;
    }

    @Override
    public void setTicksLived(int ticks) {
        this.ticksLived = ticks;
    }

    @Override
    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFallDistance(float distance) {
        this.fallDistance = distance;
    }

    public float getFallDistance() {
        return fallDistance;
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    @Override
    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    /** Gets off, staying where it was. */
    @Override
    public boolean leaveVehicle() {
        if (vehicle == null) return false;
        Location at = getLocation();
        vehicle.passengers.remove(this);
        vehicle = null;
        x = at.getX();
        y = at.getY();
        z = at.getZ();
        return true;
    }

    @Override
    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    /** The rider gets off whatever it rode and rides this one (it moves with it). */
    @Override
    public boolean addPassenger(Entity passenger) {
        if (!(passenger instanceof StandinEntity rider) || rider == this || rider.dead) return false;
        rider.leaveVehicle();
        if (rider.world != world) rider.into(world);
        rider.vehicle = this;
        passengers.add(rider);
        return true;
    }

    /** Entities other than this one whose boxes reach into its place ± x, y, z. */
    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>(world.getNearbyEntities(getLocation(), dx, dy, dz));
        out.remove(this);
        return out;
    }

    @Override
    public boolean hasMetadata(String key) {
        return metadata.contains(key);
    }

    /** Marks it with a metadata key (such as NPC), so hasMetadata says true. */
    public void addMetadata(String key) {
        metadata.add(key);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    // ------------------------------------------------------------------ as a command sender

    /** Only players read messages. */
    @Override
    public void sendMessage(String message) {
    }

    /** Its custom name, else the kind's name ("Zombie Villager"). */
    @Override
    public String getName() {
        if (customName != null) return customName;
        StringBuilder b = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return b.toString();
    }

    @Override
    public Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public boolean hasPermission(String name) {
        return false;
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public String toString() {
        return type + " " + StandinWorld.shortId(id);
    }
}
