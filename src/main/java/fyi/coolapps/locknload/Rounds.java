/*
 * Runs bomb-defuse rounds inside a match, keeping each match's round in a State object on m.round
 * that begin creates and clear discards. second(), called once a second, counts down FREEZE, LIVE
 * and OVER, deals new rounds and keeps the bomb with an attacker. tick(), called every two ticks,
 * burns the fuse, advances defuse and plant meters and re-aims spectators. onUse records who is
 * defusing or starting a plant, and onConsume finishes a plant through a scheduled task. The rest of
 * the plugin reports deaths, joins, leaves, passes and pickups through fell, came, left, pass,
 * gone and pickup; end scores a round, and the OVER countdown then starts the next round or ends
 * the match.
 */
package fyi.coolapps.locknload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Bomb defuse rounds: side 0 carries a bomb and plants it at a site, side 1
 * tries to defuse it. A round ends when the bomb goes off, is defused, the
 * clock runs out or one side has nobody standing.
 */
final class Rounds implements Listener {
    /** Hotbar slot the bomb goes into. */
    static final int BOMB_SLOT = 7;

    /** Stages of one round. */
    enum Stage {
        /** Everyone frozen in place and buying. */
        FREEZE,
        /** Open fight. Side 0 can plant. */
        LIVE,
        /** The bomb sits in {@link State#planted}. */
        PLANTED,
        /** Result on screen. */
        OVER
    }

    /**
     * Everything one arena knows about the round it is playing. Created by
     * {@link #begin}, thrown away by {@link #clear}.
     */
    static final class State {
        /**
         * Starts at OVER, and newRound sets FREEZE right after begin creates the state. end only
         * acts when the stage is not OVER, so a second end in the same round scores nothing.
         */
        Stage stage = Stage.OVER;
        /** Which round this is, starting at 1. */
        int number;
        /** Rounds won, indexed by side. A swap exchanges the cells. */
        final int[] wins = new int[2];
        /** Countdown in seconds, meaning depends on the stage. */
        int left;
        /** {@code arenas.now()} when the round goes live. */
        int liveAt;

        /** Sides have already been traded. Never happens twice in one match. */
        boolean swapped;
        /** This is the round that decides the match. */
        boolean last;

        /** Who carries the bomb, null while it is dropped or planted. */
        UUID carrier;
        /** The loose bomb and where it sits, null while held or planted. */
        Item dropped;
        /**
         * Kept apart from the entity so spawnDropped can rebuild the loose bomb at the same spot.
         * While it is non-null, second() never hands out a fresh bomb.
         */
        Location droppedAt;

        /** The planted block, null before plant and after detonation. */
        Block planted;
        /** Index into {@link #ZONES} of the site the bomb was planted at. */
        int zone = -1;
        /** Ticks until detonation. */
        int fuse;
        /** Who is holding the bomb to plant, null if nobody. */
        UUID planting;
        /** What tick {@link #planting} started on, drives the plant progress. */
        int plantingSince;
        /** Whether the plant meter is on screen, so it is cleared when the hold stops. */
        boolean plantShown;

        /** Last-man callout already spoken for this team, one per round. */
        final boolean[] lastMan = new boolean[2];

        /** Who is defusing the planted bomb, null if nobody. */
        UUID defuser;
        /** Ticks of defuse progress. */
        int defused;
        /** What tick {@link #defuser} last showed a live interaction on. */
        int defuseSeen;

        /** Floor letters marking the sites. */
        final List<Entity> letters = new ArrayList<>();
    }

    /** Site names, indexed by zone. */
    private static final String[] ZONES = {"A", "B"};

    private final LockNLoad plugin;
    private final Arenas arenas;
    /**
     * isBomb tests only for this key in a stack's persistent data, so a bomb is known by the
     * marker and not by its material or name.
     */
    private final NamespacedKey bombKey;

    /** Ticks counted by {@link #tick}, drives plant and defuse timing. */
    private int ticks;

    /**
     * The PlayerInteractEvent a defuse hold already claimed, so modules skip it.
     * Set and cleared inside {@link #onUse} only.
     */
    private PlayerInteractEvent claimed;

    Rounds(LockNLoad plugin, Arenas arenas) {
        this.plugin = plugin;
        this.arenas = arenas;
        // The key is built once per instance. bomb() and isBomb must use the same key, or stacks
        // made earlier stop being recognised.
        this.bombKey = new NamespacedKey(plugin, "bomb");
    }

    // ---- the item ----------------------------------------------------------

    /** A plantable charge, marked so it is recognised anywhere. */
    ItemStack bomb() {
        // The base stack comes from Compat.bombItem, given the plant time setting. onConsume treats
        // the end of this item's use as a finished plant.
        ItemStack bomb = Compat.bombItem(plugin.settings().bombPlant);
        ItemMeta meta = bomb.getItemMeta();
        if (meta != null) {
            // If the configured name is blank once colour codes are stripped, the plain name
            // "Bomb" is used, so the item never shows an empty name.
            meta.setDisplayName(ChatColor.stripColor(plugin.line("arena.bomb.item")).isEmpty()
                    ? "Bomb" : plugin.line("arena.bomb.item"));
            List<String> lore = new ArrayList<>();
            lore.add(plugin.line("arena.bomb.item-how"));
            meta.setLore(lore);
            // Only the presence of this BYTE entry matters to isBomb; its value is never read.
            meta.getPersistentDataContainer().set(bombKey, PersistentDataType.BYTE, (byte) 1);
            // Every ItemFlag value is added at once, hiding all the optional tooltip sections.
            meta.addItemFlags(ItemFlag.values());
            bomb.setItemMeta(meta);
        }
        return bomb;
    }

    /** Whether a stack is one of ours, not merely the same material. */
    boolean isBomb(ItemStack stack) {
        // Null and air stacks are rejected before the meta is read. A stack of the same material
        // without the marker returns false.
        if (stack == null || stack.getType() == Material.AIR) return false;
        ItemMeta meta = stack.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(bombKey, PersistentDataType.BYTE);
    }

    /** Pull the bomb out of any inventory slot, including the off hand. */
    private void takeBomb(Player p) {
        // Slots 0 to 35 are the hotbar and main storage, and the off hand is checked on its own.
        // Every marked stack is removed, so duplicates go too.
        for (int i = 0; i < 36; i++)
            if (isBomb(p.getInventory().getItem(i))) p.getInventory().setItem(i, null);
        if (isBomb(p.getInventory().getItemInOffHand()))
            p.getInventory().setItemInOffHand(null);
    }

    // ---- carrying ----------------------------------------------------------

