/*
 * Decides whether a player hears a voice cue, and which one, then plays it through Bukkit. kill()
 * turns a kill's multi-kill count, streak and flags into a cue name. say() then checks that cue
 * against the settings switch, a random draw for kill cues, the configured sound id and the
 * player's resource pack state before playing it. sayLater() runs say() a number of ticks later
 * and looks the player up again by UUID. The one Random is the only state the calls share.
 */
package fyi.coolapps.locknload;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;

/**
 * The voice cues: a callout for kills and a call for round and match events.
 * Each cue maps to a sound id from the settings, or to lockload:announcer.<event>
 * by default. Kill cues are only played at the configured chance unless listed
 * as always; the other calls always play.
 */
final class Announcer {

    static final String KILL = "kill";
    static final String HEADSHOT = "headshot";
    static final String FIRST_BLOOD = "first_blood";
    static final String DOUBLE_KILL = "double_kill";
    static final String TRIPLE_KILL = "triple_kill";
    static final String MULTI_KILL = "multi_kill";
    static final String RAMPAGE = "rampage";
    static final String DOMINATING = "dominating";
    static final String UNSTOPPABLE = "unstoppable";
    static final String PAYBACK = "payback";
    static final String LAST_MAN = "last_man";
    static final String ROUND_START = "round_start";
    static final String ROUND_WON = "round_won";
    static final String ROUND_LOST = "round_lost";
    static final String MATCH_OVER = "match_over";
    static final String PLANTED = "planted";
    static final String DEFUSED = "defused";

    static final long MULTI_MS = 4000L;

    private final LockNLoad plugin;

    Announcer(LockNLoad plugin) {
        this.plugin = plugin;
    }

    // The cues that count as a kill; only these are sampled, the other calls play every time.
    static final Set<String> KILLS = new HashSet<>(Arrays.asList(KILL, HEADSHOT, FIRST_BLOOD,
            DOUBLE_KILL, TRIPLE_KILL, MULTI_KILL, RAMPAGE, DOMINATING, UNSTOPPABLE, PAYBACK));

    private final Random random = new Random();

    /**
     * Plays one cue for {@code p}. The default sound id is lockload:announcer.{@code <event>}.
     * A disabled announcer, an empty sound id or a sampled-out kill stays silent.
     */
    void say(Player p, String event) {
        Settings s = plugin.settings();
        if (p == null || !s.announcer) {
            return;
        }
        // Kill cues not listed as always are sampled: nextDouble() is in [0,1), so a chance of
        // 0.25 lets a draw of 0.1 play and a draw of 0.6 stay silent, about one kill in four; a
        // chance of 1.0 plays every time and 0 never does.
        if (KILLS.contains(event) && !s.announcerAlways.contains(event)
                && random.nextDouble() >= s.announcerChance) {
            return;
        }
        // containsKey rather than a null check on get(), so a key mapped to an empty or null id
        // silences the cue instead of falling back to the default id.
        String id = s.announcerSounds.containsKey(event)
                ? s.announcerSounds.get(event)
                : "lockload:announcer." + event;
        if (id == null || id.isEmpty()) {
            return;
        }
        // A lockload:* cue is only audible to players whose resource pack is loaded.
        if (id.startsWith("lockload:")
                && (plugin.pack() == null || plugin.pack().state(p.getUniqueId()) != Pack.State.LOADED)) {
            return;
        }
        p.playSound(p.getLocation(), id, SoundCategory.VOICE,
                (float) s.announcerVolume, 1.0f);
    }

    /** Plays a cue after the given number of ticks, if the player is still online. */
    void sayLater(Player p, String event, long ticks) {
        if (p == null) {
            return;
        }
        UUID id = p.getUniqueId();
        // Only the UUID is captured, so a player who left during the delay resolves to null and
        // say() returns early.
        Bukkit.getScheduler().runTaskLater(plugin, () -> say(Bukkit.getPlayer(id), event), ticks);
    }

    /**
     * Maps a kill to its callout. {@code multi} is the chained kill count,
     * {@code streak} the kill streak; the higher-priority cue wins.
     */
    static String kill(int multi, int streak, boolean firstBlood, boolean head, boolean payback) {
        // The order of the checks is the priority, and streaks match exactly, so their calls fire
        // only at 5, 7 and 10; for example multi 2 with streak 5 gives double_kill, and multi 1,
        // streak 6 with a headshot gives headshot.
        if (multi >= 4) return MULTI_KILL;
        if (multi == 3) return TRIPLE_KILL;
        if (multi == 2) return DOUBLE_KILL;
        if (streak == 10) return UNSTOPPABLE;
        if (streak == 7) return DOMINATING;
        if (streak == 5) return RAMPAGE;
        if (firstBlood) return FIRST_BLOOD;
        if (head) return HEADSHOT;
        if (payback) return PAYBACK;
        return KILL;
    }
}
