/*
 * Keeps the guns lying on the ground during a match in the match's lying list, with a parallel
 * spotBack array of times at which each arena ground spot lays its gun again. start clears the
 * ground and lays every spot, and second runs once per second to keep items alive, drop lost or
 * expired ones and lay spots whose time has come. put is the single point where a gun entity is
 * spawned and recorded, and it enforces the drop cap. touch and sneak hand guns over through take,
 * which removes the entry and schedules its spot to return. spotBack is null until start runs and
 * after clear, and every path that schedules or lays a spot checks for that.
 */
package fyi.coolapps.locknload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

/** Guns lying on the ground during a match: the arena's ground spots, the guns of fallen fighters and
 *  thrown guns. Walking over a gun takes it when its slot is free, otherwise shows a swap hint;
 *  sneaking swaps in the nearest gun within reach. Dropped guns are capped by arenaDropLimit (the
 *  oldest give way), and a ground spot lays its gun again once it has been taken or lost. */
final class Loot {

    /** One gun lying in the world, with what an ItemStack cannot keep. */
    static final class Lying {
        Item item;                          // the entity on the ground
        ItemStack gun;                      // the tagged weapon as it was laid down
        String id;                          // the weapon's id
        int spare;                          // spare ammo that comes along with it
        int spot = -1;                      // the ground spot it was laid on, or -1 for a dropped gun
        int gone = -1;                      // the time it expires at, or -1 for never
    }

    private final LockNLoad plugin;
    private final Arenas arenas;

    Loot(LockNLoad plugin, Arenas arenas) {
        this.plugin = plugin;
        this.arenas = arenas;
    }

    /** Guns are dropped in round matches and on arenas that have ground spots. */
    boolean drops(Arenas.Match m) {
        // A round match always drops guns, even on an arena with no ground spots.
        return m.round != null || !m.arena.ground.isEmpty();
    }

    /** Clears the ground and lays a gun on every ground spot of the arena. */
    void start(Arenas.Match m) {
        // Clearing first removes entities left from an earlier start; clear also nulls spotBack,
        // so the array has to be created after it.
        clear(m);
        // One entry per ground spot: 0 means nothing is pending, and a positive value is the
        // arenas.now() time at which second lays that spot again.
        m.spotBack = new int[m.arena.ground.size()];
        // Each entry starts due now; lay resets it to 0, so every spot starts with its gun lying and
        // nothing pending, or keeps it when the world is missing, so second tries again.
        for (int i = 0; i < m.spotBack.length; i++) { m.spotBack[i] = arenas.now() + 1; lay(m, i); }
    }

    /** Removes everything lying and forgets the ground spots. */
    void clear(Arenas.Match m) {
        // Entries whose item is null have no entity left to remove.
        for (Lying l : m.lying) if (l.item != null) l.item.remove();
        m.lying.clear();
        // With spotBack null, second and take schedule and lay nothing until start runs again.
        m.spotBack = null;
    }

    /** The per-second tick: keeps lying items from despawning, removes lost or expired ones and lays
     *  ground spots again when their time has come. */
    void second(Arenas.Match m) {
        int now = arenas.now();
        for (Iterator<Lying> it = m.lying.iterator(); it.hasNext();) {
            Lying l = it.next();
            // gone, invalid or fallen far below the arena
            boolean lost = l.item == null || !l.item.isValid() || l.item.getLocation().getY() < m.arena.y - 40;
            // Resetting the age to 1 every second keeps the server's item despawn timer from
            // running out; gone below 0 means the gun never expires.
            if (!lost && (l.gone < 0 || now < l.gone)) { l.item.setTicksLived(1); continue; }
            if (l.item != null) l.item.remove();
            it.remove();
            // Dropped guns (spot -1) and spots outside the current array have nothing to schedule.
            if (l.spot < 0 || m.spotBack == null || l.spot >= m.spotBack.length) continue;
            // a lost gun comes back right away, an expired one after the ground delay
            m.spotBack[l.spot] = lost ? now + 1 : now + plugin.settings().arenaGroundSeconds;
        }
        if (m.spotBack == null) return;
        // The > 0 test skips spots whose gun is already lying; for example, an entry of 105 is
        // laid once now reaches 105.
        for (int i = 0; i < m.spotBack.length; i++) if (m.spotBack[i] > 0 && now >= m.spotBack[i]) lay(m, i);
    }

    /** Puts ground spot {@code spot}'s gun on the ground. */
    private void lay(Arenas.Match m, int spot) {
        World w = arenas.arenaWorld();
        // When the world is missing, the entry keeps its time, so the spot is tried again on the
        // next second.
        if (w == null || spot >= m.arena.ground.size()) return;
        Arena.Spot at = m.arena.ground.get(spot);
        // The entry is reset before the kit lookup, so a spot whose gun is not in the kit is not
        // retried every second.
        m.spotBack[spot] = 0;
        GunDef g = arenas.kit().first(at.gun);
        if (g == null) return;
        // The gun is lifted 0.2 above the spot, carries the gun's full reserve as spare ammo, and
        // has no pickup delay.
        put(m, new Location(w, at.x, at.y + 0.2, at.z), plugin.guns().make(g, null), g, g.reserve, 0, spot);
    }

