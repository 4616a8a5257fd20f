/*
 * Rewrites the death message when a player dies to someone else's gun outside a match, and takes
 * guns and ammunition out of a dying player's drops to hand back later. The kept stacks live in
 * kept, keyed by player. They are written to kept.yml on every change and read back in the
 * constructor, so they outlast a restart. onDeath fills the map, and both respawn and join go
 * through back, which returns the items a tick later and removes the entry.
 */
package fyi.coolapps.locknload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Death messages for gun kills, and guns and ammo kept through death.
 */
final class Death implements Listener {

    private final LockNLoad plugin;
    /* The kept items, saved so they survive a restart. */
    private final File file;
    /**
     * Stacks per player, oldest first; only non-empty lists are stored.
     */
    private final Map<UUID, List<ItemStack>> kept = new HashMap<>();

    Death(LockNLoad plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "kept.yml");
        // With no file yet, nothing is waiting.
        if (!file.isFile()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        for (String k : y.getKeys(false)) {
            try {
                List<ItemStack> l = new ArrayList<>();
                // Entries that are not item stacks are silently dropped.
                for (Object o : y.getList(k, new ArrayList<>())) if (o instanceof ItemStack) l.add((ItemStack) o);
                // A key that is not a UUID makes fromString throw, and that entry is skipped by
                // the catch.
                if (!l.isEmpty()) kept.put(UUID.fromString(k), l);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * The number of players who have items waiting.
     */
    int waiting() { return kept.size(); }

    /**
     * Writes the death message for a gun kill and takes the kept items out of the drops.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onDeath(PlayerDeathEvent e) {
        Player dead = e.getEntity();

        // The shooter is told of the death before anything else here runs.
        plugin.shooter().beforeDeath(dead);

        // gun and by are what ballistics reports as dealing damage; if either is null, the death
        // is not treated as a gun kill.
        GunDef gun = plugin.ballistics().dealingGun();
        Player by = plugin.ballistics().dealingShooter();
        /* Only a death by somebody else's gun, and not inside a match. */
        if (gun != null && by != null && by != dead && plugin.settings().deathMessage
            && e.getDeathMessage() != null
            && (plugin.arenas() == null || !plugin.arenas().inMatch(dead))) {
            // The head-shot key is chosen when ballistics reports a head hit. The gun name has its
            // colour codes translated and then stripped, so the message shows the plain name.
            e.setDeathMessage(plugin.line(
                plugin.ballistics().dealingHead() ? "death.shot-head" : "death.shot",
                "victim", dead.getName(), "killer", by.getName(),
                "gun", ChatColor.stripColor(Compat.color(gun.name))));
        }

        // With keepInventory nothing drops, and entities carrying NPC metadata are left alone.
        if (e.getKeepInventory() || dead.hasMetadata("NPC")) return;
        Settings s = plugin.settings();
        // The permission acts as though both keep settings were on.
        boolean keepAll = dead.hasPermission("lockload.keep");
        if (!(s.keepGuns || keepAll) && !(s.keepAmmo || keepAll)) return;

        List<ItemStack> mine = new ArrayList<>();
        for (Iterator<ItemStack> it = e.getDrops().iterator(); it.hasNext();) {
            ItemStack is = it.next();
            // && binds tighter than ||, so a stack is kept if it is a gun and guns are kept, or if
            // it has an ammo id and ammo is kept.
            if ((s.keepGuns || keepAll) && plugin.guns().isGun(is) || (s.keepAmmo || keepAll) && plugin.guns().ammoId(is) != null) {
                // A clone is stored and the original is removed from the drops, so it never lands
                // on the ground.
                mine.add(is.clone());
                it.remove();
            }
        }
        if (mine.isEmpty()) return;
        List<ItemStack> had = kept.get(dead.getUniqueId());
        // Stacks not yet handed back go in front, so a second death adds to them instead of
        // replacing them.
        if (had != null) mine.addAll(0, had);
        kept.put(dead.getUniqueId(), mine);
        save();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent e) { back(e.getPlayer()); }

    /* Kept items also come back on joining. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) { back(e.getPlayer()); }

    private void back(Player p) {
        // With nothing waiting, no task is scheduled.
        if (!kept.containsKey(p.getUniqueId())) return;
        /* A tick later, once the player is alive and online. */
        Bukkit.getScheduler().runTask(plugin, () -> {
            // If the player left or died again before the tick, the items stay for the next join
            // or respawn.
            if (!p.isOnline() || p.isDead()) return;
            // Removing the entry means that when join and respawn both queue a task, the second
            // finds nothing, so items come back only once.
            List<ItemStack> l = kept.remove(p.getUniqueId());
            if (l == null) return;
            // addItem returns the stacks that did not fit, and these are dropped at the player's
            // feet.
            for (ItemStack left : p.getInventory().addItem(l.toArray(new ItemStack[0])).values())
                p.getWorld().dropItemNaturally(p.getLocation(), left);
            save();
            // The count is the number of stacks, not the number of items.
            p.sendMessage(plugin.msg("kept", "count", String.valueOf(l.size())));
        });
    }

    private void save() {
        YamlConfiguration y = new YamlConfiguration();
        // The whole file is rebuilt from the map, so players whose items were returned drop out of
        // it.
        for (Map.Entry<UUID, List<ItemStack>> en : kept.entrySet()) y.set(en.getKey().toString(), en.getValue());
        try { y.save(file); } catch (IOException e) {
            // A failed save only logs; the items are still held in the map.
            plugin.getLogger().warning("kept.yml could not be saved (" + e.getMessage() + "): the guns kept for a respawn are only in memory until it can.");
        }
    }
}
