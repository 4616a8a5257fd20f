/* Stand-in for the Bukkit API: a potion effect of a type, length and strength. */
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public final class PotionEffect implements ConfigurationSerializable {
    private final PotionEffectType type;
    private final int duration, amplifier;
    private final boolean ambient, particles, icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        // Accepts a null type in this stub, unlike Bukkit's constructor, which throws on one.
        this.type = type; this.duration = duration; this.amplifier = amplifier;
        this.ambient = ambient; this.particles = particles; this.icon = icon;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean hasParticles() { return particles; }
    public boolean hasIcon() { return icon; }

    /** The effect's parts, for saving. */
    @Override public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("effect", type.getName());
        out.put("duration", duration);
        out.put("amplifier", amplifier);
        out.put("ambient", ambient);
        out.put("has-particles", particles);
        out.put("has-icon", icon);
        return out;
    }

    /** Reads what {@link #serialize} wrote. */
    public static PotionEffect deserialize(Map<String, Object> map) {
        PotionEffectType type = PotionEffectType.getByName(String.valueOf(map.get("effect")));
        if (type == null) throw new IllegalArgumentException("Unknown effect " + map.get("effect"));
        return new PotionEffect(type, ((Number) map.get("duration")).intValue(), ((Number) map.get("amplifier")).intValue(),
                Boolean.TRUE.equals(map.get("ambient")),
                !Boolean.FALSE.equals(map.get("has-particles")), !Boolean.FALSE.equals(map.get("has-icon")));
    }

    @Override public boolean equals(Object o) {
        return o instanceof PotionEffect e && e.type == type && e.duration == duration && e.amplifier == amplifier
                && e.ambient == ambient && e.particles == particles && e.icon == icon;
    }
    @Override public int hashCode() { return Objects.hash(type.getName(), duration, amplifier, ambient, particles, icon); }
    @Override public String toString() { return type.getName() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : ""); }
}