    /** The one place a gun entity gets dropped and recorded. */
    private void put(Arenas.Match m, Location at, ItemStack gun, GunDef g, int spare, int delay, int spot) {
        Lying l = new Lying();
        l.spot = spot;
        l.gun = gun;
        l.id = g.id;
        l.spare = spare;
        l.item = at.getWorld().dropItem(at, gun);
        // Zero velocity keeps the item where it was placed instead of letting it scatter.
        l.item.setVelocity(new Vector(0, 0, 0));
        l.item.setPickupDelay(delay);
        l.item.setInvulnerable(true);
        l.item.setCustomName(ChatColor.WHITE + ChatColor.stripColor(Compat.color(g.name)));
        l.item.setCustomNameVisible(false);
        // arenaDropLimit caps the dropped guns, not the ground spots; the oldest dropped ones give way
        m.lying.add(l);
        // A limit of 0 or below turns the cap off, because the eviction loop below runs only while
        // limit > 0.
        int limit = plugin.settings().arenaDropLimit, dropped = 0;
        for (Lying each : m.lying) if (each.spot < 0) dropped++;
        // The list is in insertion order, so the oldest dropped guns go first; for example, with a
        // limit of 3 and 4 dropped, only the earliest one is removed.
        for (Iterator<Lying> it = m.lying.iterator(); limit > 0 && dropped > limit && it.hasNext();) {
            Lying old = it.next();
            // Ground-spot guns and the entry just added are never evicted.
            if (old.spot >= 0 || old == l) continue;
            if (old.item != null) old.item.remove();
            it.remove();
            dropped--;
        }
    }

    /** A fallen fighter drops every gun in the inventory, each with its spare ammo. */
    void fell(Arenas.Match m, Player p) {
        if (!drops(m)) return;
        plugin.shooter().forget(p);
        PlayerInventory inv = p.getInventory();
        // Slots 0 to 35 are the hotbar and main storage, so armour and offhand are not searched.
        for (int i = 0; i < 36; i++) {
            ItemStack item = inv.getItem(i);
            // Items that are not guns resolve to no definition and stay in the inventory.
            GunDef g = plugin.guns().def(plugin.guns().gunId(item));
            if (g == null) continue;
            inv.setItem(i, null);
            // The amount take returns becomes the spare ammo that travels with this gun.
            int spare = plugin.guns().take(p, g.ammo, g.reserve);
            // Each gun lands within 0.45 blocks of the body on x and z, so several guns do not
            // stack on one point.
            Location at = p.getLocation().add((Math.random() - 0.5) * 0.9, 0.25, (Math.random() - 0.5) * 0.9);
            // A pickup delay of 20 ticks applies; touch and sneak both ignore items whose delay is
            // still running.
            put(m, at, item, g, spare, 20, -1);
        }
    }

    /** Throws the held gun in front of the player, with its spare ammo. */
    void throwHand(Arenas.Match m, Player p) {
        plugin.shooter().forget(p);
        PlayerInventory inv = p.getInventory();
        int slot = inv.getHeldItemSlot();
        ItemStack item = inv.getItem(slot);
        GunDef g = plugin.guns().def(plugin.guns().gunId(item));
        // The slot is emptied only after the held item has resolved to a gun.
        if (g == null) return;   // only a gun is thrown
        inv.setItem(slot, null);
        int spare = plugin.guns().take(p, g.ammo, g.reserve);
        // The look direction is flattened to horizontal, so the gun lands 1.2 blocks ahead
        // whatever the pitch.
        Location at = p.getLocation().add(p.getLocation().getDirection().setY(0).normalize().multiply(1.2))
                .add(0, 0.25, 0);
        put(m, at, item, g, spare, 30, -1);
    }

    // ---- ledger bookkeeping --------------------------------------------------------------------------

    private Lying of(Arenas.Match m, Item item) {
        // This is a linear scan that matches by entity equality.
        for (Lying l : m.lying) if (item.equals(l.item)) return l;
        return null;
    }

