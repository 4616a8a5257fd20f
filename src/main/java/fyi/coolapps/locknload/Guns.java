/*
 * Merges guns.yml over the jar's defaults into ammunition and weapon tables, registers a shapeless
 * crafting recipe per ammunition, and builds, reads and rewrites crossbow items that carry their
 * state as persistent data. load() must run before make(), lore() or def() give anything useful,
 * because both tables start empty and recipes() reads the freshly assigned ammo table. The live
 * map is shared state: callers can park a newer round count under a gun's uid, read() prefers it,
 * and write() drops it once the item holds the count. refreshed() compares the item's kit stamp
 * with the current settings and, on a mismatch, rebuilds through make() and then write().
 */
package fyi.coolapps.locknload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * The weapons and their ammunition, as read from <tt>guns.yml</tt> and the jar's own
 * default config. The jar's copy fills in anything the file leaves out.
 *
 * <p>Each weapon is a crossbow carrying this plugin's gun key; its id, uid, rounds, mode
 * and event are stored on the item itself.
 */
final class Guns {

    /** One kind of shell. A weapon loads one of these. */
    static final class Ammo {
        /**
         * The cleaned id from Pure.id, used as the key of the ammo table and stamped on loose
         * rounds under ammoKey.
         */
        final String id;
        String name;
        /**
         * IRON_NUGGET when neither file nor jar names a usable item.
         */
        Material material;
        int model;              // CustomModelData; 0 = none.
        /** The ingredients of its shapeless recipe, up to nine items. Empty = no recipe. */
        List<Material> craft = Collections.emptyList();
        /**
         * Clamped in load(); ammoItem() caps it again to the material's stack size.
         */
        int craftAmount;        // how many the recipe makes, 1 to 64

        /**
         * Only the id is fixed here; load() fills every other field.
         */
        Ammo(String id) {
            this.id = id;
        }
    }

    /** The built-in weapons that are free; the rest need pro. */
    static final java.util.Set<String> FREE = java.util.Collections.unmodifiableSet(
            new java.util.HashSet<>(java.util.Arrays.asList(
                    "glock", "usp", "m3", "mp5", "ak47", "m4a1", "scout")));

    /** The item type every gun is: a crossbow. */
    static final Material ITEM = Material.CROSSBOW;

    /**
     * Supplies settings, the logger, lore lines and the pro flag.
     */
    private final LockNLoad plugin;
    /**
     * These keys name the persistent data entries that make() and write() set and that read(),
     * gunId() and ammoId() look up.
     */
    private final NamespacedKey gunKey;
    private final NamespacedKey uidKey;
    private final NamespacedKey roundsKey;
    private final NamespacedKey modeKey;
    private final NamespacedKey eventKey;
    private final NamespacedKey ammoKey;   // the ammunition id, on a loose round
    private final NamespacedKey kitKey;    // the settings a weapon was made under
    /**
     * Gives each new gun item its uid.
     */
    private final java.util.Random random = new java.util.Random();

    /**
     * Both tables are replaced whole by load(), never edited in place, so a reader sees either the
     * old table or the new one.
     */
    private Map<String, GunDef> guns = Collections.emptyMap();
    private Map<String, Ammo> ammo = Collections.emptyMap();
    /**
     * Keys of the recipes the server accepted, kept so a later load() or clearRecipes() can remove
     * them.
     */
    private final List<NamespacedKey> recipes = new ArrayList<>();

    /** uid -> the freshest round count; read() prefers it over the item's own. */
    final Map<Long, Integer> live = new java.util.concurrent.ConcurrentHashMap<>();

    /** The mode bit for a fitted silencer. */
    static final int SILENCED = 0x10;

    /** The model numbers icons.properties lists as having an icon; loaded on first use. */
    private java.util.Set<Integer> icons;

    /** A weapon's scoped model = its model + this. */
    static final int SCOPED_LOOK = 1000;

