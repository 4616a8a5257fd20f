/*
 * Turns one gun's configuration section into a GunDef through read, which looks up each setting
 * layer by layer: the gun's own section, its built-in base, then the family section taken from the
 * defaults. Numbers are clamped to fixed ranges, and bad families or enum names are logged and
 * replaced by a fallback. Some defaults come from values read earlier, so range must come before
 * falloff, magazine before reserve, and modes before secondary. A few keys skip the family layer,
 * and akimbo reads only the gun's own section.
 */
package fyi.coolapps.locknload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * One weapon from guns.yml, read once at load. Loading merges three layers, most specific first:
 * the gun's own keys, then a built-in base of the same id, then the defaults for its family
 * (sniper, shotgun, launcher, etc.).
 */
final class GunDef {

    /**
     * Parsed from the modes entries without regard to case; SEMI is used when no entry is valid.
     */
    enum Mode { AUTO, SEMI, BURST }

    /** The gun's secondary action. */
    enum Secondary { ZOOM, MODE, SILENCER, NONE }

    /**
     * A family outside this list is logged and replaced by rifle; the family name also picks the
     * section read from the defaults.
     */
    static final List<String> FAMILIES = Collections.unmodifiableList(Arrays.asList(
            "pistol", "smg", "rifle", "dmr", "sniper", "shotgun", "lmg", "launcher"));

    final String id;

    String name;
    String family;
    String ammo;            // round id, normalised by Pure.id
    boolean enabled = true;
    boolean builtIn;        // a built-in base of the same id exists
    boolean free;           // usable without pro; set by Guns.load

    // ballistics
    double damage;
    /**
     * Like penetration, this is -1 when no layer sets it.
     */
    double headshot;            // headshot multiplier
    double penetration;         // armor-penetration; -1 when unset
    double rpm;                 // shots per minute
    double velocity;
    double range;               // 2 to 512
    /**
     * -1 when no layer sets it.
     */
    double gravity;
    /**
     * Defaults to 40% of the clamped range, so range 100 gives 40; it is not clamped against
     * falloffEnd.
     */
    double falloffStart;
    double falloffEnd;
    double falloffMin;          // multiplier floor at falloffEnd, 0-1
    double wall;                // wall-penetration, 0 to 100
    double spreadHip;
    double spreadAim;
    double recoilUp;
    double recoilSide;

    /** A gun whose shots explode. */
    boolean launcher() { return explosion > 0; }
    /**
     * Clamped to 1 to 40 and truncated, so 8.7 becomes 8.
     */
    int pellets;
    int magazine;
    int reloadTicks;
    int burst;                  // shots per tap in BURST
    int model;                  // custom-model-data
    int reserve;                // reserve rounds
    double explosion;           // explosion power, 0 = none
    boolean explosionFire;

    /**
     * Never empty after read; duplicates are dropped and the configured order is kept.
     */
    List<Mode> modes = new ArrayList<Mode>();
    Secondary secondary = Secondary.NONE;       // resolved from the family at load when unset
    /**
     * Never empty after read; 1.25 is used when no layer gives a number.
     */
    List<Double> zooms = new ArrayList<Double>(); // zoom levels, each 1 to 2
    double zoom;                                // the deepest of those

    // sounds (an absent key stays empty)
    List<SoundSpec> fire = Collections.emptyList();
    List<SoundSpec> reload = Collections.emptyList();
    List<SoundSpec> empty = Collections.emptyList();
    List<SoundSpec> packFire = Collections.emptyList();
    List<SoundSpec> packReload = Collections.emptyList();
    List<SoundSpec> packEmpty = Collections.emptyList();
    // sounds of a silenced shot
    List<SoundSpec> silenced = Collections.emptyList();
    List<SoundSpec> packSilenced = Collections.emptyList();

    // akimbo: read from the gun's own keys only
    boolean akimbo;

    // silenced-model; 0 when unset
    int silencedModel;
    /**
     * Seconds times 20, rounded, so 2.0 seconds gives 40 ticks; the range is 5 to 200.
     */
    int silencerTicks = 40;     // silencer-time in ticks (0.25 to 10 seconds in config)

    List<String> lore = Collections.emptyList();

    GunDef(String id) { this.id = id; }

    /** Default wall-penetration for a family; anything unlisted gets the rifle value. */
    static double wallOf(String family) {
        // Launcher is in FAMILIES but has no case here, so it gets 2.5 like an unknown family.
        switch (family) {
            case "shotgun": return 0.6; case "pistol": return 1.0; case "smg": return 1.2;
            case "rifle": return 2.5; case "lmg": return 3.0; case "dmr": return 3.5;
            case "sniper": return 4.0; default: return 2.5;
        }
    }