    /** Give the bomb to someone, whatever they were carrying before goes back too. */
    private void giveBomb(Arenas.Match m, Player p, boolean tell) {
        State st = m.round;
        // Removing any bomb the player already holds first leaves exactly one, in BOMB_SLOT.
        takeBomb(p);
        // The bomb takes its own slot; whatever was there moves elsewhere.
        ItemStack displaced = p.getInventory().getItem(BOMB_SLOT);
        p.getInventory().setItem(BOMB_SLOT, bomb());
        // The stack that sat in BOMB_SLOT goes back into the inventory through addItem instead of
        // being overwritten.
        if (displaced != null && displaced.getType() != Material.AIR)
            p.getInventory().addItem(displaced);
        st.carrier = p.getUniqueId();
        p.sendMessage(plugin.msg("arena.bomb.carrier"));
        // With tell false, as at the round-start deal, only the carrier is told. Otherwise every
        // other online attacker hears who has the bomb.
        if (!tell) return;
        Arenas.Fighter f = m.fighters.get(p.getUniqueId());
        for (Arenas.Fighter o : m.fighters.values()) {
            Player t = Bukkit.getPlayer(o.id);
            // The t != p check keeps the new carrier from getting both the carrier line and the
            // teammate line.
            if (t != null && t != p && o.side == 0)
                t.sendMessage(plugin.msg("arena.bomb.picked", "player", arenas.nameOf(f)));
        }
    }

    /** Drop the bomb where the carrier stands, for another attacker to pick up. */
    private void dropBomb(Arenas.Match m, Player p) {
        State st = m.round;
        takeBomb(p);
        st.carrier = null;
        // The carrier is cleared in every stage, but a loose item is spawned only in FREEZE or
        // LIVE. When PLANTED or OVER, the bomb just leaves the player's inventory.
        if (st.stage != Stage.LIVE && st.stage != Stage.FREEZE) return;
        // The spot is cloned so the stored position stays fixed after the player moves on.
        st.droppedAt = p.getLocation().clone();
        spawnDropped(st);
        Arenas.Fighter f = m.fighters.get(p.getUniqueId());
        for (Arenas.Fighter o : m.fighters.values()) {
            Player t = Bukkit.getPlayer(o.id);
            // A player missing from the fighter map still drops the bomb, but no teammate is told.
            if (t != null && t != p && o.side == 0 && f != null)
                t.sendMessage(plugin.msg("arena.bomb.dropped", "player", arenas.nameOf(f)));
        }
    }

    /** (Re)spawn the loose bomb at {@link State#droppedAt}. */
    private void spawnDropped(State st) {
        // With no stored spot, or a spot with no world, nothing is spawned and dropped keeps its
        // old value.
        if (st.droppedAt == null || st.droppedAt.getWorld() == null) return;
        // The old entity is removed first, so only one loose bomb ever exists.
        if (st.dropped != null) st.dropped.remove();
        // Spawned 0.3 blocks up with zero velocity, so it settles where the carrier stood instead
        // of flying off. The 20-tick pickup delay is also checked by pickup(), which refuses while
        // it runs. It is made invulnerable so damage cannot destroy it.
        st.dropped = st.droppedAt.getWorld().dropItem(st.droppedAt.clone().add(0, 0.3, 0), bomb());
        st.dropped.setVelocity(new Vector(0, 0, 0));
        st.dropped.setPickupDelay(20);
        st.dropped.setInvulnerable(true);
    }

    /**
     * Returns true when the round owns this item and the caller must not
     * handle the pickup at all.
     */
    boolean pickup(Arenas.Match m, Player p, Item item) {
        State st = m.round;
        // Any item other than the tracked loose bomb returns false, so normal pickup rules apply
        // to it.
        if (st == null || st.dropped == null || !item.equals(st.dropped)) return false;
        // The checks below return true without giving the bomb to a non-fighter, a dead fighter, a
        // defender, anyone outside LIVE (FREEZE included) or anyone during the pickup delay. The
        // item stays on the floor.
        Arenas.Fighter f = m.fighters.get(p.getUniqueId());
        // Only a living attacker may pick it up, and only while the round is live.
        if (f == null || f.dead || f.side != 0 || st.stage != Stage.LIVE
                || item.getPickupDelay() > 0) return true;
        // The entity is removed and both drop fields are cleared before giveBomb makes a fresh
        // stack. The picked-up item itself never reaches the inventory.
        st.dropped.remove();
        st.dropped = null;
        st.droppedAt = null;
        giveBomb(m, p, true);
        return true;
    }

    // ---- round flow --------------------------------------------------------

    /** Start the whole game: reset scores, then deal the first round. */
    void begin(Arenas.Match m) {
        // Any earlier round is wiped first: spectators come back, letters go and bombs are taken
        // from inventories.
        clear(m);
        m.round = new State();
        m.score[0] = 0;
        m.score[1] = 0;
        // Kills and deaths reset once per game, not per round.
        for (Arenas.Fighter f : m.fighters.values()) { f.kills = 0; f.deaths = 0; }
        arenas.say(m, plugin.msg("arena.bomb.begun",
                "rounds", String.valueOf(plugin.settings().bombRoundsToWin)));
        // number starts at 0 in a new State, so the first newRound makes it round 1.
        newRound(m);
    }

    /** Set up the next round and hand it over to the freeze. */
    private void newRound(Arenas.Match m) {
        Settings s = plugin.settings();
        State st = m.round;
        // Only round objects are wiped. wins, number, swapped and the letters list carry over.
        clearRound(st);
        // Round one leaves m.locked as it was. From round two on it is set again every round.
        st.number++;
        // The match is locked from round two on.
        if (st.number > 1) m.locked = true;
        arenas.sides(m, false);

        // Sides swap once, at the round numbered bombRoundsToWin.
        if (s.bombSwap && !st.swapped && st.number == s.bombRoundsToWin && s.bombRoundsToWin > 1) {
            // Example: with bombRoundsToWin 7, the swap happens as round 7 begins. The wins cells
            // are exchanged along with every fighter's side, so each team keeps its tally under
            // its new side index. With bombRoundsToWin 1 there is never a swap, and swapped stops
            // a second one.
            st.swapped = true;
            int w = st.wins[0];
            st.wins[0] = st.wins[1];
            st.wins[1] = w;
            for (Arenas.Fighter f : m.fighters.values()) f.side = 1 - f.side;
            arenas.say(m, plugin.msg("arena.bomb.swap"));
        }
        // score is copied from wins after any swap, so the swapped tallies show at once.
        m.score[0] = st.wins[0];
        m.score[1] = st.wins[1];

        st.stage = Stage.FREEZE;
        // A negative freeze acts as 0. liveAt is set ahead to when the freeze should end, and
        // live() stamps it again when the round actually goes live.
        st.left = Math.max(0, s.bombFreeze);
        st.liveAt = arenas.now() + st.left;

        arenas.loot().start(m);

        List<Player> carriers = new ArrayList<>();
        for (Arenas.Fighter f : m.fighters.values()) {
            Player p = Bukkit.getPlayer(f.id);
            if (p == null) continue;
            // Every online fighter is revived, set to adventure mode and placed again. Offline
            // fighters keep whatever dead flag they had.
            f.dead = false;
            arenas.mode(p, GameMode.ADVENTURE);
            arenas.place(p, m, f);
            f.safeUntil = 0;
            // Only online attackers can be dealt the bomb. Math.random() * size floors to an index
            // from 0 to size-1. With no online attacker, nobody gets it now, and second() gives it
            // to the first living attacker later.
            if (f.side == 0) carriers.add(p);
            p.sendTitle(plugin.line("arena.bomb.round", "n", String.valueOf(st.number)),
                    plugin.line(f.side == 0 ? "arena.bomb.round-attack" : "arena.bomb.round-defend"),
                    5, 50, 10);
        }
        // One charge per round, handed at random, never kept between rounds.
        if (!carriers.isEmpty())
            giveBomb(m, carriers.get((int) (Math.random() * carriers.size())), false);

        // Letters are rebuilt every round, after placement.
        letters(m);
        // A freeze of 0 goes live within newRound. Any other length is counted down by second().
        if (st.left == 0) live(m);
    }

