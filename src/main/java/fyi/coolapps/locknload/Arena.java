/*
 * Holds one arena's layout and match options in mutable fields, with read() building an instance
 * from a configuration section and write() storing it back. read() cleans input as it goes: short
 * coordinate lists become null, the radius is held to at least 8 and a zone's half extent to at
 * least 1, loadout names are trimmed and lowercased, and portal parts are kept only when the parts
 * they depend on exist. write() stores default values as null so those keys are removed, and
 * rounds coordinates to two decimals. ready(), bomb(), zoneAt(), spawn() and loadout() answer
 * match logic from these fields.
 */
package fyi.coolapps.locknload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * One named arena: a center block, two team spawns, an optional pair of bomb
 * zones, loadouts, a portal and ground weapon spots, read from and written to
 * a configuration section.
 */
final class Arena {

    final String name;

    // The center block.
    int x;
    int y;
    int z;

    int radius = 48;

    // Spawn of team A / team B as {x, y, z, yaw, pitch}; null = unset.
    double[] a;
    double[] b;
    // "kills" or "bomb".
    String mode = "kills";
    // Bomb sites A/B as {x, y, z, half extent}; null = unset.
    final double[][] zones = new double[2][];
    boolean painted;
    // Offer the loadout menu.
    boolean menu = true;
    // The shared loadout.
    final List<String> loadout = new ArrayList<>();
    // Per-team loadouts; an empty one falls back to the shared loadout above.
    final List<String> loadoutA = new ArrayList<>();
    final List<String> loadoutB = new ArrayList<>();
    String from = "";
    String built = "";

    // The portal: its world, position, sign position and box {x0,y0,z0,x1,y1,z1}.
    String portalWorld;
    double[] portal;
    double[] portalSign;
    int[] portalBox;

    boolean quick;

    // Weapon spots on the ground, each {x,y,z,gun}.
    final List<Spot> ground = new ArrayList<>();
    // Swap range in blocks; 0 is off.
    double swapRadius;

    /**
     * A ground weapon spot, stored in the configuration as one "x,y,z,gun" string.
     */
    static final class Spot {
        final double x;
        final double y;
        final double z;
        final String gun;
        Spot(double x, double y, double z, String gun) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.gun = gun;
        }
        static Spot read(String csv) {
            String[] p = csv == null ? new String[0] : csv.split(",");
            // Fewer than four fields, or a null string, gives null, which read() skips; fields
            // after the fourth are ignored.
            if (p.length < 4) return null;
            try {
                return new Spot(Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()),
                        Double.parseDouble(p[2].trim()), p[3].trim().toLowerCase(Locale.ROOT));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        String write() {
            // Each coordinate is rounded to two decimals: 10.456 becomes round(1045.6) = 1046, so
            // 10.46.
            return Math.round(x * 100) / 100.0 + "," + Math.round(y * 100) / 100.0 + ","
                    + Math.round(z * 100) / 100.0 + "," + gun;
        }
    }

    // The loadout for a side: its own if set, else the shared. Side 0 is team A.
    List<String> loadout(int side) {
        List<String> mine = side == 0 ? loadoutA : loadoutB;
        return mine.isEmpty() ? loadout : mine;
    }

    boolean ownLoadout() {
        // True when any of the three lists has entries, shared or per team.
        return !loadout.isEmpty() || !loadoutA.isEmpty() || !loadoutB.isEmpty();
    }

    Arena(String name) {
        this.name = name;
    }

    /**
     * Only both spawns are needed; bomb zones are checked separately by bomb().
     */
    boolean ready() {
        return a != null && b != null;
    }

    boolean bomb() {
        // A bomb-mode arena with either zone unset reports false here, so callers treat it as not
        // a bomb match.
        return "bomb".equals(mode) && zones[0] != null && zones[1] != null;
    }

    /** The index of the bomb zone containing {@code at}, or -1. */
    int zoneAt(Location at) {
        for (int i = 0; i < 2; i++) {
            double[] z = zones[i];
            // A zone is a square of half extent z[3] around its x and z, plus 3 blocks up or down;
            // for zone {100,64,50,4}, (103.5,66,47) has dx 3.5, dz 3, dy 2 and is inside. Zone A
            // is tested first, so an overlap returns 0.
            if (z != null && Math.abs(at.getX() - z[0]) <= z[3]
                    && Math.abs(at.getZ() - z[2]) <= z[3] && Math.abs(at.getY() - z[1]) <= 3.0) {
                return i;
            }
        }
        return -1;
    }

    /** The middle of the center block. */
    Location center(World instance) {
        // The half-block offsets centre the location on the block in x and z; y stays at the
        // block's base.
        return new Location(instance, x + 0.5, y, z + 0.5);
    }

    /** The spawn for a side, or the center when unset. */
    Location spawn(World instance, int side) {
        double[] s = side == 0 ? a : b;
        // Yaw and pitch are stored as doubles and cast back to float here.
        return s == null ? center(instance)
                : new Location(instance, s[0], s[1], s[2], (float) s[3], (float) s[4]);
    }

    /** Sets the spawn of a side to the given location. */
    void spawn(int side, Location at) {
        double[] s = {at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch()};
        if (side == 0) a = s;
        else b = s;
    }

