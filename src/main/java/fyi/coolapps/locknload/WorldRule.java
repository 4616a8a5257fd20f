/*
 * The worlds: rule of config.yml, which says in which worlds guns may be used.
 */
package fyi.coolapps.locknload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Guns work in every world except those listed, or only in those listed. */
final class WorldRule {

    enum Mode { EXCEPT, ONLY }

    private final Mode mode;
    /** Trimmed, lower-cased, without blanks. */
    private final List<String> worlds = new ArrayList<>();

    WorldRule(Mode mode, List<String> worlds) {
        this.mode = mode;
        for (String w : worlds) if (!w.trim().isEmpty()) this.worlds.add(w.trim().toLowerCase(Locale.ROOT));
    }

    /** The mode a word names, or null for any other word. */
    static Mode mode(String word) {
        String w = word == null ? "" : word.trim().toLowerCase(Locale.ROOT);
        return w.equals("except") ? Mode.EXCEPT : w.equals("only") ? Mode.ONLY : null;
    }

    /** Whether guns work in this world. */
    boolean applies(String world) {
        boolean listed = world != null && worlds.contains(world.toLowerCase(Locale.ROOT));
        return mode == Mode.ONLY ? listed : !listed;
    }
}
