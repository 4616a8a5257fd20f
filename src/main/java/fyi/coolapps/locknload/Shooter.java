/*
 * Turns a gun held in the main hand into a per-player Hold, then drives that Hold once per server
 * tick from tick(). grip() reads the item into a Hold; the click, swing and swap handlers stamp
 * trigger ticks and set burstLeft; shoot() fires the rounds that are due, passing each through
 * ready() and spacing them by the fractional next tick. Reload and silencer timers finish inside
 * tick(). release() writes changed rounds and mode back only when the item in the slot still has
 * the same uid. Timestamp maps keyed by player tell apart swings caused by right clicks, drops and
 * inventory clicks. Every time value here counts calls to tick().
 */
package fyi.coolapps.locknload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Firing, reloading, zoom, fire modes and the silencer for guns held in the main hand. The
 * per-player state lives in {@link Hold} and is driven from {@link #tick()}.
 */
final class Shooter implements Listener {

    /** State of the gun a player is holding. */
    static final class Hold {
        /** The gun currently in hand. */
        GunDef gun;
        /** Event code read from the item, or null. */
        String event;
        /** Identity of the item, checked against the item in the slot. */
        long uid;
        /** Its hotbar slot. Switching away releases the hold. */
        int slot;
        /** Rounds in the magazine, fire-mode index and shots fired (alternates akimbo sides). */
        int rounds, mode, shots;
        /** Whether the silencer is on. */
        boolean silenced;
        /** Whether the item needs writing back. */
        boolean dirty;

        /** Mode with the silencer flag, as stored on the item. */
        int saved() {
            // Mode indexes fit in the low four bits, which grip() masks with 0xF, so 0x10 is
            // free for the silencer. For example, mode 2 with the silencer on is saved as 18.
            return mode | (silenced ? Guns.SILENCED : 0);
        }

        /** Last click on the fire button, in ticks. */
        int lastTrigger = -1000;
        /** Last arm swing, in ticks. */
        int lastSwing = -1000;
        /** Last right click, in ticks. */
        int lastRight = -1000;
        /** Automatic fire continues up to this tick. */
        int autoUntil = -1000;
        /** Tick the gun last clicked empty. */
        int lastEmpty = -1000;
        /** Tick the ammo status was last shown. */
        int lastBar = -1000;
        /** Tick a refusal was last shown on the action bar. */
        int lastLocked = -1000;
        /** When the gun may fire again. */
        double next;
        /** Shots left to fire in the current burst. */
        int burstLeft;
        /** Matching ammunition in the inventory, counted on demand. */
        int reserve;
        /** Zoom step, 0 when not scoped. */
        int scope;
        /** Reload start and completion ticks, {@code -1} while idle. */
        int reloadFrom = -1, reloadUntil = -1;
        /** Silencer change start and completion ticks, {@code -1} while idle. */
        int screwFrom = -1, screwUntil = -1;
        /**
         * Direction of the pending silencer change: true screws it on and false takes it off. Only
         * screwed() copies it into silenced, once the change completes.
         */
        boolean screwOn;
        /** Whether aimed spread applies. */
        boolean aiming;
        /** Last tick's position, used to tell whether the player is moving. */
        double x, z;
        /**
         * Set by tick() when the summed X and Z movement since the previous tick exceeds 0.03
         * blocks. fire() then multiplies the spread by the moving factor.
         */
        boolean moving;

        /**
         * True during a reload or a silencer change. Firing, secondary use, mode changes and new
         * reloads all wait while this holds.
         */
        boolean busy() { return reloadUntil >= 0 || screwUntil >= 0; }
    }

    private final LockNLoad plugin;
    /**
     * Player data key that marks the key tip as already shown.
     */
    private final NamespacedKey tipKey;

    /**
     * At most one hold per player, created by grip() and removed by release() or by dropping that
     * same gun.
     */
    private final Map<UUID, Hold> holds = new HashMap<>();
    /** Last inventory click tick, so drops from the inventory screen are told apart. */
    private final Map<UUID, Integer> screenDrops = new HashMap<>();
    /** Right-click ticks, so the swing that comes with a right click doesn't fire. */
    private final Map<UUID, Integer> rightTicks = new HashMap<>();
    /** Drop ticks, so the swing that comes with a drop doesn't fire. */
    private final Map<UUID, Integer> dropTicks = new HashMap<>();
    /**
     * Shared by pellet spread, recoil and the thread-sound pitch.
     */
    private final Random random = new Random();
    /**
     * Incremented at the start of each tick() call. Every timestamp in this class and in Hold is
     * measured against it, not against world time.
     */
    private int tick;

    Shooter(LockNLoad plugin) {
        this.plugin = plugin;
        this.tipKey = new NamespacedKey(plugin, "tip");
    }

    /**
     * Number of players who currently have a hold.
     */
    int holding() {
        return holds.size();
    }

    // ----- The engine -----

    /** Every server tick: track held guns, aiming, reloads and silencer changes, automatic fire and the bar. */
    void tick() {
        // Incremented first, so stamps set in this pass and in events handled before the next pass
        // all carry the same new value.
        tick++;
        Settings s = plugin.settings();

        for (Player player : Bukkit.getOnlinePlayers()) {
            Hold hold = holds.get(player.getUniqueId());
            PlayerInventory inv = player.getInventory();
            ItemStack hand = inv.getItemInMainHand();
            // This is only a material check. The full item read happens in grip() and in the check
            // below that runs every fifth tick.
            boolean armed = hand.getType() == Guns.ITEM;

            // The gun left the main hand or the held slot changed.
            if (hold != null && (!armed || inv.getHeldItemSlot() != hold.slot)) {
                // Writes back to the slot the hold was taken from, because that item is the one
                // the hold describes.
                release(player, hold.slot);
                hold = null;
            }
            // Every few ticks, check the item in hand is still the same gun.
            if (hold != null && tick % 5 == 0) {
                // The uid comparison catches a different gun of the same material that replaced
                // the held one without a slot change.
                Guns.Read now = plugin.guns().read(inv.getItemInMainHand());
                if (now == null || now.uid != hold.uid) {
                    release(player, hold.slot);
                    hold = null;
                }
            }
            if (hold == null) {
                // Items that are not readable guns, or that name an unknown definition, make
                // grip() return null. Grip is then tried again on the next tick.
                if (!armed) continue;
                hold = grip(player);
                if (hold == null) continue;
            }

            // Horizontal movement since the last tick.
            Location at = player.getLocation();
            // Manhattan distance. Moving 0.02 in X and 0.02 in Z sums to 0.04, which counts as
            // moving.
            hold.moving = Math.abs(at.getX() - hold.x) + Math.abs(at.getZ() - hold.z) > 0.03;
            hold.x = at.getX();
            hold.z = at.getZ();

            // Captured before this pass's timers can end, so a reload finishing this tick still
            // blocks aiming this tick.
            boolean reloading = hold.busy();
            boolean crouched = s.aimOnSneak && player.isSneaking();
            if (s.fireLeft) {
                // In left-click mode the player aims while scoped, or while crouching with a gun
                // whose secondary is not zoom. Zoom guns aim only through the scope. The zoom is
                // reapplied every third tick, which renews the 8-tick slowness before it runs out.
                hold.aiming = !reloading && (hold.scope > 0 || crouched
                        && hold.gun.secondary != GunDef.Secondary.ZOOM);
                if (hold.scope > 0 && tick % 3 == 0) zoom(player, hold.gun.zooms.get(hold.scope - 1));
            } else {
                // In right-click mode, crouching alone aims and zooms by the gun's single zoom
                // value.
                hold.aiming = crouched && !reloading;
                if (hold.aiming && tick % 3 == 0) zoom(player, hold.gun.zoom);
            }

            // A silencer change takes precedence, and the continue means no firing or status
            // refresh happens until it completes.
            if (hold.screwUntil >= 0) {
                if (tick >= hold.screwUntil) screwed(player, hold);
                else screwing(player, hold);
                continue;
            }
            if (reloading) {
                // The bar fills with elapsed over total reload time. For example, reloadFrom 100
                // and reloadUntil 140 give 0.5 at tick 120, so half of the 20 cells are filled.
                // Math.max(1, …) keeps the divisor above zero.
                if (tick >= hold.reloadUntil) loaded(player, hold);
                else if (tick % 2 == 0)
                    bar(player, plugin.line("bar.reloading", "gun", plain(hold.gun),
                            "bar", Pure.bar((double) (tick - hold.reloadFrom)
                                    / Math.max(1, hold.reloadUntil - hold.reloadFrom), 20)));
                continue;
            }

            // With left-click firing, held means a run of consecutive swings is still within its
            // autoUntil window. Otherwise it means the last right click was at most triggerTicks
            // ago, since onUse stamps lastTrigger on every right click.
            boolean held = s.fireLeft ? tick <= hold.autoUntil
                    : tick - hold.lastTrigger <= s.triggerTicks;
            GunDef.Mode mode = mode(hold);
            // Held automatic fire just ended while not looking at a block: count it as a click.
            if (s.fireLeft && mode == GunDef.Mode.AUTO && tick == hold.autoUntil + 1
                    && !onBlock(player, s.holdRange))
                hold.burstLeft = Math.max(hold.burstLeft, s.autoClickRounds);
            // A burst finishes once it has begun, whatever the button does next.
            if (hold.burstLeft > 0 || held && mode == GunDef.Mode.AUTO) shoot(player, hold, held);

            if (s.actionBar && tick - hold.lastBar >= 40) { // Refresh the status every two seconds.
                // Recounts first so the refreshed status shows the current reserve.
                count(player, hold);
                status(player, hold);
            }
        }

        if (tick % 200 == 0) { // Drop stale click timestamps now and then.
            // Keeps these maps small. A stamp cleared in the middle of its window makes the next
            // check behave as if there had been no click.
            screenDrops.clear();
            rightTicks.clear();
            dropTicks.clear();
        }
    }

    private static GunDef.Mode mode(Hold hold) {
        // floorMod keeps any stored index inside the list. For example, index 4 with three modes
        // picks mode 1.
        return hold.gun.modes.get(Math.floorMod(hold.mode, hold.gun.modes.size()));
    }

    // ----- Catching the weapon in your hand -----

    /** Reads the gun in the player's main hand and starts holding it, refreshing the item if needed. */
    private Hold grip(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        Guns.Read read = plugin.guns().read(item);
        // Null for items that cannot be read as guns. The definition lookup can also fail for a
        // gun id the registry doesn't know.
        if (read == null) return null;
        GunDef gun = plugin.guns().def(read.gun);
        if (gun == null) return null;
        // Replace the item if it needs rebuilding, otherwise just update its look.
        ItemStack rebuilt = plugin.guns().refreshed(item, gun, read);
        // refreshed() returns a replacement stack, or null when the item can stay. In that case
        // only its unscoped look is reapplied.
        if (rebuilt != null) player.getInventory().setItemInMainHand(rebuilt);
        else plugin.guns().look(item, gun, false);

        Hold hold = new Hold();
        hold.gun = gun;
        hold.event = read.event;
        hold.uid = read.uid;
        // Clamped in case the stored rounds exceed the current magazine size.
        hold.rounds = Math.min(read.rounds, gun.magazine);
        // The low four bits give the index, capped at the last mode. An empty mode list yields 0.
        hold.mode = Math.min(read.mode & 0xF, Math.max(0, gun.modes.size() - 1));
        // The silencer bit is honoured only on guns whose secondary is the silencer.
        hold.silenced = (read.mode & Guns.SILENCED) != 0 && gun.secondary == GunDef.Secondary.SILENCER;
        hold.slot = player.getInventory().getHeldItemSlot();
        // Taking up a gun imposes a four-tick pause before its first shot.
        hold.next = tick + 4;
        Location at = player.getLocation();
        hold.x = at.getX();
        hold.z = at.getZ();
        holds.put(player.getUniqueId(), hold);
        count(player, hold);
        status(player, hold);
        tip(player);
        return hold;
    }

    /** Shows the key tip once per player, for whichever button fires. */
    private void tip(Player player) {
        // Stored in the player's persistent data, so the tip appears only once per player, even
        // across sessions.
        if (player.getPersistentDataContainer().has(tipKey, PersistentDataType.INTEGER)) return;
        player.getPersistentDataContainer().set(tipKey, PersistentDataType.INTEGER, 1);
        player.spigot().sendMessage(Compat.keyed(
                plugin.msg(plugin.settings().fireLeft ? "tip.keys-left" : "tip.keys-right")));
    }

    /** Returns the hold for the gun in hand, replacing it if it belongs to another item, slot or gun. */
    private Hold hold(Player player, ItemStack item) {
        Hold hold = holds.get(player.getUniqueId());
        Guns.Read read = plugin.guns().read(item);
        if (read == null) return null;
        // The existing hold is reused only when the uid, the held slot and the gun id all match.
        // Any mismatch writes the old hold back and grips afresh. grip() re-reads the main hand,
        // so callers pass the main-hand item.
        if (hold != null && hold.uid == read.uid
                && hold.slot == player.getInventory().getHeldItemSlot()
                && hold.gun.id.equals(read.gun)) return hold;
        if (hold != null) release(player, hold.slot);
        return grip(player);
    }

    /** Writes back if anything changed, on the gun in that slot only. */
    void release(Player player, int slot) {
        // Removed before anything else, so a failed write never leaves a stale hold behind.
        Hold hold = holds.remove(player.getUniqueId());
        if (hold == null) return;
        if (hold.scope > 0) unzoom(player);
        // An unfinished silencer change forces a write. saved() still carries the old silenced
        // flag, so this undoes the silenced mode that secondary() may already have put on the
        // item.
        if (hold.screwUntil >= 0) hold.dirty = true;
        if (!hold.dirty) return;
        // Reads the given slot, not the main hand, because the player may already have switched
        // away. The uid check keeps the write off any other item now in that slot.
        ItemStack item = player.getInventory().getItem(slot);
        Guns.Read read = plugin.guns().read(item);
        if (read != null && read.uid == hold.uid)
            plugin.guns().write(item, hold.gun, hold.rounds, hold.saved());
    }

    void releaseAll() {
        // Writes back only for players still online. clear() then drops any remaining holds
        // without writing them.
        for (Player player : Bukkit.getOnlinePlayers()) {
            Hold hold = holds.get(player.getUniqueId());
            if (hold != null) release(player, hold.slot);
        }
        holds.clear();
    }

    /** The gun in the main hand, or null. */
    private ItemStack gunInHand(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        // The cheap material test runs first, so isGun only reads items of the gun material.
        return item.getType() == Guns.ITEM && plugin.guns().isGun(item) ? item : null;
    }

    /** Whether the block's centre is more than 5.6 blocks from the player's eyes. */
    private static boolean far(Player player, Block block) {
        // Compared squared, against 31.36, which avoids a square root.
        return block.getLocation().add(0.5, 0.5, 0.5).distanceSquared(player.getEyeLocation()) > 5.6 * 5.6;
    }

    /** Whether the player is looking at a block within range. */
    private static boolean onBlock(Player player, int range) {
        try {
            Location eye = player.getEyeLocation();
            // Ranges of 5 or less fall back to 4.5 blocks. Liquids are ignored.
            return player.getWorld().rayTraceBlocks(eye, eye.getDirection(),
                    range > 5 ? range : 4.5, FluidCollisionMode.NEVER, false) != null;
        } catch (RuntimeException e) {
            return true; // Assume a block when the trace fails.
        }
    }

    // ----- Triggers -----

    /** Right clicks fire or use the secondary; clicks on blocks out of reach are cancelled. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onUse(PlayerInteractEvent e) {
        Action action = e.getAction();
        // Physical actions, such as stepping on plates, never involve the gun.
        if (action == Action.PHYSICAL) return;
        // A click claimed by the arena still stamps rightTicks, so the swing that comes with it is
        // not taken as a shot.
        Player player = e.getPlayer();

        // A click claimed by the arena round is not a gun click.
        if (plugin.arenas().rounds().claimed(e)) { rightTicks.put(player.getUniqueId(), tick); return; }

        ItemStack item = gunInHand(player);
        if (item == null) return;

        // Clients that cannot use guns get no interaction at all with a gun in hand.
        if (unsupported(player)) { e.setCancelled(true); return; }

        Settings s = plugin.settings();
        Block block = e.getClickedBlock();
        boolean far = block != null && far(player, block);

        if (e.getHand() != EquipmentSlot.HAND) { // Off hand: only reach is enforced.
            if (far) e.setCancelled(true);
            return;
        }
        if (action == Action.LEFT_CLICK_AIR) return; // Not a block to protect.
        if (action == Action.LEFT_CLICK_BLOCK) {
            // With left-click firing, left clicks on blocks never dig. Otherwise only out-of-reach
            // blocks are protected.
            if (s.fireLeft || far) e.setCancelled(true);
            return;
        }

        // From here on it is definitely a right click.
        rightTicks.put(player.getUniqueId(), tick);

        // Right clicking an interactable block uses the block, not the gun.
        if (action == Action.RIGHT_CLICK_BLOCK && block != null && !far && !player.isSneaking()
                && interactable(block.getType())) {
            // Only the item use is denied, so the block itself, such as a door or chest, still
            // reacts.
            e.setUseItemInHand(Event.Result.DENY);
            return;
        }

        // Denying both results stops vanilla item use and block use, so the click belongs only to
        // the gun.
        e.setUseItemInHand(Event.Result.DENY);
        e.setUseInteractedBlock(Event.Result.DENY);

        Hold hold = hold(player, item);
        if (hold == null) return;

        if (s.fireLeft) {
            // In left-click mode a right click is the secondary, and only a fresh press counts, so
            // holding the button does not cycle zoom or modes repeatedly.
            boolean fresh = tick - hold.lastRight > s.triggerTicks; // A new press, not a held button.
            hold.lastRight = tick;
            if (fresh) secondary(player, hold);
            return;
        }
        boolean fresh = tick - hold.lastTrigger > s.triggerTicks;
        // Stamped even while busy, so tick() still sees the button as held once a reload ends.
        hold.lastTrigger = tick;
        if (hold.busy()) return;

        GunDef.Mode mode = mode(hold);
        if (mode == GunDef.Mode.BURST) {
            // A burst is armed only when the previous one is spent and the gun is ready. With
            // burst 3 this queues three rounds.
            if (hold.burstLeft <= 0 && hold.next <= tick) hold.burstLeft = hold.gun.burst;
        }
        else if (mode == GunDef.Mode.SEMI && hold.next <= tick) hold.burstLeft = 1;

        // An automatic gun fires here only on a fresh press. The sustained rounds come from tick()
        // through held. Semi and burst always call shoot(), which does nothing until next has
        // passed.
        if (fresh || mode != GunDef.Mode.AUTO) shoot(player, hold, true);
    }

    /** With left-click firing, an arm swing pulls the trigger. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onSwing(PlayerAnimationEvent e) {
        Settings s = plugin.settings();
        if (!s.fireLeft || !e.getAnimationType().name().equals("ARM_SWING")) return;

        Player player = e.getPlayer();
        ItemStack item = gunInHand(player);
        if (item == null) return;
        // Cancelled before any refusal check, so a gun never shows the vanilla swing.
        e.setCancelled(true);
        if (unsupported(player)) return;
        // Swings while defusing in an arena round never fire.
        if (plugin.arenas().rounds().defusing(player)) return;

        // The swing that comes with a right click is not a shot.
        Integer other = rightTicks.get(player.getUniqueId());
        if (other != null && tick - other <= 1) return;
        // Nor is the swing that comes with a drop.
        other = dropTicks.get(player.getUniqueId());
        if (other != null && tick - other <= 1) return;

        Hold hold = hold(player, item);
        if (hold == null) return;
        // Gap since the previous swing. Swing events on consecutive ticks mean the button is held
        // down.
        int gap = tick - hold.lastSwing;
        hold.lastSwing = tick;
        if (hold.busy()) return;

        GunDef.Mode mode = mode(hold);
        if (gap <= 1) { // Consecutive ticks, this is the button held down.
            // tick + 2 keeps held true across a single missing swing tick.
            if (mode == GunDef.Mode.AUTO) hold.autoUntil = tick + 2;
            return;
        }
        // A swing after a pause is one press, the fire mode says what that press buys.
        if (mode == GunDef.Mode.SEMI) { if (hold.next <= tick) hold.burstLeft = 1; }
        else if (mode == GunDef.Mode.BURST) { if (hold.burstLeft <= 0 && hold.next <= tick) hold.burstLeft = hold.gun.burst; }
        else hold.burstLeft = Math.max(hold.burstLeft, s.autoClickRounds);
        // held is false here, so only the queued burstLeft rounds fire. Continued automatic fire
        // comes from tick().
        shoot(player, hold, false);
    }

    private void sound(Player player, List<SoundSpec> plain, List<SoundSpec> packed) {
        // The predicate tells SoundSpec.play which listeners have the resource pack loaded.
        SoundSpec.play(plain, packed, player.getLocation(),
                p -> plugin.pack() != null && plugin.pack().state(p.getUniqueId()) == Pack.State.LOADED);
    }

    private final Map<UUID, Long> toldAt = new HashMap<>();

    /** Whether the player's client can't use guns; tells them so at most every 60 ticks. */
    private boolean unsupported(Player player) {
        // A null issue means the client is supported.
        String issue = Compat.clientIssue(player);
        if (issue == null) return false;
        Long told = toldAt.get(player.getUniqueId());
        // The title and bar are repeated at most once per 60 ticks. The return value is true every
        // time.
        if (told == null || tick - told > 60) {
            toldAt.put(player.getUniqueId(), (long) tick);
            // Only the "bedrock" issue gets its own message. Any other issue shows the old-client
            // line.
            String line = plugin.line(issue.equals("bedrock") ? "client.bedrock" : "client.old");
            player.sendTitle("", line, 5, 50, 10);
            bar(player, line);
        }
        return true;
    }

    // ----- Secondary fire -----

    private void secondary(Player player, Hold hold) {
        if (hold.busy()) return;
        if (hold.gun.secondary == GunDef.Secondary.ZOOM) {
            // Cycles through 0 to zooms.size(). With two zoom steps it goes 0, 1, 2, 0, where 0 is
            // unscoped.
            hold.scope = (hold.scope + 1) % (hold.gun.zooms.size() + 1);
            if (hold.scope == 0) unzoom(player);
            else zoom(player, hold.gun.zooms.get(hold.scope - 1));
            // A higher pitch marks zooming in and a lower one marks leaving the scope.
            player.playSound(player.getLocation(), "minecraft:item.spyglass.use",
                    SoundCategory.PLAYERS, 0.7f, hold.scope == 0 ? 0.8f : 1.2f);
            status(player, hold);
        }
        else if (hold.gun.secondary == GunDef.Secondary.MODE) nextMode(player, hold);
        else if (hold.gun.secondary == GunDef.Secondary.SILENCER) {
            if (hold.scope > 0) { hold.scope = 0; unzoom(player); }
            // Queued and held fire are dropped, so nothing fires during or right after the change.
            hold.burstLeft = 0;
            hold.autoUntil = -1000;
            hold.screwOn = !hold.silenced;
            hold.screwFrom = tick;
            // tick() runs screwing() until this tick and screwed() on it.
            hold.screwUntil = tick + hold.gun.silencerTicks;
            boolean mod = plugin.mod().has(player);
            if (mod && hold.screwOn)
                plugin.guns().write(player.getInventory().getItemInMainHand(), hold.gun, hold.rounds, hold.mode | Guns.SILENCED);
            plugin.mod().silencer(player, hold.gun.silencerTicks, hold.screwOn);
            // Players without the mod get the hint instead.
            if (!mod) plugin.mod().hint(player);
            player.playSound(player.getLocation(), "minecraft:item.armor.equip_chain",
                    SoundCategory.PLAYERS, 0.5f, 1.3f);
        }
    }

    private void screwing(Player player, Hold hold) {
        // Thread sounds play from a fifth to nine tenths of the way through.
        int span = Math.max(1, hold.screwUntil - hold.screwFrom);
        int at = tick - hold.screwFrom;
        int from = span / 5, to = span * 9 / 10;
        if (at >= from && at < to && (at - from) % Math.max(1, (to - from) / 8) == 0)
            player.playSound(player.getLocation(), "minecraft:block.chain.place",
                    SoundCategory.PLAYERS, 0.35f, 1.7f + random.nextFloat() * 0.2f);
        if (tick % 2 == 0)
            bar(player, plugin.line(hold.screwOn ? "bar.silencer-on" : "bar.silencer-off",
                    "gun", plain(hold.gun), "bar", Pure.bar((double) at / span, 20)));
    }

    /** Finishes the silencer change and writes it to the item if the same gun is still in the slot. */
    private void screwed(Player player, Hold hold) {
        hold.silenced = hold.screwOn;
        hold.screwUntil = hold.screwFrom = -1;
        // Adds a two-tick pause before the gun can fire again.
        hold.next = tick + 2;

        // Reads the hold's slot and checks the uid, so the state is written only onto the same
        // gun.
        ItemStack item = player.getInventory().getItem(hold.slot);
        Guns.Read read = plugin.guns().read(item);
        if (read != null && read.uid == hold.uid) {
            plugin.guns().write(item, hold.gun, hold.rounds, hold.saved());
            hold.dirty = false;
        }
        player.playSound(player.getLocation(), "minecraft:block.iron_trapdoor.close",
                SoundCategory.PLAYERS, 0.4f, hold.silenced ? 1.9f : 1.5f);
        status(player, hold);
    }

    private void nextMode(Player player, Hold hold) {
        // Guns with fewer than two modes never change mode.
        if (hold.gun.modes.size() < 2 || hold.busy()) return;
        hold.mode = (hold.mode + 1) % hold.gun.modes.size();
        // The new mode reaches the item only when the hold is released.
        hold.dirty = true;
        hold.burstLeft = 0;
        hold.autoUntil = -1000;
        player.playSound(player.getLocation(), "minecraft:block.lever.click",
                SoundCategory.PLAYERS, 0.6f, 1.6f);
        status(player, hold);
    }

    private static boolean interactable(Material m) {
        // If isInteractable is not available at runtime, the LinkageError is caught and the block
        // counts as not interactable.
        try { return m.isInteractable(); } catch (RuntimeException | LinkageError e) { return false; }
    }

    // ----- Blocking things you can't touch from range -----

    /** A gun never shoots as a crossbow. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onBow(EntityShootBowEvent e) {
        // Lowest priority, so listeners that run later already see the event cancelled.
        if (e.getEntity() instanceof Player && plugin.guns().isGun(e.getBow())) e.setCancelled(true);
    }

    /** With left-click firing, a gun deals no melee damage. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMelee(EntityDamageByEntityEvent e) {
        // Left alone unless firing is on left click. It is also skipped while
        // ballistics().dealing() is true, or when the damager is not a player.
        if (!plugin.settings().fireLeft || plugin.ballistics().dealing()
                || !(e.getDamager() instanceof Player)) return;
        // Only direct and sweep melee hits are blocked. Other damage causes pass.
        if (e.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && e.getCause() != EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;
        if (gunInHand((Player) e.getDamager()) != null) e.setCancelled(true);
    }

    /** With left-click firing, a gun doesn't dig. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDig(BlockDamageEvent e) {
        if (plugin.settings().fireLeft && gunInHand(e.getPlayer()) != null) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        // Blocks broken by shots are allowed.
        if (plugin.ballistics().breaking()) return;
        // With left-click firing a gun never breaks blocks. Otherwise only blocks beyond 5.6
        // blocks are protected.
        if (gunInHand(e.getPlayer()) != null && (plugin.settings().fireLeft || far(e.getPlayer(), e.getBlock())))
            e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        // Placing with a gun in hand is limited only by reach.
        if (gunInHand(e.getPlayer()) != null && far(e.getPlayer(), e.getBlock()))
            e.setCancelled(true);
    }

    // ----- Firing -----

    /** Fires the rounds due this tick, at most three. */
    private void shoot(Player player, Hold hold, boolean held) {
        Settings s = plugin.settings();
        // Ticks per round. For example, a perTick of 0.5 gives an interval of 2.
        double interval = 1.0 / Pure.perTick(hold.gun.rpm);
        GunDef.Mode mode = mode(hold);

        int fired = 0;
        // Up to three rounds per tick let fast guns keep their rate. With interval 0.4 and next at
        // 10.4, tick 11 fires at 10.4 and 10.8, then stops at 11.2.
        while (hold.next <= tick && fired < 3 && (hold.burstLeft > 0 || held && mode == GunDef.Mode.AUTO)) {
            // Any refusal also cancels the rest of the burst.
            if (!ready(player, hold)) { hold.burstLeft = 0; return; }
            if (hold.rounds <= 0) {
                hold.burstLeft = 0;
                if (tick - hold.lastEmpty >= 4) { // Dry click at most every four ticks.
                    hold.lastEmpty = tick;
                    sound(player, hold.gun.empty, hold.gun.packEmpty);
                    // With auto-reload, a dry click starts the reload. Otherwise the status shows
                    // the empty magazine.
                    if (s.autoReload) reload(player, hold, false);
                    else status(player, hold);
                }
                return;
            }
            fire(player, hold);
            fired++;
            if (hold.burstLeft > 0) hold.burstLeft--;
            // When next lags more than a tick behind, it restarts from the current tick, so an
            // idle gun cannot bank rounds. For example, next 5 at tick 20 becomes 20 plus
            // interval.
            hold.next = (hold.next > tick - 1 ? hold.next : tick) + interval;
            if (mode == GunDef.Mode.BURST && hold.burstLeft == 0)
                hold.next += interval * 2; // Bursts keep a pause after them.
        }
        // Auto-reload after the last round.
        if (fired > 0 && hold.rounds <= 0 && s.autoReload) {
            // Clears any queued rounds before starting the reload.
            hold.burstLeft = 0;
            reload(player, hold, false);
        }
        else if (fired > 0 && s.actionBar) status(player, hold);
    }

    /** Everything that can refuse a shot, answered in one place so the burst knows when to stop. */
    private boolean ready(Player player, Hold hold) {
        // Spectators and dead players are refused without a message.
        if (player.getGameMode() == GameMode.SPECTATOR || player.isDead()) return false;
        String why = null;
        if (!player.hasPermission("lockload.use"))
            why = plugin.line("bar.no-permission");
        else if (player.getWorld() == null || !(plugin.settings().worlds.applies(player.getWorld().getName())
                || plugin.arenas().inMatch(player)))
            why = plugin.line("bar.world");
        else if (!plugin.guns().allowed(hold.gun))
            why = plugin.line(hold.gun.enabled ? "bar.locked" : "bar.disabled", "gun", plain(hold.gun));
        else if (hold.event != null && !plugin.pro())
            why = plugin.line("bar.locked", "gun", plain(hold.gun));
        if (why == null) return true;
        // The refusal message is shown at most once per 20 ticks, while the refusal itself applies
        // on every attempt.
        if (tick - hold.lastLocked >= 20) {
            hold.lastLocked = tick;
            bar(player, why);
        }
        return false;
    }

    private void fire(Player player, Hold hold) {
        Settings s = plugin.settings();
        GunDef gun = hold.gun;
        // The round is spent before anything is launched. The new count goes under the item uid in
        // guns().live.
        hold.rounds--;
        hold.dirty = true;
        plugin.guns().live.put(hold.uid, hold.rounds);

        double spread = hold.aiming ? gun.spreadAim : gun.spreadHip;
        // Factors multiply. A moving player in the air gets spreadMoving times spreadAirborne
        // times the base spread.
        if (hold.moving) spread *= s.spreadMoving;
        if (!((Entity) player).isOnGround()) spread *= s.spreadAirborne;

        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection();
        // Akimbo guns alternate sides; every other gun fires from the middle.
        int side = gun.akimbo ? (hold.shots++ & 1) == 0 ? 1 : -1 : 0;
        plugin.ballistics().look(side, hold.silenced);
        // The vertical recoil sent to the mod is eased to 0.6 while aiming, the same as the view
        // kick below.
        plugin.mod().shot(player, gun.recoilUp * (hold.aiming ? 0.6 : 1), hold.silenced, side);

        for (int i = 0; i < gun.pellets; i++) {
            // Each pellet gets its own independent spread around the look direction.
            double[] d = Pure.spread(look.getX(), look.getY(), look.getZ(), spread, random);
            plugin.ballistics().launch(player, gun, hold.event, eye, new Vector(d[0], d[1], d[2]), i % 3 == 0);
        }

        // The silenced sounds are used only when the gun defines some. Otherwise a silenced gun
        // plays its normal fire sound.
        boolean quiet = hold.silenced && (!gun.silenced.isEmpty() || !gun.packSilenced.isEmpty());
        sound(player, quiet ? gun.silenced : gun.fire, quiet ? gun.packSilenced : gun.packFire);

        // Recoil turns the view, eased while aiming and never past straight up.
        if (!s.recoil || (gun.recoilUp == 0 && gun.recoilSide == 0)) return;
        double ease = (hold.aiming ? 0.6 : 1.0) * s.recoilFactor;
        // Yaw is uniform within plus or minus recoilSide times ease.
        float byYaw = (float) ((random.nextDouble() * 2 - 1) * gun.recoilSide * ease);
        // A negative pitch turns the view up, by 80 to 120 percent of the eased recoilUp.
        float byPitch = -(float) (gun.recoilUp * ease * (0.8 + 0.4 * random.nextDouble()));
        // For example, a pitch of −85 with a kick of −8 is cut to −5, which stops at −90.
        if (eye.getPitch() + byPitch < -90) byPitch = -90 - eye.getPitch();
        // Logged once if the server can't turn the view.
        if (!Compat.turn(player, byYaw, byPitch) && !recoilTold) {
            recoilTold = true;
            plugin.getLogger().info("Recoil: this server can't turn a player's view (Paper "
                    + "1.19.3 and newer can), so guns don't kick here. The rest works the same.");
        }
    }

    /**
     * Ensures the log line is written only once per instance.
     */
    private boolean recoilTold;

    /** Hit and kill sounds for the shooter only. */
    void confirm(Player shooter, boolean head, boolean killed) {
        if (!plugin.settings().hitSound) return;
        // A head hit plays at a higher pitch. A kill adds a second sound.
        shooter.playSound(shooter.getLocation(), "minecraft:entity.arrow.hit_player",
                SoundCategory.PLAYERS, 0.5f, head ? 1.9f : 1.2f);
        if (killed) shooter.playSound(shooter.getLocation(), "minecraft:entity.experience_orb.pickup",
                SoundCategory.PLAYERS, 0.5f, 0.7f);
    }

    // ----- Zoom -----

    /**
     * Zooms with a short slowness effect that is refreshed while aiming, and shows the scope
     * overlay on scoped guns.
     */
    private void zoom(Player player, double by) {
        // A negative level means no slowness is applied, although the overlay is still refreshed.
        int level = Pure.zoomLevel(by);
        PotionEffectType slow = Compat.slowness();
        Hold hold = holds.get(player.getUniqueId());
        if (hold != null && hold.scope > 0 && scoped(hold.gun)) scopeView(player);
        if (level < 0 || slow == null) return;
        // Lasts 8 ticks, without ambient, particles or icon. unzoom() depends on exactly these
        // traits to recognise this effect and remove only it.
        player.addPotionEffect(new PotionEffect(slow, 8, level, false, false, false));
    }

    /** Guns that show a scope overlay. */
    private static boolean scoped(GunDef gun) {
        // Only these two families show the overlay.
        return "sniper".equals(gun.family) || "dmr".equals(gun.family);
    }

    /**
     * Players whose head slot currently shows the overlay, so unzoom() knows what to restore.
     */
    private final Set<UUID> scopeView = new HashSet<>();
    /** Scope overlay items, with and without the resource pack. */
    private ItemStack scopePack, scopePlain;
    private boolean scopeMade;

    private void scopeView(Player player) {
        // The overlay items are built once, on first use. If Compat.item returns null, the overlay
        // is never shown.
        if (!scopeMade) {
            scopeMade = true;
            scopePack = Compat.item("minecraft:paper[minecraft:equippable="
                    + "{slot:\"head\",camera_overlay:\"lockload:misc/scope\"}]");
            scopePlain = Compat.item("minecraft:paper[minecraft:equippable="
                    + "{slot:\"head\",camera_overlay:\"minecraft:misc/spyglass_scope\"}]");
        }
        Pack pack = plugin.pack();
        boolean packed = pack != null && pack.state(player.getUniqueId()) == Pack.State.LOADED;
        ItemStack view = packed ? scopePack : scopePlain;
        // Stops here if the item is missing or the view could not be shown.
        if (view == null || !Compat.showArmor(player, player, EquipmentSlot.HEAD, view)) return;
        // With the pack, the held gun also switches to its scoped look.
        Hold hold;
        // add() is true only on the first call of a zoom, so the scoped gun look is applied once.
        // The slot is kept for unzoom().
        if (scopeView.add(player.getUniqueId()) && (hold = holds.get(player.getUniqueId())) != null
                && packed) {
            plugin.guns().look(player.getInventory().getItem(hold.slot), hold.gun, true);
            scopeSlot.put(player.getUniqueId(), hold.slot);
        }
    }

    private final Map<UUID, Integer> scopeSlot = new HashMap<>();

    /** Restores the normal look of the gun in that slot. */
    private void unlook(Player player, int slot) {
        ItemStack item = player.getInventory().getItem(slot);
        Guns.Read read = plugin.guns().read(item);
        // Looks up the definition from the item itself, so it still works after the hold is gone.
        if (read != null) plugin.guns().look(item, plugin.guns().def(read.gun), false);
    }

    private void unzoom(Player player) {
        // Restores in order: the gun's look, then the real helmet view, then the removal of the
        // slowness.
        Integer look = scopeSlot.remove(player.getUniqueId());
        if (look != null) unlook(player, look);
        if (scopeView.remove(player.getUniqueId())) {
            ItemStack real = player.getInventory().getHelmet();
            Compat.showArmor(player, player, EquipmentSlot.HEAD,
                    real == null ? new ItemStack(Material.AIR) : real);
        }
        // Only remove the short, hidden slowness this class applies.
        PotionEffectType slow = Compat.slowness();
        PotionEffect now = slow == null ? null : player.getPotionEffect(slow);
        if (now != null && now.getDuration() <= 8 && !now.hasParticles() && !now.hasIcon())
            player.removePotionEffect(slow);
    }

    // ----- Reloading -----

    private void reload(Player player, Hold hold, boolean asked) {
        if (hold.busy()) return;
        // A full magazine does nothing. Only an explicit request shows the status.
        if (hold.rounds >= hold.gun.magazine) {
            if (asked) status(player, hold);
            return;
        }

        // The reserve is recounted so the check below sees the current inventory.
        count(player, hold);
        if (!free(player) && hold.reserve <= 0) {
            // An explicit request always shows the no-ammo line. Automatic attempts show it at
            // most once per 20 ticks.
            if (asked || tick - hold.lastLocked >= 20) {
                hold.lastLocked = tick;
                Guns.Ammo a = plugin.guns().ammo().get(hold.gun.ammo);
                bar(player, plugin.line("bar.no-ammo", "ammo",
                        a == null ? hold.gun.ammo : ChatColor.stripColor(Compat.color(a.name))));
            }
            return;
        }

        hold.burstLeft = 0;
        hold.autoUntil = -1000; // Reloading behind a held button never starts shooting again.
        // Reloading drops out of the scope.
        if (hold.scope > 0) { hold.scope = 0; unzoom(player); }
        hold.reloadFrom = tick;
        hold.reloadUntil = tick + hold.gun.reloadTicks;
        sound(player, hold.gun.reload, hold.gun.packReload);
        plugin.mod().reload(player, hold.gun.reloadTicks);
        plugin.mod().hint(player);
    }

    private boolean free(Player player) {
        // Infinite ammo or creative mode means reloads take nothing from the inventory.
        return plugin.settings().infiniteAmmo || player.getGameMode() == GameMode.CREATIVE;
    }

    private void loaded(Player player, Hold hold) {
        hold.reloadUntil = -1;
        hold.reloadFrom = -1;
        int want = hold.gun.magazine - hold.rounds;
        // take() may return fewer than asked for. For example, magazine 30 with 12 rounds wants
        // 18; if only 10 are found, the gun ends at 22.
        int got = free(player) ? want : plugin.guns().take(player, hold.gun.ammo, want);
        hold.rounds += got;
        // Adds a two-tick pause after loading.
        hold.next = tick + 2;
        count(player, hold);

        // Only write back if the same gun is still in the slot.
        ItemStack item = player.getInventory().getItem(hold.slot);
        Guns.Read read = plugin.guns().read(item);
        if (read != null && read.uid == hold.uid) {
            plugin.guns().write(item, hold.gun, hold.rounds, hold.saved());
            hold.dirty = false;
        }

        player.playSound(player.getLocation(), "minecraft:item.crossbow.loading_end",
                SoundCategory.PLAYERS, 0.8f, 1.4f);
        status(player, hold);
    }

    /** The swap-hands key reloads; while sneaking it switches the fire mode. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent e) {
        Player player = e.getPlayer();
        ItemStack main = player.getInventory().getItemInMainHand();
        if (!plugin.guns().isGun(main)) return;
        if (!plugin.settings().reloadOnSwap) return;
        // Cancelled only for a gun with the setting on, so the items are not swapped.
        e.setCancelled(true);

        Hold hold = hold(player, main);
        if (hold == null) return;
        // Sneaking switches the mode only on guns that have several modes. Otherwise it reloads.
        if (player.isSneaking() && hold.gun.modes.size() > 1) { nextMode(player, hold); return; }
        reload(player, hold, true);
    }

    /** Reloads the gun in hand. */
    void reloadKey(Player player) {
        ItemStack main = player.getInventory().getItemInMainHand();
        // Does nothing for unsupported clients, apart from the throttled notice.
        if (!plugin.guns().isGun(main) || unsupported(player)) return;
        Hold hold = hold(player, main);
        if (hold != null) reload(player, hold, true);
    }

    // ----- Inventory -----

    /** Inventory clicks end the hold and mark drops made from the screen. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player player = (Player) e.getWhoClicked();
        // Every click is stamped, so a drop within a tick of it counts as made from the screen.
        // The hold is written back, and tick() grips the gun again if it is still in hand.
        screenDrops.put(player.getUniqueId(), tick);
        Hold hold = holds.get(player.getUniqueId());
        if (hold != null) release(player, hold.slot);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        Player player = e.getPlayer();
        // Stamped so the swing that comes with the drop key does not fire.
        dropTicks.put(player.getUniqueId(), tick);
        Integer clicked = screenDrops.get(player.getUniqueId());
        boolean fromScreen = clicked != null && tick - clicked <= 1;
        ItemStack dropped = e.getItemDrop().getItemStack();
        boolean gun = plugin.guns().isGun(dropped);

        // Outside the inventory screen, the drop key switches to the next gun in the hotbar instead;
        // a gun is never dropped this way.
        if (plugin.settings().switchOnDrop && !fromScreen) {
            PlayerInventory inv = player.getInventory();
            int held = inv.getHeldItemSlot();
            int target = -1;
            // Scans the other eight hotbar slots in order, wrapping past 8. For example, with slot
            // 7 held it checks 8, 0, 1 and so on.
            for (int i = 1; i <= 8 && target < 0; i++)
                if (plugin.guns().isGun(inv.getItem((held + i) % 9))) target = (held + i) % 9;
            // A non-gun drop with no other gun in the hotbar goes through normally. Any other drop
            // is cancelled.
            if (!gun && target < 0) return;
            e.setCancelled(true);
            if (target >= 0) {
                int to = target;
                // The slot is changed on a later tick through the scheduler, and only if the
                // player is still online.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) player.getInventory().setHeldItemSlot(to);
                });
            }
            return;
        }

        if (!gun) return;
        // A dropped gun keeps its rounds, capped to the magazine.
        Guns.Read read = plugin.guns().read(dropped);
        GunDef def = read == null ? null : plugin.guns().def(read.gun);
        Hold hold = holds.get(player.getUniqueId());
        // If this exact gun was held, the zoom is undone and the hold is dropped without
        // release(); its mode goes onto the dropped gun, without an unfinished silencer change.
        if (hold != null && read != null && hold.uid == read.uid) {
            if (hold.scope > 0) unzoom(player);
            holds.remove(player.getUniqueId());
            read.mode = hold.saved();
        }
        if (read != null && def != null) {
            // Rewrites the dropped stack from its own stored rounds and the mode above, with the
            // rounds capped to the magazine.
            plugin.guns().write(dropped, def, Math.min(read.rounds, def.magazine), read.mode);
            e.getItemDrop().setItemStack(dropped);
        }
    }

    // ----- Clearing state -----

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeld(PlayerItemHeldEvent e) {
        Hold hold = holds.get(e.getPlayer().getUniqueId());
        // Writes back to the previous slot, which still holds the gun the hold describes.
        if (hold != null) release(e.getPlayer(), e.getPreviousSlot());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        Hold hold = holds.get(id);
        if (hold != null) release(e.getPlayer(), hold.slot);
        // The client mod side is told the player left, and the player's stamps are cleared.
        plugin.mod().left(e.getPlayer());
        screenDrops.remove(id);
        rightTicks.remove(id);
        dropTicks.remove(id);
    }

    /** Guns can't be worked in an anvil. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onAnvil(PrepareAnvilEvent e) {
        // Any gun in any anvil slot clears the result.
        for (ItemStack item : e.getInventory().getContents())
            if (plugin.guns().isGun(item)) { e.setResult(null); return; }
    }

    /** Releases the player's hold. */
    void forget(Player player) {
        // Same as beforeDeath(): writes the held gun back and ends the hold.
        beforeDeath(player);
    }

    /** Writes the held gun back before death. */
    void beforeDeath(Player player) {
        Hold hold = holds.get(player.getUniqueId());
        if (hold != null) release(player, hold.slot);
    }

    // ----- Feedback -----

    private static String plain(GunDef gun) {
        // Gun name with colour codes stripped, for use inside bar lines.
        return ChatColor.stripColor(Compat.color(gun.name));
    }

    private void status(Player player, Hold hold) {
        if (unsupported(player)) return;
        if (!plugin.settings().actionBar) return;
        // Stamped even when text is only built, so tick() refreshes it no sooner than 40 ticks
        // later.
        hold.lastBar = tick;
        // Free players see the unlimited label instead of a count.
        String reserve = free(player) ? plugin.raw("bar.unlimited") : String.valueOf(hold.reserve);
        String text = plugin.line("bar.ammo", "gun", plain(hold.gun), "rounds", String.valueOf(hold.rounds),
                "magazine", String.valueOf(hold.gun.magazine), "reserve", reserve,
                "mode", plugin.raw("mode." + mode(hold).name().toLowerCase(Locale.ROOT)));
        if (hold.silenced) text += plugin.line("bar.silenced");
        if (hold.scope > 0) text += plugin.line("bar.scope", "zoom",
                String.format(Locale.ROOT, "%.1f", Math.min(2.0, hold.gun.zooms.get(hold.scope - 1))));
        // The reload hint shows at a quarter of the magazine or less. With magazine 30, 7 rounds
        // shows it (28 ≤ 30) and 8 rounds does not (32).
        if (plugin.settings().reloadOnSwap && hold.rounds * 4 <= hold.gun.magazine
                && (free(player) || hold.reserve > 0))
            text += plugin.line("bar.reload");
        bar(player, text);
    }

    /** Counts matching ammunition in the inventory. */
    private void count(Player player, Hold hold) {
        // Free players keep a reserve of 0, because their reloads never consume anything.
        hold.reserve = free(player) ? 0 : plugin.guns().count(player, hold.gun.ammo);
    }

    private void bar(Player player, String text) {
        // Sent through Compat.keyed so key references in the text are resolved for the action bar.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, Compat.keyed(text));
    }
}