    static Arena read(String name, ConfigurationSection s) {
        Arena arena = new Arena(name);
        arena.x = s.getInt("x");
        // When missing, y defaults to 64 while x and z fall to 0.
        arena.y = s.getInt("y", 64);
        arena.z = s.getInt("z");
        arena.radius = Math.max(8, s.getInt("radius", 48));
        arena.a = point(s.getDoubleList("a"));
        arena.b = point(s.getDoubleList("b"));
        // Any value other than "bomb" in any case is stored as "kills", so elsewhere mode only
        // needs exact comparisons.
        arena.mode = "bomb".equalsIgnoreCase(s.getString("mode", "kills")) ? "bomb" : "kills";
        arena.zones[0] = zone(s.getDoubleList("zone-a"));
        arena.zones[1] = zone(s.getDoubleList("zone-b"));
        arena.painted = s.getBoolean("painted", false);
        arena.menu = s.getBoolean("menu", true);
        for (String g : s.getStringList("loadout")) {
            if (!g.trim().isEmpty()) arena.loadout.add(g.trim().toLowerCase(Locale.ROOT));
        }
        for (String g : s.getStringList("loadout-a")) {
            if (!g.trim().isEmpty()) arena.loadoutA.add(g.trim().toLowerCase(Locale.ROOT));
        }
        for (String g : s.getStringList("loadout-b")) {
            if (!g.trim().isEmpty()) arena.loadoutB.add(g.trim().toLowerCase(Locale.ROOT));
        }
        arena.from = s.getString("from", "");
        arena.built = s.getString("built", "");
        arena.portalWorld = s.getString("portal.world", null);
        List<Double> pa = s.getDoubleList("portal.at");
        // The portal needs its world and at least four numbers; the sign and box are read only
        // when the portal exists.
        arena.portal = arena.portalWorld != null && pa.size() >= 4
                ? new double[] {pa.get(0), pa.get(1), pa.get(2), pa.get(3)} : null;
        List<Double> ps = s.getDoubleList("portal.sign");
        arena.portalSign = arena.portal != null && ps.size() >= 3
                ? new double[] {ps.get(0), ps.get(1), ps.get(2)} : null;
        List<Integer> pb = s.getIntegerList("portal.box");
        arena.portalBox = arena.portal != null && pb.size() >= 6
                ? new int[] {pb.get(0), pb.get(1), pb.get(2), pb.get(3), pb.get(4), pb.get(5)} : null;
        arena.quick = s.getBoolean("quick", false);
        for (String g : s.getStringList("ground")) {
            Spot sp = Spot.read(g);
            if (sp != null) arena.ground.add(sp);
        }
        // A negative swap radius is clamped to 0, which turns swapping off.
        arena.swapRadius = Math.max(0, s.getDouble("swap-radius", 0));
        return arena;
    }

    void write(ConfigurationSection s) {
        s.set("x", x);
        s.set("y", y);
        s.set("z", z);
        s.set("radius", radius);
        s.set("a", a == null ? null : list(a));
        s.set("b", b == null ? null : list(b));
        s.set("mode", mode);
        s.set("zone-a", zones[0] == null ? null : list(zones[0]));
        s.set("zone-b", zones[1] == null ? null : list(zones[1]));
        // Defaults (painted false, menu true, quick false, empty lists and strings, swap radius 0)
        // are written as null, which removes the key from the section.
        s.set("painted", painted ? Boolean.TRUE : null);
        s.set("menu", menu ? null : Boolean.FALSE);
        // The lists are copied, so the section holds no reference to this arena's live lists.
        s.set("loadout", loadout.isEmpty() ? null : new ArrayList<String>(loadout));
        s.set("loadout-a", loadoutA.isEmpty() ? null : new ArrayList<String>(loadoutA));
        s.set("loadout-b", loadoutB.isEmpty() ? null : new ArrayList<String>(loadoutB));
        s.set("from", from.isEmpty() ? null : from);
        s.set("built", built.isEmpty() ? null : built);
        // The whole portal subsection is cleared first, so a sign or box that is now unset does
        // not linger from an earlier save.
        s.set("portal", null);
        if (portal != null && portalWorld != null) {
            s.set("portal.world", portalWorld);
            s.set("portal.at", list(portal));
            if (portalSign != null) s.set("portal.sign", list(portalSign));
            if (portalBox != null) {
                s.set("portal.box", Arrays.asList(portalBox[0], portalBox[1],
                        portalBox[2], portalBox[3], portalBox[4], portalBox[5]));
            }
        }
        s.set("quick", quick ? Boolean.TRUE : null);
        List<String> gs = new ArrayList<>();
        for (Spot sp : ground) gs.add(sp.write());
        s.set("ground", gs.isEmpty() ? null : gs);
        s.set("swap-radius", swapRadius > 0 ? swapRadius : null);
    }

    private static double[] zone(List<Double> l) {
        if (l == null || l.size() < 4) return null;
        // The half extent is held to at least 1 block.
        return new double[] {l.get(0), l.get(1), l.get(2), Math.max(1, l.get(3))};
    }

    private static double[] point(List<Double> l) {
        if (l == null || l.size() < 3) return null;
        // The point is padded to five values, so [10,64,-3] becomes {10,64,-3,0,0} with yaw and
        // pitch 0; entries past the fifth are ignored.
        double[] p = new double[5];
        for (int i = 0; i < 5 && i < l.size(); i++) p[i] = l.get(i);
        return p;
    }

    private static List<Double> list(double[] p) {
        List<Double> l = new ArrayList<>();
        // As with Spot, 3.14159 becomes round(314.159) / 100 = 3.14, so each save and load keeps
        // only two decimals.
        for (double v : p) l.add(Math.round(v * 100) / 100.0); // stays human-readable
        return l;
    }
}
