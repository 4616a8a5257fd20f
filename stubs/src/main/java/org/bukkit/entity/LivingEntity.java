/* Stand-in for the Bukkit API: an entity with health, which the stand-in server implements. */
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();
    void setHealth(double health);
    void damage(double amount);
    void damage(double amount, Entity source);
    void setNoDamageTicks(int ticks);
    AttributeInstance getAttribute(Attribute attribute);
    Location getEyeLocation();
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    PotionEffect getPotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    void swingMainHand();
    void swingOffHand();
}