    /**
     * Builds the keys only; there are no definitions until load() runs.
     */
    Guns(LockNLoad plugin) {
        this.plugin = plugin;
        this.gunKey = new NamespacedKey(plugin, "gun");
        this.uidKey = new NamespacedKey(plugin, "uid");
        this.roundsKey = new NamespacedKey(plugin, "rounds");
        this.modeKey = new NamespacedKey(plugin, "mode");
        this.eventKey = new NamespacedKey(plugin, "event");
        this.ammoKey = new NamespacedKey(plugin, "ammo");
        this.kitKey = new NamespacedKey(plugin, "kit");
    }

    /** Read the ammunition and the weapons, the file's values over the jar's, then rebuild
     *  the ammunition recipes. */
    void load(YamlConfiguration file, YamlConfiguration jar) {
        // The ammunition first: every weapon names the shell it loads.
        Map<String, Ammo> readAmmo = new LinkedHashMap<>();
        // Jar ids come first in their order, then ids only the file has; a key in both appears
        // once, and its file section is read over the jar's.
        java.util.Set<String> ids = new LinkedHashSet<>();
        ConfigurationSection jarAmmo = jar.getConfigurationSection("ammo");
        ConfigurationSection fileAmmo = file.getConfigurationSection("ammo");
        if (jarAmmo != null) ids.addAll(jarAmmo.getKeys(false));
        if (fileAmmo != null) ids.addAll(fileAmmo.getKeys(false));
        for (String raw : ids) {
            // An id that Pure.id rejects is logged and skipped, so a weapon naming that ammunition
            // is dropped later.
            String id = Pure.id(raw);
            if (id == null) {
                plugin.getLogger().warning("guns.yml: ammo \"" + raw
                        + "\" is not a usable name (a-z, 0-9, . _ -); skipped.");
                continue;
            }
            // Either section may be null when the id exists in only one source.
            ConfigurationSection s = fileAmmo == null ? null : fileAmmo.getConfigurationSection(raw);
            ConfigurationSection b = jarAmmo == null ? null : jarAmmo.getConfigurationSection(raw);
            Ammo a = new Ammo(id);
            a.name = pick(s, b, "name", id);
            a.material = material(pick(s, b, "item", "IRON_NUGGET"), Material.IRON_NUGGET,
                    "ammo." + raw + ".item");
            // A model set in the file wins even when it is 0; otherwise the jar's value, or 0.
            a.model = s != null && s.isSet("model") ? s.getInt("model")
                    : (b != null ? b.getInt("model") : 0);
            // The file's amount wins, then the jar's, then 8, clamped to 1..64: 100 becomes 64, 0
            // becomes 1.
            a.craftAmount = Math.max(1, Math.min(64, s != null && s.isSet("craft.amount") ? s.getInt("craft.amount")
                    : (b != null ? b.getInt("craft.amount", 8) : 8)));
            // The ingredients: a list of up to nine items.
            List<String> ingredients = s != null && s.isSet("craft.from") ? s.getStringList("craft.from")
                    : (b != null ? b.getStringList("craft.from") : Collections.emptyList());
            // Names material() cannot match come back null and are dropped; from the tenth usable
            // ingredient on, entries are ignored.
            List<Material> from = new ArrayList<>();
            for (String m : ingredients) {
                Material mat = material(m, null, "ammo." + raw + ".craft.from");
                if (mat != null && from.size() < 9) from.add(mat);
            }
            a.craft = from;
            readAmmo.put(id, a);
        }

        Map<String, GunDef> readGuns = new LinkedHashMap<>();
        ids = new LinkedHashSet<>();
        ConfigurationSection jarGuns = jar.getConfigurationSection("guns");
        ConfigurationSection fileGuns = file.getConfigurationSection("guns");
        // The defaults section is taken whole from the file if it has one, otherwise from the jar,
        // with no per-key merging.
        ConfigurationSection defaults = file.isConfigurationSection("defaults")
                ? file.getConfigurationSection("defaults")
                : jar.getConfigurationSection("defaults");
        if (jarGuns != null) ids.addAll(jarGuns.getKeys(false));
        if (fileGuns != null) ids.addAll(fileGuns.getKeys(false));

        for (String raw : ids) {
            String id = Pure.id(raw);
            if (id == null) {
                plugin.getLogger().warning("guns.yml: gun \"" + raw + "\" is not a usable name "
                        + "(a-z, 0-9, . _ -); skipped.");
                continue;
            }
            ConfigurationSection s = fileGuns == null ? null : fileGuns.getConfigurationSection(raw);
            ConfigurationSection b = jarGuns == null ? null : jarGuns.getConfigurationSection(raw);
            // Happens when the key exists but its value is not a section in either source.
            if (s == null && b == null) continue;
            GunDef g = GunDef.read(id, s, b, defaults, plugin.getLogger());
            // Free needs both: the id is in FREE and GunDef.read marked the gun built in.
            g.free = FREE.contains(id) && g.builtIn;
            // Checked against readAmmo, so a weapon whose shell was skipped for a bad name or
            // never defined is left out.
            if (g.ammo == null || !readAmmo.containsKey(g.ammo)) {
                plugin.getLogger().warning("guns.yml: " + id + ".ammo names no ammunition of "
                        + "the ammo: list; the gun is left out.");
                continue;
            }
            readGuns.put(id, g);
        }
        // Assigned only after both tables are complete.
        guns = readGuns;
        ammo = readAmmo;
        // Must follow the ammo assignment, since recipes() walks the ammo field.
        recipes();
    }