    static GunDef read(String id, ConfigurationSection s, ConfigurationSection base,
                       ConfigurationSection defaults, Logger log) {
        GunDef g = new GunDef(id);
        g.builtIn = (base != null);

        // Enabled and name never read the family layer.
        g.enabled = bool(s, base, "enabled", true);
        g.name = str(s, base, "name", id);

        // The value is passed through String.valueOf and lowercased before the check, so "Sniper"
        // is accepted.
        String family = str(s, base, "family", "rifle").toLowerCase(Locale.ROOT);
        if (!FAMILIES.contains(family)) {
            log.warning("guns.yml: " + id + ".family: \"" + family + "\" is not one of " + FAMILIES + "; using rifle.");
            family = "rifle";
        }
        g.family = family;
        // d is null when there are no defaults or no section for this family; the helpers treat a
        // null section as absent.
        ConfigurationSection d = (defaults == null) ? null : defaults.getConfigurationSection(family);

        g.ammo = Pure.id(str(s, base, "ammo", ""));
        g.damage = num(s, base, d, "damage", 6.0);
        g.pellets = (int) Math.max(1, Math.min(40, num(s, base, d, "pellets", 1.0)));
        g.headshot = num(s, base, d, "headshot", -1.0);
        g.penetration = num(s, base, d, "armor-penetration", -1.0);
        // The family default from wallOf applies only when no layer sets the key.
        g.wall = Math.max(0.0, Math.min(100.0, num(s, base, d, "wall-penetration", wallOf(family))));

        g.rpm = Math.max(1.0, Math.min(2400.0, num(s, base, d, "rpm", 600.0)));
        g.velocity = Math.max(5.0, Math.min(2000.0, num(s, base, d, "velocity", 400.0)));

        g.range = Math.max(2.0, Math.min(512.0, num(s, base, d, "range", 100.0)));
        g.gravity = num(s, base, d, "gravity", -1.0);
        // Falloff derives from the range after clamping, so a range of 300 gives a start of 120
        // and an end of 300.
        g.falloffStart = num(s, base, d, "falloff.start", g.range * 0.4);
        g.falloffEnd = num(s, base, d, "falloff.end", g.range);
        g.falloffMin = Math.max(0.0, Math.min(1.0, num(s, base, d, "falloff.min", 0.5)));
        g.spreadHip = Math.max(0.0, num(s, base, d, "spread.hip", 2.5));
        g.spreadAim = Math.max(0.0, num(s, base, d, "spread.aim", 0.8));
        g.recoilUp = num(s, base, d, "recoil.up", 1.2);
        g.recoilSide = num(s, base, d, "recoil.side", 0.4);

        // Zoom: one number or a list of them; the first layer that sets it wins.
        for (ConfigurationSection from : new ConfigurationSection[] {s, base, d}) {
            if (!has(from, "zoom")) continue;
            if (from.isList("zoom")) for (Object o : from.getList("zoom")) {
                // Entries that are not numbers are skipped silently; each number is clamped, so
                // 3.0 becomes 2.0.
                if (o instanceof Number) g.zooms.add(Math.max(1.0, Math.min(2.0, ((Number) o).doubleValue())));
            } else g.zooms.add(Math.max(1.0, Math.min(2.0, from.getDouble("zoom", 1.25))));
            break;
        }
        if (g.zooms.isEmpty()) g.zooms.add(1.25);
        // The deepest level wins, so [1.2, 1.5] gives 1.5.
        g.zoom = Collections.max(g.zooms);

        g.magazine = (int) Math.max(1, Math.min(9999, num(s, base, d, "magazine", 30.0)));
        // Defaults to three times the already clamped magazine, so 30 gives 90, capped at 1728.
        g.reserve = (int) Math.max(0, Math.min(1728, num(s, base, d, "reserve", g.magazine * 3)));
        g.reloadTicks = (int) Math.max(1, Math.min(1200, num(s, base, d, "reload", 50.0)));
        // At least 2, so a burst of 1 becomes 2.
        g.burst = (int) Math.max(2, Math.min(10, num(s, base, d, "burst", 3.0)));
        // Passing null for the family layer means only the gun or its base can set a model.
        g.model = (int) num(s, base, null, "model", 0);

        g.explosion = Math.max(0, Math.min(12, num(s, base, d, "explosion.power", 0.0)));
        // Only the gun or its base is read, unlike explosion.power, which also reads the family.
        g.explosionFire = bool(s, base, "explosion.fire", false);

        // A single string value comes back as a one-element list, so modes: auto works the same as
        // a list.
        for (String m : list(s, base, d, "modes")) {
            try {
                Mode mode = Mode.valueOf(m.trim().toUpperCase(Locale.ROOT));
                if (!g.modes.contains(mode)) g.modes.add(mode);
            } catch (IllegalArgumentException e) {
                log.warning("guns.yml: " + id + ".modes: \"" + m + "\" is not auto, semi or burst; left out.");
            }
        }
        if (g.modes.isEmpty()) g.modes.add(Mode.SEMI);

        // An explicit value is never replaced by the family rule; an empty or absent value gets
        // the rule below.
        String sec = str(s, base, "secondary", "").trim().toUpperCase(Locale.ROOT);
        if (sec.isEmpty()) {
            // Unset: snipers and DMRs zoom, guns with more than one mode switch modes, the rest have none.
            g.secondary = (family.equals("sniper") || family.equals("dmr")) ? Secondary.ZOOM
                    : (g.modes.size() > 1 ? Secondary.MODE : Secondary.NONE);
        } else try {
            // An unknown name leaves the field at its NONE default.
            g.secondary = Secondary.valueOf(sec);
        } catch (IllegalArgumentException e) {
            log.warning("guns.yml: " + id + ".secondary: \"" + sec.toLowerCase(Locale.ROOT)
                    + "\" is not zoom, mode, silencer or none; using none.");
        }

        // Each sound key falls through all three layers, and the label tells SoundSpec.list where
        // any warning comes from.
        g.fire = SoundSpec.list(list(s, base, d, "sounds.fire"), "guns.yml: " + id + ".sounds.fire", log);
        g.reload = SoundSpec.list(list(s, base, d, "sounds.reload"), "guns.yml: " + id + ".sounds.reload", log);
        g.empty = SoundSpec.list(list(s, base, d, "sounds.empty"), "guns.yml: " + id + ".sounds.empty", log);
        g.packFire = SoundSpec.list(list(s, base, d, "sounds.pack-fire"), "guns.yml: " + id + ".sounds.pack-fire", log);
        g.packReload = SoundSpec.list(list(s, base, d, "sounds.pack-reload"), "guns.yml: " + id + ".sounds.pack-reload", log);
        g.packEmpty = SoundSpec.list(list(s, base, d, "sounds.pack-empty"), "guns.yml: " + id + ".sounds.pack-empty", log);
        g.silenced = SoundSpec.list(list(s, base, d, "sounds.silenced"), "guns.yml: " + id + ".sounds.silenced", log);
        g.packSilenced = SoundSpec.list(list(s, base, d, "sounds.pack-silenced"), "guns.yml: " + id + ".sounds.pack-silenced", log);

        // akimbo reads the gun's own key only
        g.akimbo = s != null && s.getBoolean("akimbo", false);
        // Reads the gun and its base only.
        g.silencedModel = (int) num(s, base, null, "silenced-model", 0);
        // The value is read in seconds and clamped before the conversion to ticks.
        g.silencerTicks = (int) Math.round(Math.max(0.25, Math.min(10.0, num(s, base, null, "silencer-time", 2.0))) * 20);

        // An unset key gives an immutable empty list, and a scalar gives a one-line lore.
        g.lore = list(s, base, null, "lore");

        return g;
    }