    /** Let them play. */
    private void live(Arenas.Match m) {
        State st = m.round;
        st.stage = Stage.LIVE;
        // The round clock is never under 10 seconds, and bar() divides by the same max(10,
        // bombRound) for its progress.
        st.left = Math.max(10, plugin.settings().bombRound);
        st.liveAt = arenas.now();
        for (Arenas.Fighter f : m.fighters.values()) {
            Player p = Bukkit.getPlayer(f.id);
            if (p != null) p.sendTitle("", plugin.line("arena.bomb.go"), 0, 20, 5);
            if (p != null && !f.dead) plugin.announcer().say(p, Announcer.ROUND_START);
        }
        // Last-man flags are reset at go-live. This also clears any flag set by deaths during the
        // freeze.
        st.lastMan[0] = st.lastMan[1] = false;
    }

    /** One second of the round. */
    void second(Arenas.Match m) {
        State st = m.round;
        if (st == null) return;

        // FREEZE and OVER count down to their next step. When LIVE runs out, side 1 wins with
        // reason "time"; otherwise settle checks for a wiped-out side. PLANTED has no per-second
        // step, because tick() burns the fuse.
        if (st.stage == Stage.FREEZE) {
            if (--st.left <= 0) live(m);
        } else if (st.stage == Stage.LIVE) {
            if (--st.left <= 0) end(m, 1, "time");
            else settle(m);
        } else if (st.stage == Stage.OVER) {
            if (--st.left <= 0) {
                // After the deciding round's break the match itself ends; otherwise the next round
                // is dealt. In that case the stage is FREEZE again, and the bomb checks below run
                // in this same call.
                if (st.last) arenas.end(m);
                else newRound(m);
            }
        }

        // Keep track of the bomb: forget a carrier who is gone from the match.
        if (st.stage == Stage.LIVE || st.stage == Stage.FREEZE) {
            // Bomb checks run only in FREEZE and LIVE. A carrier who is offline or now in a
            // different match loses the bomb with no drop, which leaves it to the fallback below.
            Player c = st.carrier == null ? null : Bukkit.getPlayer(st.carrier);
            if (st.carrier != null && (c == null || arenas.matchOf(c) != m)) st.carrier = null;
            if (st.dropped != null) {
                // An entity that is no longer valid, or that fell more than 40 blocks below the
                // arena's y, is rebuilt at droppedAt. Otherwise its age is reset to 1 every
                // second, so it never reaches the despawn age.
                if (!st.dropped.isValid() || st.dropped.getLocation().getY() < m.arena.y - 40) {
                    spawnDropped(st);
                } else {
                    // Keep the loose bomb from despawning.
                    st.dropped.setTicksLived(1);
                }
            } else if (st.carrier == null && st.droppedAt == null) {
                // Nobody carries it and nobody dropped it: the first living
                // attacker gets it.
                for (Arenas.Fighter f : m.fighters.values()) {
                    // Fallback when the bomb is nowhere. The first living attacker in the map's
                    // iteration order gets it, with tell true so teammates hear. If droppedAt is
                    // set while no entity exists, this branch is skipped.
                    Player p = Bukkit.getPlayer(f.id);
                    if (p == null || f.side != 0 || f.dead) continue;
                    giveBomb(m, p, true);
                    break;
                }
            }
        }
    }

    /** End the round as soon as one side has nobody standing. */
    private void settle(Arenas.Match m) {
        State st = m.round;
        // PLANTED is included so that wiping out the defenders after a plant still ends the round.
        if (st.stage != Stage.LIVE && st.stage != Stage.PLANTED) return;
        int[] alive = new int[2];
        for (Arenas.Fighter f : m.fighters.values()) {
            if (f.dead) continue;
            Player p = Bukkit.getPlayer(f.id);
            // Only online fighters with dead unset count, so an offline fighter counts as down.
            if (p != null) alive[f.side]++;
        }
        // Defenders being out is checked first, so if both sides empty at once, side 0 wins with
        // "out".
        if (alive[1] == 0) end(m, 0, "out");
        // Once planted, the attackers being out does not end the round.
        else if (alive[0] == 0 && st.stage == Stage.LIVE) end(m, 1, "out");
    }

    /** End the round in favour of the winning side. */
    private void end(Arenas.Match m, int winner, String why) {
        Settings s = plugin.settings();
        State st = m.round;
        // Returns at once in OVER, so later calls in the same round, such as explode after a
        // settle, cannot score twice.
        if (st.stage == Stage.OVER) return;
        // Any planted block is set to air without physics, and the defuse and plant holds are
        // dropped, before the result is shown.
        if (st.planted != null) st.planted.setType(Material.AIR, false);
        st.planted = null;
        st.defuser = null;
        st.planting = null;
        st.stage = Stage.OVER;
        // The break before the next round lasts at least 1 second.
        st.left = Math.max(1, s.bombBreak);
        st.wins[winner]++;
        m.score[0] = st.wins[0];
        m.score[1] = st.wins[1];
        // The match ends on enough wins or when the round cap is reached.
        int cap = arenas.roundCap(m);
        // last is set on reaching bombRoundsToWin, or at the round cap if the cap is positive.
        // Example: with a cap of 12, round 12 is last whatever the score. A cap of 0 or less means
        // no cap.
        st.last = st.wins[winner] >= s.bombRoundsToWin || (cap > 0 && st.number >= cap);
        // why is one of "time", "out", "exploded" or "defused", and it picks the reason line.
        String reason = plugin.line("arena.bomb.why." + why);
        for (Arenas.Fighter f : m.fighters.values()) {
            Player p = Bukkit.getPlayer(f.id);
            if (p == null) continue;
            p.sendTitle(plugin.line("arena.bomb.round-won", "team", arenas.teamName(winner)),
                    plugin.line("arena.bomb.round-won-sub", "why", reason), 5, 60, 10);
            p.sendMessage(plugin.msg("arena.bomb.round-won-chat",
                    "team", arenas.teamName(winner), "why", ChatColor.stripColor(reason),
                    "a", String.valueOf(st.wins[0]), "b", String.valueOf(st.wins[1])));
            // Each side hears whether it won or lost.
            plugin.announcer().say(p, f.side == winner ? Announcer.ROUND_WON : Announcer.ROUND_LOST);
        }
        // The bar is refreshed so it shows the OVER title and the new score.
        bar(m);
    }