    /** One value for a key: the file's, then the jar's, then the fallback. */
    private static String pick(ConfigurationSection s, ConfigurationSection b,
                               String key, String fallback) {
        // Any value type is accepted and turned into text, so a number such as 5 becomes "5".
        if (s != null && s.isSet(key)) return String.valueOf(s.get(key));
        if (b != null && b.isSet(key)) return String.valueOf(b.get(key));
        return fallback;
    }

    /** A {@link Material} item by the name guns.yml spelled it, or {@code fallback} (with a
     *  warning in the console). */
    private Material material(String name, Material fallback, String where) {
        // A null name becomes "", which matches nothing, so it falls through to the warning;
        // isItem() rejects materials that cannot be held.
        Material m = Material.matchMaterial(name == null ? "" : name.trim());
        if (m != null && m.isItem()) return m;
        plugin.getLogger().warning("guns.yml: " + where + ": this server's Minecraft has no item \""
                + name + "\"" + (fallback == null ? "; left out." : "; using "
                + fallback.name().toLowerCase(Locale.ROOT) + "."));
        return fallback;
    }

    /**
     * Remove the recipes added before and, if ammunition crafting is on, register a
     * shapeless recipe for each ammunition with a craft list. Two with the same
     * ingredients: the first keeps the recipe, the other is warned about.
     */
    private void recipes() {
        // Removing the earlier keys first keeps a reload from leaving stale recipes or clashing
        // with keys it adds again.
        for (NamespacedKey key : recipes) Bukkit.removeRecipe(key);
        recipes.clear();
        // With crafting off, the plugin is left with no recipes at all.
        if (!plugin.settings().craftAmmo) return;

        // Keyed by the sorted ingredient names, so GUNPOWDER,IRON_INGOT and IRON_INGOT,GUNPOWDER
        // give the same key "[GUNPOWDER, IRON_INGOT]".
        Map<String, String> made = new HashMap<>();   // same sources -> first ammo wins, warn
        for (Ammo a : ammo.values()) {
            if (a.craft.isEmpty()) continue;
            List<String> names = new ArrayList<>();
            for (Material m : a.craft) names.add(m.name());
            Collections.sort(names);
            String same = made.put(names.toString(), a.id);
            // put() has already replaced the first owner; putting it back keeps the earlier
            // ammunition as the one recorded.
            if (same != null) {
                made.put(names.toString(), same);
                plugin.getLogger().warning("guns.yml: ammo." + a.id + ".craft is made of the "
                        + "same things as ammo." + same + ": a crafting table can only make one "
                        + "of them. Change one.");
                continue;
            }
            // Characters outside a-z, 0-9 and _ become _, so the id "9mm.fmj" gives the key
            // "ammo_9mm_fmj".
            NamespacedKey key = new NamespacedKey(plugin, "ammo_"
                    + a.id.replaceAll("[^a-z0-9_]", "_"));
            // Any runtime failure while building or adding the recipe is logged, and only that
            // ammunition goes without a recipe.
            try {
                org.bukkit.inventory.ShapelessRecipe recipe =
                        new org.bukkit.inventory.ShapelessRecipe(key, ammoItem(a, a.craftAmount));
                for (Material m : a.craft) recipe.addIngredient(m);
                // Only keys the server accepted are recorded for later removal.
                if (Bukkit.addRecipe(recipe)) recipes.add(key);
            } catch (RuntimeException e) {
                plugin.getLogger().warning("guns.yml: ammo." + a.id + ".craft could not be made "
                        + "a recipe (" + e.getMessage() + ").");
            }
        }
    }

