/* Stand-in for the Bukkit API: an entity, which the stand-in server implements. */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    EntityType getType();
    World getWorld();
    Location getLocation();
    boolean teleport(Location to);
    void setRotation(float yaw, float pitch);
    Vector getVelocity();
    void setVelocity(Vector velocity);
    BoundingBox getBoundingBox();
    double getHeight();
    boolean isOnGround();
    boolean isDead();
    boolean isValid();
    void remove();
    void setPersistent(boolean persistent);
    void setVisibleByDefault(boolean visible);
    void setInvulnerable(boolean invulnerable);
    void setCustomName(String name);
    void setCustomNameVisible(boolean visible);
    int getTicksLived();
    void setTicksLived(int ticks);
    void setFireTicks(int ticks);
    void setFallDistance(float distance);
    Entity getVehicle();
    boolean isInsideVehicle();
    boolean leaveVehicle();
    List<Entity> getPassengers();
    boolean addPassenger(Entity passenger);
    boolean hasMetadata(String key);
    PersistentDataContainer getPersistentDataContainer();
}