    // ---- death -------------------------------------------------------------

    /** A fighter died during the round. */
    void fell(Arenas.Match m, Player p, Arenas.Fighter f) {
        // Clear a dying defuser's meter.
        if (p.getUniqueId().equals(m.round.defuser)) {
            // Only the defuser's meter needs clearing here. m.round is read without a null check,
            // so fell expects a running round.
            progress(p, null, 0, 0);
            plugin.mod().act(p, ModLink.STOP, 0);
        }
        // settle runs after out() has set dead, so this death counts toward a wiped side.
        out(m, p, f, "arena.bomb.out");
        settle(m);
    }

    /**
     * Take a player out of the round. The bomb is dropped so it can never be
     * lost with its carrier.
     *
     * @param say message key to send, or null for a silent out.
     */
    private void out(Arenas.Match m, Player p, Arenas.Fighter f, String say) {
        State st = m.round;
        // A carrier drops the bomb before turning spectator, so it is never lost with them, though
        // the item only appears in FREEZE or LIVE.
        if (st != null && p.getUniqueId().equals(st.carrier)) dropBomb(m, p);
        if (st != null && p.getUniqueId().equals(st.defuser)) st.defuser = null;
        f.dead = true;
        p.closeInventory();
        // lastMan runs after dead is set, so the count already leaves this fighter out.
        lastMan(m, f.side);
        arenas.unname(f);
        arenas.renew(p);
        // Spectator mode comes after renew and unname, then watchFor attaches the camera.
        arenas.mode(p, GameMode.SPECTATOR);
        if (say != null) p.sendMessage(plugin.msg(say));
        // Point the spectator at a living teammate.
        watchFor(m, p, f);
    }

    /** Announce to the last fighter standing on a side, once per round. */
    private void lastMan(Arenas.Match m, int side) {
        State st = m.round;
        // Does nothing without a round, in OVER, or once this side has had its callout.
        if (st == null || st.stage == Stage.OVER || st.lastMan[side]) return;
        Arenas.Fighter last = null;
        int alive = 0, members = 0;
        for (Arenas.Fighter f : m.fighters.values()) {
            if (f.side != side) continue;
            members++;
            if (!f.dead) { alive++; last = f; }
        }
        // Needs exactly one alive on a side of at least two, so a solo player never gets it.
        // Example: 3 members, 2 dead gives alive 1, and the callout is queued.
        if (alive != 1 || members < 2) return;
        // The flag is set before the call is queued, so later deaths on this side stay silent. The
        // call is delayed 25 ticks.
        st.lastMan[side] = true;
        // Spoken after a short delay.
        plugin.announcer().sayLater(Bukkit.getPlayer(last.id), Announcer.LAST_MAN, 25L);
    }

    /** A fighter came in mid-round: late joiners sit it out unless within the join grace. */
    void came(Arenas.Match m, Player p, Arenas.Fighter f) {
        State st = m.round;
        // Only acts while the match phase is LIVE and a round exists.
        if (st == null || m.phase != Arenas.Phase.LIVE) return;
        // Joining in FREEZE returns without out(), so that fighter plays the round. Joining in
        // OVER waits for newRound.
        if (st.stage == Stage.OVER || st.stage == Stage.FREEZE) return;
        int join = plugin.settings().bombJoin;
        // Example: with bombJoin 15, a join 10 seconds after go-live plays and one 20 seconds
        // after sits out. Any PLANTED join sits out, and so does every LIVE join when bombJoin is
        // 0 or less.
        if (join > 0 && st.stage == Stage.LIVE && arenas.now() - st.liveAt <= join) return;
        out(m, p, f, "arena.bomb.late");
    }

    // ---- the carrier -------------------------------------------------------

    /** During the freeze, hand the bomb from one attacker to another at random. */
    void pass(Arenas.Match m, Player from) {
        State st = m.round;
        if (st == null || m.phase != Arenas.Phase.LIVE) return;
        if (st.stage != Stage.FREEZE) return;
        // If from holds the bomb, it is taken so someone else can have it.
        if (from != null && from.getUniqueId().equals(st.carrier)) {
            takeBomb(from);
            st.carrier = null;
        }
        // Stops if another player still carries it or it lies on the floor.
        if (st.carrier != null || st.dropped != null) return;
        List<Player> attackers = new ArrayList<>();
        for (Arenas.Fighter f : m.fighters.values()) {
            Player p = Bukkit.getPlayer(f.id);
            // from is left out. When from is the only attacker, nobody ends up carrying it, and
            // second() may hand it back to them.
            if (p == null || p == from || f.side != 0 || f.dead) continue;
            attackers.add(p);
        }
        // The new holder is picked uniformly at random and their teammates are told.
        if (!attackers.isEmpty())
            giveBomb(m, attackers.get((int) (Math.random() * attackers.size())), true);
    }

    /** A fighter left the match: leave no bomb behind. */
    void left(Arenas.Match m, Player p, Arenas.Fighter f) {
        State st = m.round;
        if (st == null) return;
        // The carrier drops the bomb as on death, and a leaving defuser ends the hold.
        if (p.getUniqueId().equals(st.carrier)) dropBomb(m, p);
        if (p.getUniqueId().equals(st.defuser)) st.defuser = null;
        // Any other marked stack is removed as well, so no bomb leaves with the player.
        takeBomb(p);
        if (p.getGameMode() == GameMode.SPECTATOR) {
            p.setSpectatorTarget(null);
            arenas.mode(p, GameMode.ADVENTURE);
        }
        // Set to dead so settle and the spectator loop skip them. gone() then runs the wipe-out
        // check.
        f.dead = true;
    }

    /** A fighter vanished: check whether one side is now empty. */
    void gone(Arenas.Match m) {
        if (m.round != null) settle(m);
    }

    /** Whether the player is holding a defuse right now. */
    boolean defusing(Player p) {
        Arenas.Match m = arenas.matchOf(p);
        State st = m == null ? null : m.round;
        // A defuse counts as held only in PLANTED, and only if the last right-click on the bomb
        // was at most 8 ticks ago. tick() uses the same window.
        return st != null && st.stage == Stage.PLANTED
                && p.getUniqueId().equals(st.defuser) && ticks - st.defuseSeen <= 8;
    }