    // --- layered lookups: the gun, its built-in base, then the family -------------------

    private static boolean has(ConfigurationSection s, String key) {
        // A null section counts as not having the key, which lets callers pass layers that may be
        // absent.
        return s != null && s.isSet(key);
    }

    private static String str(ConfigurationSection s, ConfigurationSection base, String key, String fallback) {
        // Any type is turned into text, so a present value always wins over the layers after it.
        if (has(s, key)) return String.valueOf(s.get(key));
        if (has(base, key)) return String.valueOf(base.get(key));
        return fallback;
    }

    private static boolean bool(ConfigurationSection s, ConfigurationSection base, String key, boolean fallback) {
        if (has(s, key)) return s.getBoolean(key);
        if (has(base, key)) return base.getBoolean(key);
        return fallback;
    }

    private static double num(ConfigurationSection s, ConfigurationSection base, ConfigurationSection d,
                              String key, double fallback) {
        for (ConfigurationSection from : new ConfigurationSection[] {s, base, d}) {
            // A value that is present but not numeric is skipped, and the lookup moves to the next
            // layer: damage set to "high" on the gun falls through to the base or the family.
            if (has(from, key) && (from.isDouble(key) || from.isInt(key) || from.isLong(key)))
                return from.getDouble(key);
        }
        return fallback;
    }

    private static List<String> list(ConfigurationSection s, ConfigurationSection base, ConfigurationSection d, String key) {
        for (ConfigurationSection from : new ConfigurationSection[] {s, base, d}) {
            if (!has(from, key)) continue;
            // A present key ends the search even when it is not a list; a scalar is wrapped as a
            // one-element list.
            return from.isList(key) ? from.getStringList(key) : Collections.singletonList(String.valueOf(from.get(key)));
        }
        return Collections.emptyList();
    }
}
