/*
 * Copies a player's state into one YAML file per player under arena/players in the data folder
 * before a match, and writes it back afterwards. The file's existence marks a player as stashed.
 * save writes only once and keeps the first copy. where reads only the saved position. restore
 * applies everything and then deletes the file. save returns early while a file exists, so restore
 * must run before a new save can take effect, and a failed save must keep the caller from clearing
 * the player.
 */
package fyi.coolapps.locknload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/** A player's own things locked away for the duration of a team match, and given back
 *  as they were: inventory, held slot, game mode, experience, health, food, flight,
 *  effects and location. Stored as a YAML file per player. */
final class Stash {

    /**
     * The folder is created by save when it first writes, not by the constructor.
     */
    private final File folder;
    private final Logger log;

    Stash(File dataFolder, Logger log) {
        this.folder = new File(new File(dataFolder, "arena"), "players");
        this.log = log;
    }

    /**
     * has, where and restore read this path and save writes it, so all of them agree on which file
     * belongs to which player.
     */
    private File file(UUID id) {
        return new File(folder, id + ".yml");
    }

    boolean has(UUID id) {
        return file(id).isFile();
    }

    /** Returns false when the save to disk fails: clearing the player would lose his things. */
    boolean save(Player p) {
        // Already stashed and not yet given back: the copy kept first is the one that counts.
        if (has(p.getUniqueId())) return true;
        YamlConfiguration y = new YamlConfiguration();
        y.set("name", p.getName());
        // The contents array is copied into a list so every slot is written in order, with empty
        // slots kept as null entries; restore puts items back by these positions.
        y.set("items", new ArrayList<>(Arrays.asList(p.getInventory().getContents())));
        y.set("slot", p.getInventory().getHeldItemSlot());
        y.set("mode", p.getGameMode().name());
        y.set("level", p.getLevel());
        y.set("exp", (double)p.getExp());
        y.set("health", p.getHealth());
        y.set("food", p.getFoodLevel());
        y.set("saturation", (double)p.getSaturation());
        y.set("fly", p.getAllowFlight());
        y.set("flying", p.isFlying());
        y.set("effects", new ArrayList<>(p.getActivePotionEffects()));
        Location at = p.getLocation();
        y.set("world", at.getWorld() == null ? "" : at.getWorld().getName());
        // Stored as five doubles in the order x, y, z, yaw, pitch, and where needs all five.
        y.set("at", Arrays.asList(at.getX(), at.getY(), at.getZ(), (double)at.getYaw(), (double)at.getPitch()));
        try {
            folder.mkdirs();
            // The temporary file ends in .tmp, and has and restore look only for .yml, so neither
            // of them sees a partly written copy.
            File tmp = new File(folder, p.getUniqueId() + ".tmp");
            y.save(tmp);
            File to = file(p.getUniqueId());
            // Written to a temporary file first and renamed, so the file never holds a half-written copy.
            if (!tmp.renameTo(to)) { y.save(to); tmp.delete(); }
            return true;
        } catch (IOException e) {
            log.warning("Could not keep " + p.getName() + "'s things for a team match (" + e.getMessage() + "): they stay out of it.");
            return false;
        }
    }

    /** Where the player stood when stashed, or the first world's spawn if that is unknown. */
    Location where(UUID id) {
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file(id));
        World world = Bukkit.getWorld(y.getString("world", ""));
        List<Double> at = y.getDoubleList("at");
        // Falls back when the saved world is not loaded or the position list is short, for example
        // a list with only three numbers.
        if (world == null || at.size() < 5) return Bukkit.getWorlds().get(0).getSpawnLocation();
        return new Location(world, at.get(0), at.get(1), at.get(2), at.get(3).floatValue(), at.get(4).floatValue());
    }

    /** Gives everything back. The file is deleted only once everything was applied: on
     *  any failure it stays on disk, which is what every later restore looks at. */
    void restore(Player p) {
        File f = file(p.getUniqueId());
        if (!f.isFile()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        List<?> raw = y.getList("items", new ArrayList<>());
        // The array takes the current inventory's size. A longer saved list is cut off, a shorter
        // one leaves the remaining slots empty, and entries that did not load as ItemStack stay
        // null.
        ItemStack[] items = new ItemStack[p.getInventory().getContents().length];
        for (int i = 0; i < items.length && i < raw.size(); i++)
            if (raw.get(i) instanceof ItemStack) items[i] = (ItemStack)raw.get(i);
        p.getInventory().setContents(items);
        // Clamped to the hotbar range 0 to 8; a missing value reads as 0.
        p.getInventory().setHeldItemSlot(Math.max(0, Math.min(8, y.getInt("slot"))));
        // Effects gained in the match are cleared before the saved ones come back.
        for (PotionEffect e : p.getActivePotionEffects()) p.removePotionEffect(e.getType());
        for (Object o : y.getList("effects", new ArrayList<>()))
            if (o instanceof PotionEffect) p.addPotionEffect((PotionEffect)o);
        // An unknown mode name falls back to survival instead of stopping the restore halfway.
        try { p.setGameMode(GameMode.valueOf(y.getString("mode", "SURVIVAL"))); }
        catch (IllegalArgumentException e) { p.setGameMode(GameMode.SURVIVAL); }
        p.setLevel(Math.max(0, y.getInt("level")));
        // Experience progress stays below 1: a stored 1.0 becomes 0.999 and a negative value
        // becomes 0.
        p.setExp((float)Math.max(0, Math.min(0.999, y.getDouble("exp"))));
        p.setFoodLevel(Math.max(0, Math.min(20, y.getInt("food", 20))));
        p.setSaturation((float)Math.max(0, y.getDouble("saturation", 5)));
        // Kept between 1 and the current maximum, so a stored 40 with a maximum of 20 becomes 20
        // and a stored 0 becomes 1; a missing value reads as 20.
        p.setHealth(Math.max(1, Math.min(Compat.maxHealth(p), y.getDouble("health", 20))));
        // Burning and falling carried over from the match are cleared so they do not hurt the
        // returned player.
        p.setFireTicks(0);
        p.setFallDistance(0);
        // Flight as it was before the match, always allowed in creative and spectator.
        p.setAllowFlight(y.getBoolean("fly") || p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR);
        // Flying is switched on only where flight is allowed, so a saved flying state never
        // overrides a refusal.
        if (p.getAllowFlight() && y.getBoolean("flying")) p.setFlying(true);
        p.updateInventory();
        if (!f.delete())
            log.warning("Could not delete " + f + ": delete it by hand, or " + p.getName() + " gets these things again.");
    }
}