    /**
     * Whether a fighter may buy: during the whole freeze and for
     * {@code bombBuy} seconds after the round goes live.
     */
    boolean buying(Arenas.Match m, Arenas.Fighter f) {
        State st = m.round;
        // With no round or outside the LIVE phase buying is always allowed, and dead fighters can
        // never buy. liveAt is stamped from now() in seconds. Example: bombBuy 20 allows buys
        // while now - liveAt is 0 to 19.
        if (st == null || m.phase != Arenas.Phase.LIVE) return true;
        if (f.dead) return false;
        return st.stage == Stage.FREEZE
                || (st.stage == Stage.LIVE
                && arenas.now() - st.liveAt < plugin.settings().bombBuy);
    }

    /** Whether the current round is over. */
    boolean over(Arenas.Match m) {
        return m.round != null && m.round.stage == Stage.OVER;
    }

    /** Whether something can still happen on the floor. */
    boolean fighting(Arenas.Match m) {
        State st = m.round;
        // True in LIVE and PLANTED; FREEZE and OVER return false.
        return st != null && (st.stage == Stage.LIVE || st.stage == Stage.PLANTED);
    }

    // ---- planting and defuse ----------------------------------------------

    /** The bomb goes in. */
    private void plant(Arenas.Match m, Player p, int zone) {
        Settings s = plugin.settings();
        State st = m.round;
        // The target block is chosen before anything changes, from the player's feet and facing.
        Block at = spot(p);
        // Only the planter hears this callout.
        plugin.announcer().say(p, Announcer.PLANTED);
        // The bomb is taken and every plant field is cleared before the stage changes, so tick()
        // stops drawing the plant meter.
        takeBomb(p);
        Compat.bombHands(p, false, 0);
        st.carrier = null;
        st.planting = null;
        st.plantShown = false;
        plugin.mod().act(p, ModLink.STOP, 0);
        st.planted = at;
        st.zone = zone;
        // The fuse is in ticks, at least 5 seconds. Example: bombTimer 40 gives 800, which tick()
        // burns 2 per call, so 400 calls.
        st.fuse = Math.max(5, s.bombTimer) * 20;
        st.stage = Stage.PLANTED;
        // Placed as TNT without physics. onUse recognises it by block equality for the defuse.
        at.setType(Material.TNT, false);

        Arenas.Fighter bomber = m.fighters.get(p.getUniqueId());
        for (Arenas.Fighter f : m.fighters.values()) {
            Player t = Bukkit.getPlayer(f.id);
            if (t == null) continue;
            // Attackers always see the site, and defenders see it only when bombShowSite is on.
            // Only defenders get the defuse instructions.
            boolean seeTarget = s.bombShowSite || f.side == 0;
            t.sendTitle(plugin.line("arena.bomb.planted-title"),
                    seeTarget ? plugin.line("arena.bomb.planted-sub", "zone", ZONES[zone]) : "",
                    5, 50, 10);
            t.sendMessage(seeTarget
                    ? plugin.msg("arena.bomb.planted", "player",
                            bomber == null ? p.getName() : arenas.nameOf(bomber), "zone", ZONES[zone])
                    : plugin.msg("arena.bomb.planted-somewhere"));
            if (f.side == 1) t.sendMessage(plugin.line("arena.bomb.defuse-how",
                    "seconds", seconds(s.bombDefuse)));
            t.playSound(t.getLocation(), "minecraft:block.note_block.pling", SoundCategory.MASTER, 1f, 0.6f);
        }
        bar(m);
    }

    /** "4" for 4.0, the decimal kept when a defuse really takes that long. */
    private static String seconds(double s) {
        // Example: 4.0 equals its rint, giving "4"; 4.5 stays "4.5".
        return s == Math.rint(s) ? String.valueOf((int) s) : String.valueOf(s);
    }

