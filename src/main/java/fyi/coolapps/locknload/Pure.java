/*
 * Stateless maths for combat and display. It covers armour reduction and its inverse for
 * penetration, range falloff, hit zones and headshots, zoom steps, random shot spread inside a
 * cone, fire rate per tick, text progress bars, id cleaning and wildcard name matching. Every
 * method depends only on its arguments, and spread draws its randomness from the Random passed in.
 */
package fyi.coolapps.locknload;

import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Plain maths with no Bukkit types, no server and no clock.
 */
final class Pure {

    /** Body zones returned by zone(). */
    static final int HEAD = 0, CHEST = 1, STOMACH = 2, LEGS = 3;

    private Pure() {
    }

    /**
     * Damage left after armour, per Minecraft's armour formula, with armour capped at 30 and
     * toughness at 20.
     */
    static double afterArmor(double damage, double armor, double toughness) {
        if (damage <= 0) return 0;
        // Armour and toughness are clamped first; reduction is max(armor / 5, armor - 4·damage /
        // (toughness + 8)), capped at 20. Damage 10, armour 20, toughness 0 gives max(4, 15) = 15,
        // so 10·(1 - 15/25) = 4 gets through.
        double reduction = Math.min(20, Math.max(Math.max(0, Math.min(30, armor)) / 5.0,
                Math.max(0, Math.min(30, armor)) - 4.0 * damage / (Math.max(0, Math.min(20, toughness)) + 8.0)));
        return damage * (1.0 - reduction / 25.0);
    }