    /** Remove every recipe this plugin added. */
    void clearRecipes() {
        // The same teardown recipes() starts with, without adding anything back.
        for (NamespacedKey key : recipes) Bukkit.removeRecipe(key);
        recipes.clear();
    }

    /**
     * Returns the table itself, which the next load() replaces.
     */
    Map<String, GunDef> all() { return guns; }

    Map<String, Ammo> ammo() { return ammo; }

    /**
     * Looks up the lowercased id, so it only finds ids stored in lower case.
     */
    GunDef def(String id) { return id == null ? null : guns.get(id.toLowerCase(Locale.ROOT)); }

    /** Whether this weapon may be used: enabled, and free or running as pro. */
    boolean allowed(GunDef g) { return g.enabled && (g.free || plugin.pro()); }

    /** Make a new, full gun item; {@code event} is the mobs it is for, or null. */
    ItemStack make(GunDef g, String event) {
        // The base item depends on the firing hand and hold range, the same two settings kit()
        // stamps.
        Settings s = plugin.settings();
        ItemStack item = Compat.gunBase(s.fireLeft, s.holdRange);
        ItemMeta meta = item.getItemMeta();
        // Without meta the bare item carries no gun key, so isGun() is false for it.
        if (meta == null) return item;
        meta.setDisplayName(Compat.label(g.name, ChatColor.WHITE));
        if (g.model > 0) meta.setCustomModelData(g.model);
        // Remember the settings this item was made under, so refreshed() can rebuild an
        // outdated one.
        meta.getPersistentDataContainer().set(kitKey, PersistentDataType.STRING, kit());
        PersistentDataContainer data = meta.getPersistentDataContainer();
        data.set(gunKey, PersistentDataType.STRING, g.id);
        // A fresh random uid; refreshed() overwrites it to keep the old gun's identity.
        data.set(uidKey, PersistentDataType.LONG, random.nextLong());
        // A new gun starts with a full magazine and mode 0, so no silencer bit.
        data.set(roundsKey, PersistentDataType.INTEGER, g.magazine);
        data.set(modeKey, PersistentDataType.INTEGER, 0);
        if (event != null) data.set(eventKey, PersistentDataType.STRING, event);
        meta.setLore(lore(g, event));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_DESTROYS);
        // A charged arrow shows the crossbow as loaded.
        if (meta instanceof org.bukkit.inventory.meta.CrossbowMeta)
            ((org.bukkit.inventory.meta.CrossbowMeta) meta).addChargedProjectile(new ItemStack(Material.ARROW));
        item.setItemMeta(meta);
        return item;
    }

    /** The settings a gun item is made under, as one string to stamp and compare:
        base kind, firing hand, hold range. */
    private String kit() {
        // The stamp joins the base kind, "left" or "right", and the hold range with slashes, so
        // changing any of the three setting values makes older items mismatch.
        Settings s = plugin.settings();
        return Compat.gunBaseKind(s.fireLeft, s.holdRange) + "/"
                + (s.fireLeft ? "left" : "right") + "/" + s.holdRange;
    }

    /** Rebuild a gun item made under other settings, keeping its uid, rounds and mode;
        null when the stamp already matches. */
    ItemStack refreshed(ItemStack item, GunDef g, Read read) {
        // Also null when the item has no meta, so callers treat both cases as nothing to replace.
        ItemMeta meta = item.getItemMeta();
        if (meta == null
                || kit().equals(meta.getPersistentDataContainer().get(kitKey, PersistentDataType.STRING)))
            return null;
        // make() gives a new uid and a full magazine; the old uid must be set before write(),
        // because write() clears the live entry under the uid it finds on the item.
        ItemStack fresh = make(g, read.event);
        ItemMeta made = fresh.getItemMeta();
        if (made == null) return null;
        made.getPersistentDataContainer().set(uidKey, PersistentDataType.LONG, read.uid);
        fresh.setItemMeta(made);
        // If a reload shrank the magazine to 20 and the old gun held 25, the new one gets 20.
        write(fresh, g, Math.min(read.rounds, g.magazine), read.mode);   // rounds capped to the magazine
        return fresh;
    }

    /** The lore of a gun item: its stats, ammunition, own lines and event. */
    private List<String> lore(GunDef g, String event) {
        List<String> lore = new ArrayList<>();
        // Null only if the ammo table lacks the weapon's shell; the raw id is shown then.
        Ammo a = ammo.get(g.ammo);
        lore.add(plugin.line("lore.stats",
                "damage", number(g.damage), "rpm", number(g.rpm), "magazine", String.valueOf(g.magazine)));
        lore.add(plugin.line("lore.ammo",
                "ammo", a == null ? g.ammo : ChatColor.stripColor(Compat.color(a.name))));
        for (String line : g.lore) lore.add(Compat.label(line, ChatColor.GRAY));
        if (event != null) {
            // "*" and empty both mean any mob; otherwise a comma-joined list of mob kinds.
            if (event.equals("*") || event.isEmpty()) lore.add(plugin.line("lore.event"));
            else lore.add(plugin.line("lore.event-only", "mobs", pretty(event)));
        }
        return lore;
    }

    /**
     * Whole numbers print without decimals, others with one: 12.0 gives "12", 12.34 gives "12.3".
     */
    private static String number(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.ROOT, "%.1f", d);
    }

    /** "CREEPER" -> "Creeper"; "ENDER_DRAGON" -> "Ender Dragon"; "a,b" -> "A, B". Display only. */
    static String pretty(String kinds) {
        // Each comma part is trimmed and split on _; "ender_dragon, creeper" gives "Ender Dragon,
        // Creeper", and empty parts are skipped.
        StringBuilder b = new StringBuilder();
        for (String kind : kinds.split(",")) {
            if (kind.trim().isEmpty()) continue;
            if (b.length() > 0) b.append(", ");
            for (String word : kind.trim().toLowerCase(Locale.ROOT).split("_")) {
                if (word.isEmpty()) continue;
                // After ", " the last character is already a space, so words are never double
                // spaced.
                if (b.length() > 0 && b.charAt(b.length() - 1) != ' ') b.append(' ');
                b.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return b.toString();
    }

    // Loose ammunition, known by its ammunition key rather than its name.

    ItemStack ammoItem(Ammo a, int amount) {
        // Clamped to 1..the material's stack size: asking 64 of a material that stacks to 16 gives
        // 16.
        ItemStack item = new ItemStack(a.material, Math.max(1, Math.min(a.material.getMaxStackSize(), amount)));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(Compat.label(a.name, ChatColor.WHITE));
        if (a.model > 0) meta.setCustomModelData(a.model);
        // Identity rests on this key alone; the name and lore are only for display.
        meta.getPersistentDataContainer().set(ammoKey, PersistentDataType.STRING, a.id);
        meta.setLore(Collections.singletonList(plugin.line("lore.ammo-item")));
        item.setItemMeta(meta);
        return item;
    }

    // Identity and state, straight off the crossbow's own data.

    /** The weapon id on a held crossbow, or null if it is not one of ours. */
    String gunId(ItemStack item) {
        // The type check means a gun key on any item other than a crossbow is not recognized.
        if (item == null || item.getType() != ITEM || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(gunKey, PersistentDataType.STRING);
    }

    /** Whether an item is a weapon of ours. */
    boolean isGun(ItemStack item) { return gunId(item) != null; }

    /** The ammunition id on a loose round of ours, or null. */
    String ammoId(ItemStack item) {
        // Unlike gunId(), this takes any item type carrying the key.
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(ammoKey, PersistentDataType.STRING);
    }

    /** A gun's state, as it reads on its crossbow. */
    static final class Read {
        String gun;
        String event;   // the mobs this event gun is for, or null if it is no event gun
        /**
         * 0 when the item carries no uid.
         */
        long uid;
        int rounds;
        int mode;
    }

    /** Read a crossbow's gun state, or null if it is not one of ours. */
    Read read(ItemStack item) {
        // Same identity test as gunId(), then every stored value is read from one container.
        if (item == null || item.getType() != ITEM || !item.hasItemMeta()) return null;
        PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
        String id = data.get(gunKey, PersistentDataType.STRING);
        if (id == null) return null;
        Read r = new Read();
        r.gun = id;
        // Stable per-gun identity.
        Long uid = data.get(uidKey, PersistentDataType.LONG);
        Integer rounds = data.get(roundsKey, PersistentDataType.INTEGER);
        Integer mode = data.get(modeKey, PersistentDataType.INTEGER);
        // Missing entries read as 0, so items without a uid all share uid 0 in the live lookup.
        r.uid = uid == null ? 0L : uid;
        r.rounds = rounds == null ? 0 : rounds;
        r.mode = mode == null ? 0 : mode;
        r.event = data.get(eventKey, PersistentDataType.STRING);
        // A count held in live is newer than the item's.
        Integer fresh = live.get(r.uid);
        if (fresh != null) r.rounds = fresh;
        return r;
    }

    /** The font character that draws this weapon's icon, or {@code '\0'} if icons.properties
     *  lists no icon for its model. */
    char icon(GunDef g) {
        // The set is built on first call only and reused afterwards.
        if (icons == null) {
            icons = new java.util.HashSet<>();
            try (java.io.InputStream in = Guns.class.getResourceAsStream("/icons.properties")) {
                Properties p = new Properties();
                if (in != null) p.load(in);
                // Reads the comma list under "models"; "1, 2,,5" gives {1, 2, 5}, and a missing
                // file or key gives an empty set.
                for (String n : p.getProperty("models", "").split(","))
                    if (!n.trim().isEmpty()) icons.add(Integer.parseInt(n.trim()));
            } catch (java.io.IOException | NumberFormatException ignored) {
                // an unreadable list leaves the icons read so far
            }
        }
        // Model numbers are counted from 7310000: model 7310005 gives 5, while no model or a null
        // gun gives zero or less, hence '\0'.
        int number = g == null ? 0 : g.model - 7310000;
        return icon(number);
    }

    /** The icon for a model number counted from the icon base; the gun method above wraps it. */
    char icon(int number) {
        // A direct call may come first, so this loads the set and discards the '\0' that the null
        // gun gives.
        if (icons == null) icon((GunDef) null);
        // Number 5, if listed, becomes the character 57344 + 5; unlisted or non-positive numbers
        // give '\0'.
        return number > 0 && icons.contains(number) ? (char) (57344 + number) : '\0';
    }

    /** Switch a gun item between its scoped and its plain model. */
    void look(ItemStack item, GunDef g, boolean scoped) {
        // A weapon without a model has no scoped look to switch.
        if (item == null || g == null || g.model <= 0) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        // Only the exact scoped number counts as scoped, so a silenced model reads as plain and
        // unscoping shows the plain model, not the silenced one.
        boolean now = meta.hasCustomModelData() && meta.getCustomModelData() == g.model + SCOPED_LOOK;
        if (now == scoped) return;   // already showing the desired model: skip the meta write
        meta.setCustomModelData(scoped ? g.model + SCOPED_LOOK : g.model);
        item.setItemMeta(meta);
    }

    /** Write the rounds and mode back onto a gun item; the durability bar shows the rounds left. */
    void write(ItemStack item, GunDef g, int rounds, int mode) {
        // Without meta nothing is written and the live entry stays.
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        PersistentDataContainer data = meta.getPersistentDataContainer();
        data.set(roundsKey, PersistentDataType.INTEGER, rounds);
        data.set(modeKey, PersistentDataType.INTEGER, mode);
        // Show the silenced model when the silencer bit is set and one is given; a scoped
        // model showing is left alone.
        boolean scopedLook = g != null && meta.hasCustomModelData()
                && meta.getCustomModelData() == g.model + SCOPED_LOOK;
        // While the scoped model shows, the silencer change waits, and look() later restores the
        // plain model.
        if (g != null && g.model > 0 && !scopedLook)
            meta.setCustomModelData((mode & SILENCED) != 0 && g.silencedModel > 0
                    ? g.silencedModel : g.model);
        if (meta instanceof org.bukkit.inventory.meta.Damageable && g != null) {
            // Full magazine = undamaged; empty = one short of breaking.
            int max = item.getType().getMaxDurability();
            int used = rounds >= g.magazine ? 0
                    : (int) Math.round((max - 1) * (1.0 - Math.max(0, rounds) / (double) g.magazine));
            ((org.bukkit.inventory.meta.Damageable) meta).setDamage(Math.max(0, Math.min(max - 1, used)));
        }
        // Keep the crossbow showing as loaded.
        if (meta instanceof org.bukkit.inventory.meta.CrossbowMeta
                && !((org.bukkit.inventory.meta.CrossbowMeta) meta).hasChargedProjectiles())
            ((org.bukkit.inventory.meta.CrossbowMeta) meta).addChargedProjectile(new ItemStack(Material.ARROW));
        // The meta is stored before the live entry is dropped, so the item already holds the count
        // when read() stops preferring live.
        item.setItemMeta(meta);
        // The item now holds the count: drop the one in live.
        Long uid = data.get(uidKey, PersistentDataType.LONG);
        if (uid != null) live.remove(uid);
    }

    /** How much loose ammunition {@code player} carries in storage and the off hand. */
    int count(Player player, String ammoId) {
        // Storage contents leave out the off hand, so it is added separately; empty slots fail the
        // id test.
        int n = 0;
        for (ItemStack item : player.getInventory().getStorageContents())
            if (ammoId.equals(ammoId(item))) n += item.getAmount();
        ItemStack off = player.getInventory().getItemInOffHand();
        if (ammoId.equals(ammoId(off))) n += off.getAmount();
        return n;
    }

    /** Take up to {@code want} loose rounds from the inventory; returns the count taken. */
    int take(Player player, String ammoId, int want) {
        // Slots are emptied in index order; with stacks of 4 and 8 and want 10, the first slot is
        // cleared, the second left with 2, and 10 is returned.
        int left = want;
        org.bukkit.inventory.PlayerInventory inv = player.getInventory();
        for (int slot = 0; slot < inv.getSize() && left > 0; slot++) {
            ItemStack item = inv.getItem(slot);
            if (!ammoId.equals(ammoId(item))) continue;
            int take = Math.min(left, item.getAmount());
            left -= take;
            // A fully used stack clears the slot instead of leaving an item with amount 0.
            if (take >= item.getAmount()) inv.setItem(slot, null);
            else item.setAmount(item.getAmount() - take);
        }
        // Less than want when the inventory ran short, and 0 when it held none.
        return want - left;
    }
}