    /**
     * Where a plant lands: an empty block next to the player, preferring the
     * one ahead and one with solid floor under it, else the player's own block.
     */
    private static Block spot(Player p) {
        Block feet = p.getLocation().getBlock();
        // Yaw is folded into 0 to 360, so -90 becomes ((-90 % 360) + 360) % 360 = 270, which maps
        // to EAST. In Minecraft, yaw 0 faces south, 90 west, 180 north and 270 east, so face is
        // the block in front.
        float yaw = ((p.getLocation().getYaw() % 360) + 360) % 360;
        BlockFace face = (yaw >= 315 || yaw < 45) ? BlockFace.SOUTH
                : yaw < 135 ? BlockFace.WEST
                : yaw < 225 ? BlockFace.NORTH : BlockFace.EAST;
        // Prefer an empty block with floor under it.
        BlockFace[] order = {face, BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
        // First pass: the facing block, then the four sides, each needing air with a solid block
        // under it.
        for (BlockFace f : order) {
            Block b = feet.getRelative(f);
            if (b.getType() == Material.AIR && b.getRelative(BlockFace.DOWN).getType().isSolid()) return b;
        }
        // Second pass drops the floor condition and takes any air block beside the feet.
        for (BlockFace f : order) {
            Block b = feet.getRelative(f);
            if (b.getType() == Material.AIR) return b;
        }
        // With no air beside the player, the bomb goes in the player's own block.
        return feet;
    }

    /** Detonate: everyone inside the blast is out and the attackers win the round. */
    private void explode(Arenas.Match m) {
        State st = m.round;
        // The block's centre is computed before the block is cleared.
        Location at = st.planted.getLocation().add(0.5, 0.5, 0.5);
        st.planted.setType(Material.AIR, false);
        // Power 0 with no fire and no block damage, so the explosion only plays its vanilla sound
        // and flash. Harm comes from the distance loop below.
        World w = at.getWorld();
        // Fire and kills come from us; the effect is only the noise and flash.
        w.createExplosion(at.getX(), at.getY(), at.getZ(), 0f, false, false);

        // Particles are scaled to the blast radius.
        Particle huge = Compat.particle("EXPLOSION_EMITTER", "EXPLOSION_HUGE");
        // Compat.particle is given several names to try. Any that comes back null is skipped
        // below.
        Particle big = Compat.particle("EXPLOSION", "EXPLOSION_LARGE");
        Particle fire = Compat.particle("FLAME");
        Particle smoke = Compat.particle("CAMPFIRE_COSY_SMOKE", "LARGE_SMOKE", "SMOKE_LARGE");
        // reach is a third of bombBlast but at least 2. Example: bombBlast 9 gives 3, and
        // bombBlast 3 gives 2. It only spreads the particles.
        double reach = Math.max(2, plugin.settings().bombBlast / 3.0);
        if (huge != null) w.spawnParticle(huge, at, 6, reach * 0.5, 1.0, reach * 0.5, 0, null, true);
        if (big != null) w.spawnParticle(big, at, 40, reach, 1.5, reach, 0, null, true);
        if (fire != null) w.spawnParticle(fire, at, 160, reach * 0.6, 1.2, reach * 0.6, 0.15, null, true);
        if (smoke != null) w.spawnParticle(smoke, at.clone().add(0, 1, 0), 40, reach * 0.5, 1.0, reach * 0.5, 0.02, null, true);
        w.playSound(at, "minecraft:entity.generic.explode", SoundCategory.MASTER, 8f, 0.6f);
        w.playSound(at, "minecraft:entity.lightning_bolt.thunder", SoundCategory.MASTER, 6f, 0.8f);

        double blast = plugin.settings().bombBlast;
        // Loops over a copy of the fighters, so calls made below cannot disturb the iteration.
        for (Arenas.Fighter f : new ArrayList<>(m.fighters.values())) {
            Player p = Bukkit.getPlayer(f.id);
            if (p == null || f.dead || p.getWorld() != w) continue;
            // Straight-line distance from the block centre in blocks. Both sides are hit, the
            // planter included.
            if (p.getLocation().distance(at) > blast) continue;
            // Deaths are counted here because out() does not count them.
            f.deaths++;
            arenas.say(m, plugin.line("arena.bomb.blast", "victim", arenas.nameOf(f)));
            arenas.loot().fell(m, p);
            out(m, p, f, "arena.bomb.out");
        }
        // planted is cleared first so end() does not touch the block again. Then the attackers win
        // with "exploded".
        st.planted = null;
        end(m, 0, "exploded");
    }

    /** Runs every two ticks: fuse beeps, the defuse hold, the plant channel, spectator cameras. */
    void tick() {
        // ticks grows by 2 per call, so every timing below works in even numbers. Checks like
        // ticks % 4 or % 20 fire every second or tenth call.
        ticks += 2;
        Settings s = plugin.settings();
        for (Arenas.Match m : arenas.all()) {
            State st = m.round;
            if (st == null || m.phase != Arenas.Phase.LIVE) continue;

            if (st.stage == Stage.PLANTED && st.planted != null) {
                // Both the fuse and defuse progress move by 2 per call, matching the step of
                // ticks.
                st.fuse -= 2;
                // Beeps speed up as the fuse burns down.
                int every = st.fuse > 200 ? 20 : st.fuse > 100 ? 10 : 4;
                // Beeps come every 20 ticks above 200 ticks left, every 10 above 100, then every
                // 4. The fuse starts as a multiple of 20 and drops by 2, so fuse % every < 2 hits
                // exactly once per interval, for example at 240, 220, 200. The pitch rises in the
                // last 100 ticks.
                if (st.fuse % every < 2) {
                    Location at = st.planted.getLocation().add(0.5, 0.5, 0.5);
                    at.getWorld().playSound(at, "minecraft:block.note_block.bit",
                            SoundCategory.MASTER, 3f, st.fuse > 100 ? 1.6f : 2f);
                }

                if (st.defuser != null) {
                    Player d = Bukkit.getPlayer(st.defuser);
                    Arenas.Fighter f = d == null ? null : m.fighters.get(st.defuser);
                    // A hold needs the defuser online and alive, a right-click on the bomb within
                    // 8 ticks, the same world, and no more than 3.2 blocks from the block's floor
                    // centre. Breaking any of these resets progress to 0; nothing carries over.
                    boolean holding = d != null && f != null && !f.dead
                            && ticks - st.defuseSeen <= 8
                            && d.getWorld() == st.planted.getWorld()
                            && d.getLocation().distance(st.planted.getLocation().add(0.5, 0, 0.5)) <= 3.2;
                    // Example: bombDefuse 5.5 rounds to 110 ticks, which takes 55 calls at 2 per
                    // call.
                    int need = (int) Math.round(s.bombDefuse * 20);
                    if (!holding) {
                        if (d != null) {
                            Compat.bombHands(d, false, 0);
                            Compat.actionBar(d, plugin.line("arena.bomb.defuse-cut"));
                            progress(d, null, 0, 0);
                            plugin.mod().act(d, ModLink.STOP, 0);
                        }
                        st.defuser = null;
                        st.defused = 0;
                    } else {
                        // The first step of a new hold sends the act call with the total.
                        if (st.defused == 0) plugin.mod().act(d, ModLink.DEFUSE, need);
                        st.defused += 2;
                        Compat.bombHands(d, true, st.defused);
                        progress(d, "arena.bomb.defusing", st.defused, need);
                        // end() gives the round to side 1. The continue skips the fuse check, so a
                        // defuse that completes on the same call the fuse reaches 0 wins for the
                        // defenders.
                        if (st.defused >= need) {
                            Compat.bombHands(d, false, 0);
                            arenas.say(m, plugin.msg("arena.bomb.defused", "player", arenas.nameOf(f)));
                            plugin.announcer().say(d, Announcer.DEFUSED);
                            plugin.mod().act(d, ModLink.STOP, 0);
                            end(m, 1, "defused");
                            continue;
                        }
                    }
                }
                // The fuse is checked after the defuse step. The continue skips plant and
                // spectator work for this match on this call.
                if (st.fuse <= 0) { explode(m); continue; }
            }

            // Plant channel: the carrier holds the bomb inside a site.
            if (st.stage == Stage.LIVE && st.carrier != null && ticks % 4 == 0) {
                // Runs every 4 ticks while LIVE with a carrier, and only if the carrier holds the
                // bomb in the main hand.
                Player c = Bukkit.getPlayer(st.carrier);
                if (c != null && isBomb(c.getInventory().getItemInMainHand())) {
                    int zone = m.arena.zoneAt(c.getLocation());
                    // planting needs the hand raised and onUse having recorded this carrier as the
                    // planter.
                    boolean planting = c.isHandRaised() && st.carrier.equals(st.planting);
                    boolean wasPlanting = st.plantShown;
                    st.plantShown = zone >= 0 && planting;
                    if (zone < 0) {
                        st.planting = null;
                        // ticks is a multiple of 4 here, and % 20 narrows the "not here" line to
                        // once a second.
                        if (ticks % 20 == 0)
                            Compat.actionBar(c, plugin.line("arena.bomb.not-here"));
                    } else if (planting) {
                        // The plant itself happens in onConsume when the item's use finishes, not
                        // when this meter fills. need only scales the meter.
                        int need = (int) Math.round(s.bombPlant * 20);
                        if (!wasPlanting) plugin.mod().act(c, ModLink.PLANT, need);
                        Compat.bombHands(c, true, ticks);
                        // Progress counts from plantingSince, which onUse sets once per hold.
                        progress(c, "arena.bomb.planting", ticks - st.plantingSince, need);
                    } else {
                        // In a site but not holding: show which one.
                        st.planting = null;
                        Compat.actionBar(c, plugin.line("arena.bomb.here",
                                "zone", ZONES[zone]));
                    }
                    // When the meter was shown last pass and is not now, the hands pose, meter and
                    // act state are cleared once.
                    if (wasPlanting && !st.plantShown) {
                        Compat.bombHands(c, false, 0);
                        progress(c, null, 0, 0);
                        plugin.mod().act(c, ModLink.STOP, 0);
                    }
                } else if (st.plantShown) {
                    // The carrier stopped holding the bomb in hand, or went offline, while the
                    // meter showed, so it is cleared.
                    st.plantShown = false;
                    if (c != null) {
                        progress(c, null, 0, 0);
                        plugin.mod().act(c, ModLink.STOP, 0);
                    }
                }
            }

            // Keep dead fighters watching a living teammate.
            if (ticks % 10 == 0) {
                // Every 10 ticks, each dead spectator is pointed at a living teammate again.
                for (Arenas.Fighter f : m.fighters.values()) {
                    Player p = Bukkit.getPlayer(f.id);
                    if (p == null || !f.dead || p.getGameMode() != GameMode.SPECTATOR) continue;
                    watchFor(m, p, f);
                }
            }
        }
    }

    /**
     * Show a progress meter as the subtitle and the key's line in the action
     * bar, or clear the meter.
     *
     * @param key   the bar line to show, or null to take the meter off.
     * @param done  progress so far.
     * @param total progress at which the meter is full.
     */
    private void progress(Player p, String key, int done, int total) {
        // Clearing sends an empty title that stays 1 tick.
        if (key == null) {
            p.sendTitle("", "", 0, 1, 0);
            return;
        }
        // A stay of 8 plus a fade of 3 outlasts the 2- or 4-tick refresh, so the meter stays up
        // during a hold and fades soon after updates stop.
        p.sendTitle("", meter(done, total), 0, 8, 3);
        Compat.actionBar(p, plugin.line(key));
    }

    /** A thirty-cell bar, gold up to {@code done / total}, dark grey after. */
    static String meter(int done, int total) {
        int cells = 30;
        // Example: done 55 of total 110 gives 55 * 30 / 110 = 15 lit cells. A total of 0 or less
        // shows a full bar, and the result is clamped to 0 to 30.
        int lit = total <= 0 ? cells : done * cells / total;
        if (lit < 0) lit = 0;
        if (lit > cells) lit = cells;
        StringBuilder bar = new StringBuilder();
        // Gold is opened only when at least one cell is lit.
        if (lit > 0) bar.append(ChatColor.GOLD).append(ChatColor.BOLD);
        for (int i = 0; i < cells; i++) {
            // Grey starts before cell lit. With lit 30 it never appears; with lit 0 it starts at
            // cell 0.
            if (i == lit) bar.append(ChatColor.DARK_GRAY).append(ChatColor.BOLD);
            bar.append('|');
        }
        return bar.toString();
    }

    /**
     * Keep a spectator on a living teammate: the current one if still alive,
     * else the nearest in the same world.
     */
    private void watchFor(Arenas.Match m, Player p, Arenas.Fighter f) {
        Entity now = p.getSpectatorTarget();
        if (now instanceof Player) {
            Arenas.Fighter t = m.fighters.get(now.getUniqueId());
            // A current target that is a living fighter on the same side is kept, which avoids
            // jumping between teammates.
            if (t != null && !t.dead && t.side == f.side) return;
        }
        Player pick = null;
        double near = Double.MAX_VALUE;
        for (Arenas.Fighter t : m.fighters.values()) {
            Player o = Bukkit.getPlayer(t.id);
            if (o == null || t.dead || t.side != f.side || o == p) continue;
            if (o.getWorld() != p.getWorld()) continue;
            // Squared distance is enough, since it is only compared.
            double d = o.getLocation().distanceSquared(p.getLocation());
            if (d < near) { near = d; pick = o; }
        }
        // With no living teammate in the same world, any current target is released.
        if (pick != null) p.setSpectatorTarget(pick);
        else if (now != null) p.setSpectatorTarget(null);
    }

    /**
     * @param e the event being fired
     * @return true while that event is one {@link #onUse} claimed for the planted bomb
     */
    boolean claimed(PlayerInteractEvent e) {
        // Compares object identity, so it is true only for the exact event onUse last claimed.
        // onUse resets the field at its start.
        return e == claimed;
    }

    /** Plant and defuse input. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onUse(PlayerInteractEvent e) {
        // Runs at LOWEST priority, so claims and cancels are set before other listeners see the
        // event. The reset means a claim never outlives its event.
        claimed = null;
        Player p = e.getPlayer();
        Arenas.Match m = arenas.matchOf(p);
        State st = m == null ? null : m.round;
        if (st == null) return;
        Arenas.Fighter f = m.fighters.get(p.getUniqueId());
        if (f == null) return;
        Action a = e.getAction();
        boolean right = a == Action.RIGHT_CLICK_AIR || a == Action.RIGHT_CLICK_BLOCK;

        // Right-clicking the planted bomb starts or continues a defuse.
        if (a == Action.RIGHT_CLICK_BLOCK && st.planted != null
                && st.planted.equals(e.getClickedBlock())) {
            // Every right-click on the planted block is claimed and cancelled, even by players who
            // may not defuse.
            claimed = e;
            e.setCancelled(true);
            if (f.dead || f.side != 1 || st.stage != Stage.PLANTED) return;
            // A new defuser always starts from 0. A second defender is turned away while someone
            // else holds.
            if (st.defuser == null) { st.defuser = p.getUniqueId(); st.defused = 0; }
            else if (!st.defuser.equals(p.getUniqueId())) {
                // One defuser at a time.
                Arenas.Fighter o = m.fighters.get(st.defuser);
                // The busy line names the fighter who is defusing; nothing is shown if that
                // fighter is missing from the map.
                if (o != null) Compat.actionBar(p, plugin.line("arena.bomb.defuse-busy",
                        "player", arenas.nameOf(o)));
                return;
            }
            // Each repeated right-click refreshes defuseSeen. tick() drops the hold once 8 ticks
            // pass without one.
            st.defuseSeen = ticks;
            return;
        }

        // Right-click with the bomb: planting only inside a site.
        if (right && isBomb(e.getItem())) {
            // The site is looked up before the checks, so the "not here" line can use it.
            int zone = m.arena.zoneAt(p.getLocation());
            // The item use is denied for dead players, defenders, anyone outside LIVE, or anyone
            // outside a site. The hint shows only in LIVE outside a site.
            if (f.dead || f.side != 0 || st.stage != Stage.LIVE || zone < 0) {
                e.setUseItemInHand(Event.Result.DENY);
                e.setCancelled(true);
                if (st.stage == Stage.LIVE && zone < 0)
                    Compat.actionBar(p, plugin.line("arena.bomb.not-here"));
                return;
            }
            // Let the item use run so the hand stays raised for the plant channel.
            e.setUseInteractedBlock(Event.Result.DENY);
            e.setUseItemInHand(Event.Result.ALLOW);
            // plantingSince is stamped only when the hold starts, so repeated events do not
            // restart the meter. tick() clears planting when the hand drops or the carrier leaves
            // the site.
            if (!p.getUniqueId().equals(st.planting)) {
                st.planting = p.getUniqueId();
                st.plantingSince = ticks;
            }
        }
    }

    /** Finishing the bomb's use plants it; the item itself is never consumed. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onConsume(PlayerItemConsumeEvent e) {
        // Every bomb consume is cancelled, so the item is never used up, even when no plant
        // follows.
        if (!isBomb(e.getItem())) return;
        e.setCancelled(true);
        Player p = e.getPlayer();
        Arenas.Match m = arenas.matchOf(p);
        State st = m == null ? null : m.round;
        if (st == null) return;
        Arenas.Fighter f = m.fighters.get(p.getUniqueId());
        int zone = m.arena.zoneAt(p.getLocation());
        // Plants only for a living attacker who is the current carrier, in LIVE and inside a site.
        if (f == null || f.dead || f.side != 0 || st.stage != Stage.LIVE
                || zone < 0 || !p.getUniqueId().equals(st.carrier)) return;
        // The plant runs on a later server tick. The task re-checks that the same State is still
        // LIVE and the player is online and in this match, because the round can end in between.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (m.round != st || st.stage != Stage.LIVE
                    || !p.isOnline() || arenas.matchOf(p) != m) return;
            plant(m, p, zone);
        });
    }

    /** Nobody moves sideways during the freeze; looking around is allowed. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Location from = e.getFrom();
        Location to = e.getTo();
        // Only horizontal change counts. Turning the head and moving straight up or down pass
        // through.
        if (to == null || (from.getX() == to.getX() && from.getZ() == to.getZ())) return;
        Arenas.Match m = arenas.matchOf(e.getPlayer());
        State st = m == null ? null : m.round;
        // Blocks movement only in FREEZE while the match phase is LIVE, and only for living
        // fighters.
        if (st == null || st.stage != Stage.FREEZE || m.phase != Arenas.Phase.LIVE) return;
        Arenas.Fighter f = m.fighters.get(e.getPlayer().getUniqueId());
        if (f == null || f.dead) return;
        // The player is put back at from with the new yaw and pitch, so they can still look
        // around.
        Location stay = from.clone();
        stay.setYaw(to.getYaw());
        stay.setPitch(to.getPitch());
        arenas.unname(f);
        e.setTo(stay);
    }

    /** Push state to the match bar: rounds, current stage, fuse. */
    void bar(Arenas.Match m) {
        Settings s = plugin.settings();
        State st = m.round;
        if (st == null || m.bar == null) return;
        // The score frame is side 0's name and wins, then side 1's, around the stage text.
        String head = arenas.teamName(0) + ChatColor.WHITE
                + " " + st.wins[0] + ChatColor.GRAY + "  |  " + ChatColor.WHITE;
        String tail = ChatColor.GRAY + "  |  " + ChatColor.WHITE
                + st.wins[1] + " " + arenas.teamName(1);
        String title;
        double progress = 1;
        BarColor colour = BarColor.WHITE;
        if (st.stage == Stage.FREEZE) {
            title = head + plugin.line("arena.bomb.bar-freeze",
                    "n", String.valueOf(st.number), "seconds", String.valueOf(Math.max(0, st.left))) + tail;
        } else if (st.stage == Stage.LIVE) {
            // LIVE: the share of the round clock left. Example: 60 of 120 gives 0.5.
            progress = Math.max(0, Math.min(1, st.left / (double) Math.max(10, s.bombRound)));
            title = head + Arenas.clock(st.left) + tail;
        } else if (st.stage == Stage.PLANTED) {
            colour = BarColor.RED;
            // The fuse share uses the same full length plant() set. (fuse + 19) / 20 rounds up, so
            // 1 tick left shows 1 second.
            progress = Math.max(0, Math.min(1, st.fuse / (double) (Math.max(5, s.bombTimer) * 20)));
            String site = st.zone < 0 ? "" : ZONES[st.zone];
            // The site key depends on bombShowSite. A hidden timer adds the "-hidden" suffix and
            // passes no clock.
            String pick = s.bombShowSite ? "arena.bomb.bar-planted" : "arena.bomb.bar-planted-somewhere";
            title = head + (s.bombShowTimer
                    ? plugin.line(pick, "zone", site, "clock", Arenas.clock((st.fuse + 19) / 20))
                    : plugin.line(pick + "-hidden", "zone", site)) + tail;
            // A hidden timer hides the bar's countdown too.
            if (!s.bombShowTimer) progress = 1;
        } else {
            title = head + plugin.line("arena.bomb.bar-over") + tail;
        }
        m.bar.setTitle(title);
        m.bar.setProgress(progress);
        // The colour is set only when it changes.
        if (m.bar.getColor() != colour) m.bar.setColor(colour);
    }

    /** Floor letter on each site. */
    private void letters(Arenas.Match m) {
        State st = m.round;
        // Old letters are removed every round before new ones are made.
        for (Entity e : st.letters) e.remove();
        st.letters.clear();
        // No letters when the setting is off or the arena is painted.
        if (!plugin.settings().bombLetters || m.arena.painted) return;
        World w = arenas.arenaWorld();
        if (w == null) return;
        for (int i = 0; i < 2; i++) {
            // Only the first two zones get letters, matching ZONES. A missing zone is skipped.
            double[] at = m.arena.zones[i];
            if (at == null) continue;
            // Placed 0.03 above the zone's y, so the letter sits just over the floor.
            Entity letter = Compat.floorLetter(new Location(w, at[0],
                    at[1] + 0.03, at[2]), " " + ChatColor.YELLOW
                    + ChatColor.BOLD + ZONES[i] + ChatColor.RESET + " ", 7f);
            if (letter != null) st.letters.add(letter);
        }
    }

    /** Remove every round object. */
    private void clearRound(State st) {
        // Round objects only. The match-level fields wins, number, swapped and the letters list
        // stay.
        if (st.planted != null) st.planted.setType(Material.AIR, false);
        st.planted = null;
        if (st.dropped != null) st.dropped.remove();
        st.dropped = null;
        st.droppedAt = null;
        st.carrier = null;
        st.defuser = null;
        st.planting = null;
        st.plantShown = false;
        st.defused = 0;
        st.zone = -1;
    }

    /** Wipe the match round completely. */
    void clear(Arenas.Match m) {
        // Without a round there is nothing to undo.
        State st = m.round;
        if (st == null) return;
        clearRound(st);
        for (Entity e : st.letters) e.remove();
        st.letters.clear();
        for (Arenas.Fighter f : m.fighters.values()) {
            Player p = Bukkit.getPlayer(f.id);
            if (p == null) continue;
            takeBomb(p);
            // Every online fighter is revived and loses any bomb. Spectators are also switched
            // back to adventure mode and returned to their spawn.
            f.dead = false;
            // Bring spectators back into play at their spawn.
            if (p.getGameMode() == GameMode.SPECTATOR) {
                p.setSpectatorTarget(null);
                arenas.mode(p, GameMode.ADVENTURE);
                arenas.place(p, m, f);
            }
        }
        if (m.bar != null && m.bar.getColor() != BarColor.WHITE)
            m.bar.setColor(BarColor.WHITE);
        // With m.round null, every entry point that checks for a missing round does nothing until
        // begin runs again.
        m.round = null;
    }
}