    /** A fighter touches a lying item: takes it when its slot is free, otherwise sees a swap hint.
     *  Returns false when the item is not one of ours. */
    boolean touch(Arenas.Match m, Player p, Arenas.Fighter f, Item item) {
        Lying l = of(m, item);
        if (l == null) return false;                       // not one of ours
        // Returning true still marks the item as ours even when nothing is taken, so the caller
        // can tell it apart from foreign items.
        if (f.dead || m.phase != Arenas.Phase.LIVE || item.getPickupDelay() > 0) return true;
        if (m.round != null && !arenas.rounds().fighting(m)) return true;   // only while the round is fighting
        GunDef g = plugin.guns().def(l.id);
        if (g == null) return true;
        // A negative slot means the player holds no gun of this kind (pistol or not), so the gun
        // is taken outright.
        int mine = arenas.kit().slotOf(p, Kit.pistol(g));
        if (mine < 0) take(m, p, l, g);
        else if ((item.getTicksLived() & 7) == 1 || p.getTicksLived() % 10 == 0) {
            // the swap hint, repeated now and then while standing on the gun
            GunDef own = plugin.guns().def(plugin.guns().gunId(p.getInventory().getItem(mine)));
            // The hint shows when the item's age masked with 7 equals 1, once every 8 ticks, or on
            // every 10th player tick; an own slot that holds no known gun shows an empty name.
            Compat.actionBar(p, plugin.line("arena.loot.swap-hint",
                    "own", own == null ? "" : gunName(own),
                    "gun", gunName(g)));
        }
        return true;
    }

    /** The plain gun name, without color. */
    private static String gunName(GunDef g) {
        return ChatColor.stripColor(Compat.color(g.name));
    }

    /** Hands a lying gun to the player and removes it from the ground. */
    private void take(Arenas.Match m, Player p, Lying l, GunDef g) {
        // This is read before hand fills the slot, because afterwards the larger-gun slot is no
        // longer empty.
        boolean bigger = !Kit.pistol(g) && arenas.kit().slotOf(p, false) < 0;
        // If hand refuses, the gun stays on the ground and its entry is kept.
        if (!arenas.kit().hand(p, g, l.gun, l.spare)) return;
        if (bigger) {
            int slot = arenas.kit().slotOf(p, false);
            // Only hotbar slots 0 to 8 can be selected as the held slot.
            if (slot >= 0 && slot < 9) p.getInventory().setHeldItemSlot(slot);
        }
        l.item.remove();
        m.lying.remove(l);
        // For example, with now at 200 and arenaGroundSeconds at 30, the spot lays again at 230.
        if (l.spot >= 0 && m.spotBack != null && l.spot < m.spotBack.length)
            m.spotBack[l.spot] = arenas.now() + plugin.settings().arenaGroundSeconds;
        p.playSound(p.getLocation(), "minecraft:item.armor.equip_iron", SoundCategory.PLAYERS, 0.8f, 1.1f);
        Compat.actionBar(p, plugin.line("arena.loot.took", "gun", gunName(g)));
    }

    // ---- sneak pickup --------------------------------------------------------------------------------

    /** Sneaking takes the nearest gun within reach; when its slot is taken, the own gun is dropped in
     *  exchange with the ammo beyond what the kit keeps. */
    void sneak(Arenas.Match m, Player p, Arenas.Fighter f) {
        if (f.dead || m.phase != Arenas.Phase.LIVE || m.lying.isEmpty()) return;
        if (m.round != null && !arenas.rounds().fighting(m)) return;   // only while the round is fighting
        Lying near = null;
        // Squared distances avoid a square root, and the strict < keeps the earlier entry on a
        // tie.
        double best = 2.6 * 2.6;    // (2.6 blocks)^2
        for (Lying l : m.lying) {
            // Guns in another world or still under a pickup delay cannot be reached.
            if (l.item == null || !l.item.isValid() || l.item.getWorld() != p.getWorld() || l.item.getPickupDelay() > 0) continue;
            double d = l.item.getLocation().distanceSquared(p.getLocation());
            if (d < best) { best = d; near = l; }
        }
        if (near == null) return;
        GunDef g = plugin.guns().def(near.id);
        if (g == null) return;
        int mine = arenas.kit().slotOf(p, Kit.pistol(g));
        // With the slot free this is a plain pickup: nothing is dropped and no swap message is
        // shown.
        if (mine < 0) { take(m, p, near, g); return; }
        plugin.shooter().forget(p);
        PlayerInventory inv = p.getInventory();
        ItemStack own = inv.getItem(mine);
        GunDef was = plugin.guns().def(plugin.guns().gunId(own));
        if (was == null) return;
        inv.setItem(mine, null);
        // The player keeps up to the kit's cap of the old gun's ammo; for example, with 90 held
        // and a cap of 60, 30 go with the dropped gun, and nothing goes with it if 60 or fewer are
        // held.
        int kept = arenas.kit().cap(p, was.ammo);
        int spare = plugin.guns().take(p, was.ammo, Math.max(0, plugin.guns().count(p, was.ammo) - kept));
        put(m, p.getLocation().add(0, 0.25, 0), own, was, spare, 30, -1);   // the old gun is left where the player stands
        // The old gun is put down before the new one is handed over, so the freed slot receives
        // it.
        take(m, p, near, g);
        Compat.actionBar(p, plugin.line("arena.loot.swapped", "own", gunName(was), "gun", gunName(g)));
    }

    /**
     * This counts both dropped guns and ground-spot guns.
     */
    int count(Arenas.Match m) { return m.lying.size(); }

    /** A copy of everything lying. */
    List<Lying> all(Arenas.Match m) { return new ArrayList<>(m.lying); }
}