    /**
     * The raw damage that, after armour, leaves what plain armour would let through plus the
     * fraction PENETRATION of what it would block. Found by bisection over afterArmor.
     */
    static double throughArmor(double damage, double armor, double toughness, double penetration) {
        double p = Math.max(0, Math.min(1, penetration));
        if (damage <= 0 || armor <= 0 || p <= 0) return Math.max(0, damage);
        // With the numbers above and penetration 0.5, want is 4 + 6·0.5 = 7.
        double want = afterArmor(damage, armor, toughness) + (damage - afterArmor(damage, armor, toughness)) * p;
        double lo = damage; // lower bound: the answer is at least the original damage
        double hi = damage * 5 + 1;
        while (afterArmor(hi, armor, toughness) < want && hi < 1_000_000) hi *= 2;
        // Forty halvings shrink the interval by a factor of about 10^12.
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) / 2;
            if (afterArmor(mid, armor, toughness) < want) lo = mid;
            else hi = mid;
        }
        return (lo + hi) / 2;
    }

    /** Damage multiplier over distance: 1 up to full, falling linearly to atMax at max. */
    static double falloff(double distance, double full, double max, double atMax) {
        if (max <= full || distance <= full) return 1;
        if (distance >= max) return atMax;
        // Full 10, max 50, atMax 0.4, distance 30 gives 1 - 0.6·20/40 = 0.7.
        return 1 - (1 - atMax) * (distance - full) / (max - full);
    }

    /** Which body zone a hit landed in, from how far up the player's height the hit point is. */
    static int zone(double hitY, double feetY, double headY, double headLine) {
        double height = headY - feetY;
        // A zero or negative height cannot be divided, so the hit counts as CHEST.
        if (height <= 0) return CHEST;
        double fromFeet = (hitY - feetY) / height;
        // A headLine of 0.2 makes the top 20% the head; below that, under 37.5% of the height is
        // LEGS, under 50% is STOMACH, the rest CHEST.
        if (headLine > 0 && fromFeet >= 1 - headLine) return HEAD;
        if (fromFeet < 0.375) return LEGS;
        return fromFeet < 0.5 ? STOMACH : CHEST;
    }

    /** Whether a hit point is in the top slice (fraction line) of the player's height. */
    static boolean head(double hitY, double feetY, double eyeY, double line) {
        double height = eyeY - feetY;
        // The slice is measured down from the eyes, as a fraction of the feet-to-eye height.
        return height > 0 && line > 0 && hitY >= eyeY - height * line;
    }

    /** The zoom step 0..6 for a zoom factor, or -1 when not zoomed. */
    static int zoomLevel(double fov) {
        if (fov <= 1.02) return -1;
        double multiplier = 1.0 / Math.min(2.0, fov);
        // fov 1.5 gives multiplier 0.667, (1 - 0.667)/0.075 ≈ 4.4, rounded 4, minus 1 = 3; fov is
        // capped at 2, which gives 6.
        return Math.max(0, Math.min(6, (int) Math.round((1 - multiplier) / 0.075) - 1));
    }

    /**
     * Turns a unit direction by a random angle within a cone of the given degrees and returns
     * the new unit direction.
     */
    static double[] spread(double dx, double dy, double dz, double degrees, Random random) {
        if (degrees <= 0) {
            return new double[] {dx, dy, dz};
        }
        // u: a unit vector perpendicular to the direction
        double ux = Math.abs(dy) < 0.99 ? -dz : 1;
        double uy = 0;
        double uz = Math.abs(dy) < 0.99 ? dx : 0;
        double ulen = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ulen;
        uy /= ulen;
        uz /= ulen;
        // v = cross(d, u)
        double vx = dy * uz - dz * uy;
        double vy = dz * ux - dx * uz;
        double vz = dx * uy - dy * ux;
        // The square root spreads the angle so points cover the cone area evenly; the next line
        // scales it again by 0.5 to 1.
        double angle = Math.toRadians(degrees) * Math.sqrt(random.nextDouble());
        angle *= 0.5 + 0.5 * random.nextDouble();
        double around = random.nextDouble() * Math.PI * 2;
        // Adding tan(angle) along a unit perpendicular tilts the unit direction by exactly that
        // angle before normalising.
        double tan = Math.tan(angle);
        double a = Math.cos(around) * tan;
        double b = Math.sin(around) * tan;
        double x = dx + ux * a + vx * b;
        double y = dy + uy * a + vy * b;
        double z = dz + uz * a + vz * b;
        double len = Math.sqrt(x * x + y * y + z * z);
        return new double[] {x / len, y / len, z / len};
    }

    /** Shots per tick from rounds per minute, clamped to 0.01..2400. */
    static double perTick(double rpm) {
        // 1200 ticks make a minute at 20 ticks per second, so 600 rpm gives 0.5 shots per tick.
        return Math.max(0.01, Math.min(2400, rpm)) / 1200.0;
    }

    /** A [|||...] progress bar. */
    static String bar(double progress, int width) {
        // Progress 0.5 at width 10 fills 5 of the 10 cells.
        int filled = (int) Math.round(Math.max(0, Math.min(1, progress)) * width);
        StringBuilder out = new StringBuilder(width + 2).append('[');
        for (int i = 0; i < width; i++) {
            out.append(i < filled ? '|' : '.');
        }
        return out.append(']').toString();
    }

    /** Trimmed, lower-case id of 1 to 40 characters from [a-z0-9._-], or null. */
    static String id(String raw) {
        if (raw == null) {
            return null;
        }
        String cut = raw.trim().toLowerCase(Locale.ROOT);
        // matches needs the whole string to fit, so an id of 41 characters, a space or an accent
        // gives null.
        return cut.matches("[a-z0-9._-]{1,40}") ? cut : null;
    }

    /**
     * '*' is a wildcard (*BOMB*), a plain name matches exactly. Case-insensitive.
     */
    static boolean wild(String pattern, String name) {
        String p = pattern.trim().toUpperCase(Locale.ROOT);
        String n = name.toUpperCase(Locale.ROOT);
        if (p.indexOf('*') < 0) {
            return p.equals(n);
        }
        StringBuilder re = new StringBuilder();
        // The -1 limit keeps empty leading and trailing parts, so *BOMB* becomes quote(""), .*,
        // quote(BOMB), .*, quote(""); quoting makes every other character literal.
        for (String part : p.split("\\*", -1)) {
            if (re.length() > 0) re.append(".*");
            re.append(Pattern.quote(part));
        }
        return n.matches(re.toString());
    }
}
