/*
 * Turns sound entries written as a key, an optional volume and an optional pitch into immutable
 * SoundSpec values. parse normalises the key through Compat.soundKey, checks it against a pattern
 * and adds the minecraft namespace when none is given. It clamps volume to 0..16 and pitch to
 * 0.5..2. list applies parse to each entry and keeps the valid ones in order. The play overloads
 * send the sounds in the PLAYERS category to everyone at a point, to each nearby player by whether
 * they have the pack, or to one player.
 */
package fyi.coolapps.locknload;

import java.util.ArrayList;
import java.util.List;

/**
 * A sound named in config.yml. One syntax everywhere a sound can be written:
 *
 *     entity.generic.explode          default volume 1, default pitch 1
 *     bell 0.8                        volume only
 *     entity.tnt.primed 0.8 1.6       volume, pitch
 *
 * Namespaced keys (custom/chime in a pack) work too. Values are clamped; mistakes warn and the
 * entry is skipped.
 */
final class SoundSpec {

    /**
     * An optional namespace ending in a colon, then a path of lower-case letters, digits,
     * underscores, dots, slashes or hyphens; upper-case letters and spaces do not match.
     */
    private static final java.util.regex.Pattern KEY =
        java.util.regex.Pattern.compile("([a-z0-9_.-]+:)?[a-z0-9_./-]+");

    final String key;
    final float volume;
    final float pitch;

    private SoundSpec(String key, float volume, float pitch) {
        this.key = key;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** One entry, or null after a warning when it is not a sound. */
    static SoundSpec parse(String entry, String where, java.util.logging.Logger log) {
        // Splits on runs of whitespace or commas, so "bell,0.8" and "bell 0.8" both give two
        // parts; a null entry gives no parts and is rejected below.
        String[] parts = entry == null ? new String[0] : entry.trim().split("[\\s,]+");
        // The name goes through Compat before the format check.
        String key = parts.length == 0 ? null : Compat.soundKey(parts[0]);
        if (key == null || !KEY.matcher(key).matches()) {
            log.warning(where + ": \"" + entry + "\" is not a sound (example: entity.generic.explode 0.8 1.6); skipped.");
            return null;
        }
        // "bell" becomes "minecraft:bell", while "custom:chime" keeps its namespace.
        if (key.indexOf(':') < 0) key = "minecraft:" + key; // no namespace means vanilla
        // Part 1 is the volume (default 1, range 0..16) and part 2 the pitch (default 1, range
        // 0.5..2); any parts after those are ignored.
        return new SoundSpec(key,
            (float) number(parts, 1, 1.0, 0.0, 16.0, where, log),
            (float) number(parts, 2, 1.0, 0.5, 2.0, where, log));
    }

    /** The valid entries, in the order given. */
    static List<SoundSpec> list(List<String> entries, String where, java.util.logging.Logger log) {
        List<SoundSpec> out = new ArrayList<>();
        for (String entry : entries) {
            SoundSpec s = parse(entry, where, log);
            if (s != null) out.add(s);
        }
        return out;
    }

    private static double number(String[] parts, int at, double fallback, double min, double max,
                                 String where, java.util.logging.Logger log) {
        // A missing part returns the fallback without a warning; a present but unparseable one
        // such as "loud" warns, and a pitch of 3 is clamped to 2.0.
        if (parts.length <= at) return fallback;
        try {
            return Math.max(min, Math.min(max, Double.parseDouble(parts[at])));
        } catch (NumberFormatException e) {
            log.warning(where + ": \"" + parts[at] + "\" is not a number; using "
                + String.format(java.util.Locale.ROOT, "%.1f", fallback) + ".");
            return fallback;
        }
    }

    /** Play every sound at a point, each volume scaled by the given factor. */
    static void play(List<SoundSpec> sounds, org.bukkit.Location at, double volume) {
        // With no world there is nowhere to play, so nothing is sent.
        if (at.getWorld() == null) return;
        for (SoundSpec s : sounds) {
            at.getWorld().playSound(at, s.key, org.bukkit.SoundCategory.PLAYERS,
                (float) (s.volume * volume), s.pitch);
        }
    }

    /** Two lists for two audiences: who has the pack, and who does not. */
    static void play(List<SoundSpec> plain, List<SoundSpec> packed, org.bukkit.Location at,
                     java.util.function.Predicate<org.bukkit.entity.Player> hasPack) {
        if (at.getWorld() == null) return;
        // With no pack-specific list everyone hears the plain list through the world, at full
        // volume.
        if (packed.isEmpty()) { play(plain, at, 1.0); return; }
        // Each player within reach (16 blocks, more for volumes above 1) hears the list for their pack.
        for (org.bukkit.entity.Player p : at.getWorld().getPlayers()) {
            for (SoundSpec s : hasPack.test(p) ? packed : plain) {
                // Reach grows with volume: 1.0 or less gives 16 blocks and 2.0 gives 32, compared
                // as squared distances, so 32 blocks means 1024.
                double reach = 16.0 * Math.max(1.0, s.volume);
                if (p.getLocation().distanceSquared(at) <= reach * reach)
                    p.playSound(at, s.key, org.bukkit.SoundCategory.PLAYERS, s.volume, s.pitch);
            }
        }
    }

    /** Play them for one player at their location. */
    static void play(List<SoundSpec> sounds, org.bukkit.entity.Player to) {
        // Each sound is played at the player's current location and only that player hears it.
        for (SoundSpec s : sounds) to.playSound(to.getLocation(), s.key,
            org.bukkit.SoundCategory.PLAYERS, s.volume, s.pitch);
    }
}
