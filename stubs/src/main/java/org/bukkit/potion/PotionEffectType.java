/* Stand-in for the Bukkit API: kinds of potion effect (names as in 1.20.5 and later). */
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = make("SPEED"), SLOWNESS = make("SLOWNESS"), HASTE = make("HASTE"),
            MINING_FATIGUE = make("MINING_FATIGUE"), STRENGTH = make("STRENGTH"), INSTANT_HEALTH = make("INSTANT_HEALTH"),
            INSTANT_DAMAGE = make("INSTANT_DAMAGE"), JUMP_BOOST = make("JUMP_BOOST"), NAUSEA = make("NAUSEA"),
            REGENERATION = make("REGENERATION"), RESISTANCE = make("RESISTANCE"), FIRE_RESISTANCE = make("FIRE_RESISTANCE"),
            WATER_BREATHING = make("WATER_BREATHING"), INVISIBILITY = make("INVISIBILITY"), BLINDNESS = make("BLINDNESS"),
            NIGHT_VISION = make("NIGHT_VISION"), HUNGER = make("HUNGER"), WEAKNESS = make("WEAKNESS"), POISON = make("POISON"),
            WITHER = make("WITHER"), HEALTH_BOOST = make("HEALTH_BOOST"), ABSORPTION = make("ABSORPTION"),
            SATURATION = make("SATURATION"), GLOWING = make("GLOWING"), LEVITATION = make("LEVITATION"), LUCK = make("LUCK"),
            UNLUCK = make("UNLUCK"), SLOW_FALLING = make("SLOW_FALLING"), CONDUIT_POWER = make("CONDUIT_POWER"),
            DOLPHINS_GRACE = make("DOLPHINS_GRACE"), BAD_OMEN = make("BAD_OMEN"), HERO_OF_THE_VILLAGE = make("HERO_OF_THE_VILLAGE"),
            DARKNESS = make("DARKNESS");

    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    private static PotionEffectType make(String name) {
        PotionEffectType t = new PotionEffectType(name);
        BY_NAME.put(name, t);
        return t;
    }

    public String getName() { return name; }

    /** The type of this name (any case), or null. */
    public static PotionEffectType getByName(String name) {
        // A null name gives null in this stub, unlike Bukkit, which rejects a null name with an
        // IllegalArgumentException.
        return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    @Override public String toString() { return "PotionEffectType[" + name + "]"; }
}
