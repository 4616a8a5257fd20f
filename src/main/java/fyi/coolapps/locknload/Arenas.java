/*
 * Runs two-side team matches on fields placed 2048 blocks apart in one world of their own, as a
 * Bukkit listener. A one-second timer moves each Match through waiting, countdown, live play and a
 * break. Faster timers keep the name tags and the bomb fuse going. join() and admit() save a
 * player's things, teleport him and arm him two ticks later; leave() and onWorld() undo that. The
 * maps where, matches and each Match's fighters are the shared state: handlers look up the
 * player's Match in where, then his Fighter in it, and teleports made here are marked in passing
 * so the guards let them through.
 */
package fyi.coolapps.locknload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Team;

/**
 * Team matches on fields (Arena) in a world of their own. Each field has a start point for each of
 * two sides; players join, are put on a side, armed from the field's loadout or a kit set, and the
 * match runs through waiting, countdown, play and a break. With a rotation configured, the
 * players move on to the next field after a break.
 */
final class Arenas implements Listener {

    /**
     * Holders of this permission may use any command during a fight, may teleport out of or into
     * the matches' world, and are not sent away when they stand in that world without a match.
     */
    private static final String ADMIN = "lockload.admin";

    /** Where a field is in its clock. */
    enum Phase { WAITING, COUNTDOWN, LIVE, BREAK }

    /** One player in one field. */
    static final class Fighter {
        final UUID id;
        final String name;
        /**
         * The side index, 0 or 1, used for SIDES, Match.score and the start points; only over()
         * and pick() change it after admit().
         */
        int side;
        /**
         * Kills can also fall: a knife kill moves the victim's kills to the killer. Both are reset
         * in begin() only when a field's first match starts, so they add up over the following
         * matches.
         */
        int kills, deaths;
        /** Until this second he cannot be hurt; hurting someone ends it. */
        int safeUntil = -1;
        /** The clock second at which he joined. */
        int joined;
        /** The round in which he last changed side. */
        int changedRound = -1;
        /** The side whose skin he wears now (-1: none yet). */
        int skinSide = -1;
        /** The id of the chosen kit set. */
        String set;
        /** His own skin, given back on leaving. */
        String[] skinBefore;
        /** His scoreboard team before joining. */
        String teamBefore;
        /**
         * An entity riding the player that carries his coloured name; names() makes it, and
         * move(), strip() and unname() remove it.
         */
        Entity nameTag;
        /**
         * The side the name tag was coloured for; when it differs from side, names() throws the
         * tag away and makes a new one in the new colour.
         */
        int nameTagSide;
        /**
         * While set, hits on him are cancelled, watch() and names() skip him, and the menus and
         * the gun throw do nothing for him.
         */
        boolean dead;
        /** Counts his lives. */
        int life;
        /** The life in which he last took a set from the menu. */
        int pickedLife = -1;
        /** Health of the vest this life, in points. */
        double vest = 100;
        /**
         * streak counts his kills since his last death; multi counts kills that each came within
         * 4000 ms of the one before. fallen() resets both when he dies.
         */
        int streak, multi;
        /**
         * The wall-clock time of his last kill in milliseconds, used for the multi-kill window.
         */
        long lastKillAt;
        /**
         * The id of the fighter who last killed him; when he kills that fighter back, the
         * announcer is told it was revenge.
         */
        UUID killedBy;

        Fighter(UUID id, String name) { this.id = id; this.name = name; }
    }

    /** One field in play. */
    static final class Match {
        final Arena arena;
        Phase phase = Phase.WAITING;
        /** Seconds left of the countdown, of the match, or of the break. */
        int left;
        /**
         * Points per side: in kill matches every kill of an enemy adds one to the killer's side;
         * begin() sets both to zero.
         */
        final int[] score = new int[2];
        /**
         * Insertion order keeps the first joiner first, which finish() uses so the players outside
         * are told the result only once.
         */
        final Map<UUID, Fighter> fighters = new LinkedHashMap<>();
        /**
         * Made by match() and kept for the field's whole life; players are added in enter() and
         * removed in strip().
         */
        BossBar bar;
        /** The bomb round running, or null when the field plays for kills. */
        Rounds.State round;
        /** The guns lying on this field. */
        final List<Loot.Lying> lying = new ArrayList<>();
        int[] spotBack;
        /** Sides are locked: set when a match ends, freed when players run short. */
        boolean locked;
        /**
         * Incremented by every sides() call; changedRound and bloodRound are compared with it to
         * allow one side change and one first blood per round.
         */
        int roundId;
        /** The round in which the first kill was made (-1: none yet). */
        int bloodRound = -1;
        /** Consecutive side assignments with headcounts two or more apart. */
        int unbalanced;
        /** Matches begun since the field last ran short of players. */
        int played;
        /** Whether the last match was played in bomb rounds. */
        boolean bombed;
        /** The sides have swapped their start points. */
        boolean flipped;
        /** The second of the last swap. */
        int flippedAt;

        Match(Arena arena) { this.arena = arena; }

        /**
         * Counts by walking all fighters, so it is always up to date after side changes; it is
         * called many times each second.
         */
        int count(int side) {
            int n = 0;
            for (Fighter f : fighters.values()) if (f.side == side) n++;
            return n;
        }
    }

    /** The two sides, as used in message keys. */
    private static final String[] SIDES = { "a", "b" };

    private final LockNLoad plugin;
    private final Kit kit;
    private final Stash stash;
    /**
     * The field list is kept in arenas.yml in the plugin's data folder; read() and write() are its
     * only users.
     */
    private final File file;
    /** The fields by name, in the order they were read or made. */
    private final Map<String, Arena> arenas = new LinkedHashMap<>();
    /** The matches by field name. */
    private final Map<String, Match> matches = new HashMap<>();
    /** Which match each player is in. */
    private final Map<UUID, Match> where = new HashMap<>();
    /** Players being moved by this class, whose teleports are not to be stopped. */
    private final Set<UUID> passing = new HashSet<>();
    /**
     * Cached by world(), which opens it again when the configured name changes or the world was
     * unloaded; may be null when opening failed.
     */
    private World world;
    /** The name of the world that was opened. */
    private String worldName = "";
    /** The plugin's own maps that were already built once. */
    private final Set<String> autoBuilt = new TreeSet<>();
    /** The matches' world was created from nothing: the plugin's maps are built into it again. */
    private boolean freshWorld;
    /**
     * timer runs second() every 20 ticks, sight runs names() every 5, fuse runs the rounds every
     * 2; autoJob is the queue of map builds and is null while none runs.
     */
    private BukkitTask autoJob, timer, sight, fuse;
    /**
     * Set when autoMaps() is called while a queue is running, so that the queue calls autoMaps()
     * once more when it ends.
     */
    private boolean autoAgain;
    /** Clock in seconds since start. */
    private int seconds;
    /**
     * rounds and loot are made lazily by rounds() and loot(); always go through those methods.
     */
    private Rounds rounds;
    private Loot loot;

    /**
     * Field initialisers run before this body, so tabNames already exists when it is handed to the
     * Board.
     */
    Arenas(LockNLoad plugin) {
        this.plugin = plugin;
        this.kit = new Kit(plugin);
        this.stash = new Stash(plugin.getDataFolder(), plugin.getLogger());
        this.file = new File(plugin.getDataFolder(), "arenas.yml");
        this.board = new Board(plugin, tabNames);
        this.top = new Top(plugin);
        this.minimap = new Minimap(plugin, this);
    }

    Kit kit() { return kit; }

    void start() {
        // Fields are read before the world is opened: world() marks a world as new only when
        // fields exist, which makes queueMaps() rebuild the fields made from the plugin's maps.
        read();
        if (plugin.settings().arena && !arenas.isEmpty()) world();
        // Scoreboard teams whose names start with "lnl." are removed so none are left over from
        // before.
        untagAll(); // teams left from an earlier run
        // First run after 20 ticks, then every 20 ticks; second() is the clock that the whole
        // match cycle depends on.
        timer = Bukkit.getScheduler().runTaskTimer(plugin, this::second, 20L, 20L);
        // Shows and hides the name tags.
        sight = Bukkit.getScheduler().runTaskTimer(plugin, () -> {for (Match m : matches.values()) names(m);}, 5L, 5L);
        // Every 2 ticks the rounds get their tick; rounds() makes them if needed.
        fuse = Bukkit.getScheduler().runTaskTimer(plugin, () -> rounds().tick(), 2L, 2L);
        // Players already online after a plugin restart.
        for (Player p : Bukkit.getOnlinePlayers()) comeBack(p);
        // The check of the other protection plugin runs 40 ticks after start.
        Bukkit.getScheduler().runTaskLater(plugin, this::otherGuards, 40L);
        // After 100 ticks liquids are removed below the fields built from the plugin's maps, and
        // missing maps are queued, when the world can be opened.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {if (world() != null) dryAll(); autoMaps(null);}, 100L);
    }

    /** GankGuard is told once to leave the matches' world alone, when the setting allows it. */
    private boolean guardTold;

    /** Checks whether GankGuard also works in the matches' world, and asks it to stay out or warns. */
    private void otherGuards() {
        // Nothing to check without matches or fields; the other plugin is looked up by name and
        // must be enabled.
        if (!plugin.settings().arena || arenas.isEmpty()) return;
        Plugin guard = Bukkit.getPluginManager().getPlugin("GankGuard");
        if (guard == null || !guard.isEnabled()) return;
        String world = plugin.settings().arenaWorld.toLowerCase(Locale.ROOT);
        YamlConfiguration theirs = YamlConfiguration.loadConfiguration(new File(guard.getDataFolder(), "config.yml"));
        // In "only" mode the list names the worlds the other plugin works in; otherwise it names
        // the worlds it leaves out.
        boolean only = "only".equalsIgnoreCase(theirs.getString("worlds.mode", "except"));
        boolean listed = false;
        for (String name : theirs.getStringList("worlds.list")) {
            // Each entry is quoted as a literal, and every * closes the quote, inserts .* and
            // reopens it; with both sides lower-cased, an entry "arena*" matches a world named
            // "arena_2".
            String pattern = java.util.regex.Pattern.quote(name.trim().toLowerCase(Locale.ROOT))
                .replace("*", "\\E.*\\Q");
            if (world.matches(pattern)) { listed = true; break; }
        }
        // true means the other plugin already leaves the matches' world alone: not listed in
        // "only" mode, or listed in the other mode.
        boolean guarded = only ? !listed : listed;
        if (guarded) return;
        // The console command that would keep it out: remove the world in "only" mode, add it in
        // the other mode.
        String fix = "gankguard world " + (only ? "remove " : "add ") + plugin.settings().arenaWorld;
        // The command is sent only once per run; the check 20 ticks later returns quietly if it
        // worked, and otherwise reaches the warning below because guardTold is now set.
        if (plugin.settings().arenaGuardOut && !guardTold) {
            guardTold = true;
            plugin.getLogger().info("GankGuard is told to leave the matches' world alone (" + fix
                + "): inside a match, the swap of starts is what answers spawn killing.");
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), fix);
            // Looks again shortly whether it was accepted.
            Bukkit.getScheduler().runTaskLater(plugin, this::otherGuards, 20L);
            return;
        }
        plugin.getLogger().warning("GankGuard also works in the matches' world (" + plugin.settings().arenaWorld
            + ") and may stop hits that count in a match. In the console: " + fix);
    }

    void stop() {
        // The map-building queue is cancelled before anything else so it cannot start another
        // build while the fields are torn down.
        if (autoJob != null) autoJob.cancel(); autoJob = null;
        if (timer != null) timer.cancel();
        if (sight != null) sight.cancel();
        if (fuse != null) fuse.cancel();
        // Rounds and loot are cleared first, for every match.
        for (Match m : matches.values()) {
            rounds().clear(m);
            loot().clear(m);
        }
        // A copy of the keys is walked because leave() removes each player from where; things are
        // restored at once (true) rather than two ticks later.
        for (UUID id : new ArrayList<>(where.keySet())) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) leave(p, "arena.left-stopped", true);
        }
        // Removes every player from each match's boss bar.
        for (Match m : matches.values()) if (m.bar != null) m.bar.removeAll();
        top.save();
        // The portal signs are entities in the world; they are removed so none stay behind.
        for (Entity sign : signs.values()) sign.remove();
        signs.clear();
        matches.clear();
        where.clear();
        // All "lnl." teams go, even those of players who were offline.
        untagAll();
    }

    void reloaded() {
        // Still on: the other plugin is checked again and missing maps are queued; nothing else
        // changes for running matches.
        if (plugin.settings().arena) { otherGuards(); autoMaps(null); return; }
        // Turned off: those inside leave.
        for (UUID id : new ArrayList<>(where.keySet())) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) leave(p, "arena.left-stopped", false);
        }
    }

    private World world() {
        // The cached world is used only while its name matches the setting and the server still
        // has it loaded.
        String name = plugin.settings().arenaWorld;
        if (world == null || !name.equals(worldName) || Bukkit.getWorld(name) == null) {
            // Whether the world existed before is told by its level.dat, checked before opening it.
            boolean existed = Bukkit.getWorld(name) != null
                || new java.io.File(Bukkit.getWorldContainer(), name + File.separator + "level.dat").isFile();
            world = ArenaWorld.open(name, plugin.getLogger());
            worldName = name;
            // freshWorld is set only when fields exist, so queueMaps() then builds the fields made
            // from the plugin's maps again.
            if (!existed && world != null && !arenas.isEmpty()) freshWorld = true;
        }
        return world;
    }

    /** Whether this world is the one where the matches take place. */
    boolean isArenaWorld(World w) { return w != null && w.getName().equals(plugin.settings().arenaWorld); }

    // =================== Persistence ===================

    private void read() {
        // Reading replaces everything in memory; a missing file leaves no fields.
        arenas.clear();
        autoBuilt.clear();
        if (!file.isFile()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        // Names of the plugin's maps built once before, kept in lower case so that queueMaps()
        // does not make them again after they were deleted.
        for (String name : y.getStringList("auto-built")) autoBuilt.add(name.toLowerCase(Locale.ROOT));
        ConfigurationSection all = y.getConfigurationSection("arenas");
        if (all == null) return;
        for (String name : all.getKeys(false)) {
            ConfigurationSection s = all.getConfigurationSection(name);
            // Keys are lower-cased, so field lookups elsewhere are by lower-case name whatever the
            // file holds.
            if (s != null) arenas.put(name.toLowerCase(Locale.ROOT), Arena.read(name.toLowerCase(Locale.ROOT), s));
            // A field with a portal gets its match at once, so the portal sign shows.
            Arena read = arenas.get(name.toLowerCase(Locale.ROOT));
            // match() makes the field's Match at once, so second() ticks it and portal() can put
            // up the sign before anyone joins.
            if (s != null && read != null && read.portal != null) match(read);
        }
    }

    private void write() {
        // The file is written whole from memory, so a field missing from arenas is gone from it
        // too.
        YamlConfiguration y = new YamlConfiguration();
        for (Arena a : arenas.values()) a.write(y.createSection("arenas." + a.name));
        if (!autoBuilt.isEmpty()) y.set("auto-built", new ArrayList<>(autoBuilt));
        // If saving fails the change stays in memory only and is lost on the next read().
        try { y.save(file); }
        catch (IOException e) { plugin.getLogger().warning("Could not write arenas.yml: " + e.getMessage()); }
    }

    // =================== Queries ===================

    boolean inMatch(Player p) { return where.containsKey(p.getUniqueId()); }
    /**
     * The number of players in any match.
     */
    int playing() { return where.size(); }

    /** How many fields are configured. */
    int maps() { return arenas.size(); }

    private Match match(Arena arena) {
        // One Match per field name, made on first use with a white solid boss bar; it lives until
        // the field is deleted or stop() runs.
        Match m = matches.get(arena.name);
        if (m == null) {
            m = new Match(arena);
            m.bar = Bukkit.createBossBar("", BarColor.WHITE, BarStyle.SOLID);
            matches.put(arena.name, m);
        }
        return m;
    }

    /**
     * The localised side name; it may contain colour codes, whose last one named() and tag() take
     * as the side's colour.
     */
    private String team(int side) { return plugin.line("arena.team." + SIDES[side]); }

    // =================== Accessors for the other classes of the package ===================

    Rounds rounds() {
        // Made on first use; the same instance serves all matches.
        if (rounds == null) rounds = new Rounds(plugin, this);
        return rounds;
    }

    Loot loot() {
        if (loot == null) loot = new Loot(plugin, this);
        return loot;
    }

    /** The start of a side; after a swap, that of the other side. */
    private Location home(Match m, int side) {
        // With the starts swapped, side 0 gets the start of side 1 and the other way round.
        return m.arena.spawn(world, m.flipped ? 1 - side : side);
    }

    /** Gives a player a fresh vest and his guns, and the bomb if he carries it. */
    private void equip(Player p, Match m, Fighter f) {
        // Each life starts with a vest at 100, shown at once on the chest piece.
        f.vest = 100;
        showVest(p, f);
        // The side's loadout from the field; when it is empty, the guns of the fighter's chosen
        // kit set are given instead.
        List<String> own = m.arena.loadout(f.side);
        Settings s = plugin.settings();
        kit.arm(p, own.isEmpty() ? kit.guns(kit.set(f.set)) : kit.pick(own), m.arena.menu,
            // The side item is given only while sides can be chosen.
            s.arenaChooseSide && (!s.arenaLockTeams || !m.locked));
        // The bomb carrier of a round gets the bomb again in inventory slot 7.
        if (m.round != null && p.getUniqueId().equals(m.round.carrier))
            p.getInventory().setItem(Rounds.BOMB_SLOT, rounds().bomb());
    }

    /** Whether a field plays under the bomb rules: the setting allows it and the field wants it. */
    private boolean bombMap(Match m) {
        // Both must hold: the bomb setting is on and the field is set to bomb mode.
        return plugin.settings().bomb && m.arena.bomb();
    }

    // ===== Accessors for class Rounds =====================================

    String teamName(int side) { return team(side); }

    /**
     * The following methods let the other classes of the package use private helpers of this one.
     */
    String nameOf(Fighter f) { return named(f); }

    void say(Match m, String text) { tell(m, text); }

    /**
     * The clock of second(), in seconds since start().
     */
    int now() { return seconds; }

    /**
     * The cached world, without opening it; null until world() has succeeded.
     */
    World arenaWorld() { return world; }

    Match matchOf(Player p) { return where.get(p.getUniqueId()); }

    Collection<Match> all() { return matches.values(); }

    /** Brings a player back to his start point. */
    void place(Player p, Match m, Fighter f) { back(p, m, f); }

    /** Ends a match. */
    void end(Match m) { finish(m); }

    /** Takes the potion effects off a player and leaves him at full health. */
    void renew(Player p) { fresh(p); }

    /** Set while this class changes a game mode, so that the change is not stopped. */
    private boolean settingMode;

    void mode(Player p, GameMode mode) {
        // onMode() lets a change pass while settingMode is set; finally clears it even when the
        // change throws.
        settingMode = true;
        try { if (p.getGameMode() != mode) p.setGameMode(mode); }
        finally { settingMode = false; }
    }

    /** Removes a fighter's name tag. */
    void unname(Fighter f) {
        // Safe to call without a tag; names() makes a new one on its next pass when the fighter is
        // alive.
        if (f.nameTag != null) f.nameTag.remove();
        f.nameTag = null;
    }

    /** A fighter's name in his team's colour. */
    private String named(Fighter f) {
        // Takes the last colour code in the side's name, so a side named in red gives a red player
        // name, then resets the colour after it.
        return ChatColor.getLastColors(team(f.side)) + f.name + ChatColor.RESET;
    }

    /**
     * Declared here but already set before the constructor body runs, which hands it to the Board.
     */
    private final TabNames tabNames = new TabNames();
    /** The side panel shown to players in a match. */
    private final Board board;
    /** Kill records. */
    final Top top;
    /** Minimap item in the field. */
    private Minimap minimap;
    /** The name of the field the rotation is on now. */
    private String current;

    Board board() { return board; }

    /** Tells players who are not in a match what happened in one, when the setting allows it. */
    private void outside(Match m, String text) {
        // The setting can silence these messages.
        if (!plugin.settings().arenaChatOutside) return;
        String head = plugin.line("arena.outside", "map", m.arena.name);
        // Only players who are neither in a match nor in the matches' world hear it.
        for (Player p : Bukkit.getOnlinePlayers())
            if (!where.containsKey(p.getUniqueId()) && !isArenaWorld(p.getWorld()))
                p.sendMessage(head + text);
    }

    private void tell(Match m, String text) {
        // Fighters who are offline are skipped.
        for (UUID id : m.fighters.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) p.sendMessage(text);
        }
    }

    // =================== Joining, leaving ===================

    /** Someone joins a field. Without a name, the most crowded ready field is taken. */
    void join(Player p, String mapName, String sideName) {
        Settings s = plugin.settings();
        // The checks run in order, each with its own message: matches on, not already in one, no
        // client problem, then the field.
        if (!s.arena) { p.sendMessage(plugin.msg("arena.off")); return; }
        if (inMatch(p)) { p.sendMessage(plugin.msg("arena.already")); return; }
        if (Compat.clientIssue(p) != null) { p.sendMessage(plugin.msg("arena.client")); return; }
        Arena arena = null;
        // A named field must exist and be ready; lookup is by lower-case name.
        if (mapName != null && !mapName.isEmpty()) {
            arena = arenas.get(mapName.toLowerCase(Locale.ROOT));
            if (arena == null) { p.sendMessage(plugin.msg("arena.no-map", "map", mapName)); return; }
            if (!arena.ready()) { p.sendMessage(plugin.msg("arena.not-ready", "map", arena.name)); return; }
        } else {
            // The most crowded; between equals, the one first in order.
            for (Arena a : arenas.values()) {
                if (!a.ready()) continue;
                // Strictly more players replaces the choice, so on a tie the field first in order
                // wins; with all empty, the first ready field is taken.
                if (arena == null || match(a).fighters.size() > match(arena).fighters.size()) arena = a;
            }
            if (arena == null) { p.sendMessage(plugin.msg("arena.none")); return; }
        }
        // A field in the rotation sends the player to the field the rotation is on.
        arena = rotating(arena);
        // A field without its own loadout arms players from the kit sets, so at least one set must
        // exist.
        if (!arena.ownLoadout() && kit.sets().isEmpty()) { p.sendMessage(plugin.msg("arena.no-sets")); return; }
        if (world() == null) { p.sendMessage(plugin.msg("arena.no-world")); return; }
        if (p.isDead()) return;
        if (p.isInsideVehicle()) p.leaveVehicle();

        Match m = match(arena);
        // The smaller side is chosen, and a random side on a tie; 2 against 3 gives side 0.
        int side = m.count(0) <= m.count(1) ? 0 : 1;
        if (m.count(0) == m.count(1)) side = (int) (Math.random() * 2);
        // Only 0 or 1 counts as a wish; -1 (unknown) and -2 (automatic) keep the balanced choice.
        int asked = sideOf(sideName);
        if (asked >= 0 && asked != side && s.arenaChooseSide) {
            // With locked sides, the asked side may not become the bigger one; otherwise the team limit counts.
            boolean room = s.arenaLockTeams && m.locked
                ? m.count(asked) <= m.count(1 - asked)
                : !stacked(m, asked, -1);
            if (room) side = asked;
            else p.sendMessage(plugin.msg("arena.too-many", "team", team(asked)));
        }
        // true: his things and location are saved before he is moved.
        admit(p, m, side, true);
    }

    /** Moves the player into the match at his side's start point. */
    private void admit(Player p, Match m, int side, boolean save) {
        // Without a saved stash he is not let in, so nothing of his can be lost.
        if (save && !stash.save(p)) { p.sendMessage(plugin.msg("arena.no-stash")); return; }
        // The fighter is registered before the teleport, so move() finds him and the teleport
        // handlers see a player in a match.
        Fighter f = new Fighter(p.getUniqueId(), p.getName());
        f.side = side;
        f.joined = seconds;
        // The first kit set is the default choice; with no sets the field's own loadout is used
        // and the id stays empty.
        f.set = kit.sets().isEmpty() ? "" : kit.sets().get(0).id;
        m.fighters.put(f.id, f);
        where.put(f.id, m);
        p.closeInventory();
        // If the teleport fails, the registration is undone and his things are given back.
        if (!move(p, home(m, side))) {
            m.fighters.remove(f.id);
            where.remove(f.id);
            // Moved from another match: take him back to where he came from.
            if (!save) move(p, stash.where(p.getUniqueId()));
            stash.restore(p);
            p.sendMessage(plugin.msg("arena.no-teleport"));
            return;
        }
        // enter() runs two ticks after the teleport, only if he is still online and in this same
        // match; a leave or rotation in between cancels it.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline() && where.get(f.id) == m) enter(p, m, f);
        }, 2L);
    }

    /**
     * Teleports a player on purpose. A name tag riding him is removed first and put back shortly
     * after by names().
     */
    private boolean move(Player p, org.bukkit.Location to) {
        // Only a fighter's own name tag is touched here; other players are moved as they are.
        Match m = where.get(p.getUniqueId());
        Fighter f = m == null ? null : m.fighters.get(p.getUniqueId());
        if (f != null && f.nameTag != null) {
            f.nameTag.remove();
            f.nameTag = null;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The tags are drawn again two ticks later, only if this Match is still the one
                // registered for its field.
                if (matches.get(m.arena.name) == m) names(m);
            }, 2L);
        }
        // The mark in passing lets onTeleport, onTeleportOut and onWorld tell this teleport from
        // others; it is taken off even if the teleport throws.
        passing.add(p.getUniqueId());
        try { return p.teleport(to); }
        finally { passing.remove(p.getUniqueId()); }
    }

    /** Everything a player receives on getting into a field. */
    private void enter(Player p, Match m, Fighter f) {
        Settings s = plugin.settings();
        // No settingMode is needed here, because onMode() always lets a change to adventure mode
        // through.
        p.setGameMode(GameMode.ADVENTURE);
        p.setAllowFlight(false);
        p.setLevel(0); p.setExp(0);
        fresh(p);
        // The inventory is cleared before the uniform and guns, so nothing from outside stays with
        // him.
        p.getInventory().clear();
        kit.wear(p, f.side);
        // A new life number means a set picked in the menu before no longer counts as picked this
        // life.
        f.life++;
        equip(p, m, f);
        skin(p, f);
        // A world border of side 2 × radius around the field's block centre; strip() removes it
        // with a size of 0.
        Compat.wall(p, m.arena.x + 0.5, m.arena.z + 0.5, m.arena.radius * 2);

        tag(p, m, f);

        bar(m);
        m.bar.addPlayer(p);
        // Hits on him are cancelled until the clock passes this second, and his own shot ends it
        // earlier.
        f.safeUntil = seconds + s.arenaProtection;

        p.sendMessage(plugin.msg("arena.joined", "map", m.arena.name, "team", team(f.side)));
        p.sendMessage(plugin.line(m.arena.menu ? "arena.joined-how" : "arena.joined-how-ground"));
        if (s.arenaChooseSide && (!s.arenaLockTeams || !m.locked))
            p.sendMessage(plugin.line("arena.sides-open"));
        for (UUID id : m.fighters.keySet()) {
            Player other = Bukkit.getPlayer(id);
            if (other != null && other != p)
                other.sendMessage(plugin.msg("arena.joined-other", "player", named(f), "team", team(f.side)));
        }
        // The bar and armour views are refreshed after the other players were told about him.
        bar(m);
        dress(m);
        // A running bomb round is told about the newcomer.
        if (m.round != null) rounds().came(m, p, f);

        // Opens the kit menu shortly after joining, on fields that have one.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The menu opens five ticks later, only if he is still in this match, alive, and the
            // field has a menu.
            if (p.isOnline() && where.get(f.id) == m && !f.dead && m.arena.menu)
                p.openInventory(kit.menu(f.set));
        }, 5L);
    }

    /** Full health and food, without potion effects, fire or fall distance. */
    private void fresh(Player p) {
        // Every active effect is removed one by one.
        for (org.bukkit.potion.PotionEffect e : p.getActivePotionEffects()) p.removePotionEffect(e.getType());
        p.setHealth(Compat.maxHealth(p));
        p.setFoodLevel(20);
        p.setSaturation(5);
        p.setFireTicks(0);
        p.setFallDistance(0);
        // No invulnerability ticks, so the next hit counts at once.
        p.setNoDamageTicks(0);
    }

    /** Takes a player out of his match, brings him back and returns his things. */
    void leave(Player p, String why, boolean now) {
        // He is out of where first, so everything after sees him as not in a match; a player in no
        // match only gets a message when he asked to leave.
        Match m = where.remove(p.getUniqueId());
        if (m == null) {
            if (why != null && why.equals("arena.left")) p.sendMessage(plugin.msg("arena.not-in"));
            return;
        }
        Fighter f = m.fighters.get(p.getUniqueId());
        // Leaving a fight drops his gun like a death does.
        if (f != null && !f.dead && m.phase == Phase.LIVE && (m.round == null || rounds().fighting(m)))
            loot().fell(m, p);
        // The round learns of his leaving while he is still among the fighters, and of the smaller
        // team after he is removed.
        if (m.round != null && f != null) rounds().left(m, p, f);
        m.fighters.remove(p.getUniqueId());
        if (m.round != null) rounds().gone(m);
        strip(p, m, f);
        Location back = stash.where(p.getUniqueId());
        // If the saved location cannot be reached, he goes to the spawn of the first world.
        if (!move(p, back)) move(p, Bukkit.getWorlds().get(0).getSpawnLocation());
        // Back in a field's portal, he is marked so it does not send him again at once.
        if (portalAt(p.getLocation()) != null) inPortal.add(p.getUniqueId());

        // true gives his things back now, for a quit or a stop; otherwise two ticks later, and
        // only if he has not joined a match again.
        if (now) stash.restore(p);
        else Bukkit.getScheduler().runTaskLater(plugin, () -> { if (p.isOnline() && !inMatch(p)) stash.restore(p); }, 2L);

        if (why != null) p.sendMessage(plugin.msg(why));
        if (f != null) tell(m, plugin.msg("arena.left-other", "player", named(f)));
        // The bar shows the new number of players.
        bar(m);
    }

    /** Clears what a match put on a player. */
    private void strip(Player p, Match m, Fighter f) {
        // Open menus are closed first, then the shooter state, bar, border, board and minimap are
        // dropped.
        p.closeInventory();
        plugin.shooter().forget(p);
        if (m.bar != null) m.bar.removePlayer(p);
        Compat.wall(p, 0, 0, 0);
        board.clear(p);
        if (minimap != null) minimap.forget(p);
        // His team goes back to what it was before he joined.
        untag(p, f);
        if (f != null && f.nameTag != null) { f.nameTag.remove(); f.nameTag = null; }
        // His own skin is put back when a side skin had replaced it.
        if (f != null && f.skinBefore != null) Compat.skin(p, f.skinBefore[0], f.skinBefore[1]);
        p.getInventory().clear();
        for (org.bukkit.potion.PotionEffect e : p.getActivePotionEffects()) p.removePotionEffect(e.getType());
        p.setFireTicks(0);
        p.setFallDistance(0);
    }

    /** A player who is online but in no match: his things are returned, or he is sent out of the matches' world. */
    private void comeBack(Player p) {
        // Players in a match are left alone.
        if (inMatch(p)) return;
        // A stash still held means his things were never given back, for example after a restart;
        // they are returned two ticks later.
        if (stash.has(p.getUniqueId())) {
            Location back = stash.where(p.getUniqueId());
            // If he is still in the matches' world, the match items are cleared and he is sent to
            // where he came from before the return.
            if (isArenaWorld(p.getWorld())) { p.getInventory().clear(); move(p, back); }
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (p.isOnline() && !inMatch(p)) {
                    stash.restore(p);
                    p.sendMessage(plugin.msg("arena.restored"));
                }
            }, 2L);
        } else if (isArenaWorld(p.getWorld()) && !p.hasPermission(ADMIN)) {
            move(p, Bukkit.getWorlds().get(0).getSpawnLocation());
        }
    }

    // =================== Tick ===================

    private void second() {
        // The clock goes up first, so every check below uses this second.
        seconds++;
        Settings s = plugin.settings();
        // A copy is walked because finish() and rotate() can add a match for the next field while
        // this loop runs.
        for (Match m : new ArrayList<>(matches.values())) {
            int n = m.fighters.size();
            // Running short of players starts the count of matches anew and frees the sides.
            if (n < s.arenaMinPlayers) m.played = 0;
            if (n < s.arenaMinPlayers) m.locked = false;
            // A match goes on only with both sides manned.
            boolean enough = n >= s.arenaMinPlayers && m.count(0) > 0 && m.count(1) > 0;
            if (m.phase == Phase.WAITING) {
                if (n >= s.arenaMinPlayers) {
                    // Balancing runs before the countdown, with a new round number.
                    sides(m, true);
                    m.phase = Phase.COUNTDOWN;
                    // The first match waits longer, so that others can come.
                    m.left = m.played == 0 ? Math.max(s.arenaWait, s.arenaCountdown) : s.arenaCountdown;
                }
            } else if (m.phase == Phase.COUNTDOWN) {
                if (n < s.arenaMinPlayers) m.phase = Phase.WAITING;
                else if (m.left-- <= 0) begin(m);
                else for (UUID id : m.fighters.keySet()) {
                    Player p = Bukkit.getPlayer(id);
                    if (p != null && m.left < 5)
                        p.sendTitle("", plugin.line("arena.starting", "seconds", String.valueOf(m.left + 1)), 0, 25, 5);
                }
            } else if (m.phase == Phase.LIVE) {
                // A side left empty, or too few players, stops the fight: back to waiting with
                // sides free, and the round and the guns on the field cleared.
                if (!enough) { m.phase = Phase.WAITING; m.locked = false; rounds().clear(m); loot().clear(m); tell(m, plugin.msg("arena.paused")); }
                else if (m.round != null) { rounds().second(m); loot().second(m); }
                else if (--m.left <= 0) finish(m);
                else { loot().second(m); castle(m); }
            } else { // BREAK
                if (--m.left <= 0) {
                    // At the end of the break the players go to the next field of the rotation, or
                    // the field waits for its next match.
                    if (movesOn(m)) rotate(m);
                    else m.phase = Phase.WAITING;
                }
            }
            // These run for every field each second, whatever its phase.
            watch(m);
            bar(m);
            portal(m);
            // Armour views are sent every other second.
            if (seconds % 2 == 0) dress(m);
            if (!m.fighters.isEmpty())
                board.draw(m, m.arena.name, new String[]{ team(0), team(1) }, m.score);
            if (minimap != null) minimap.second(m);
        }
        // Kill records are saved every minute, and every hour top.due() runs.
        if (seconds % 60 == 0) top.save();
        if (seconds % 3600 == 0) top.due();
    }

    /**
     * The swap of starts: when most of one side stands at the other side's start and the other
     * side does not, the sides swap their start points.
     */
    private void castle(Match m) {
        // Starts are swapped only when the setting is on, the world is open and the cooldown since
        // the last swap has passed.
        Settings s = plugin.settings();
        if (!s.arenaSwap || world == null) return;
        if (seconds - m.flippedAt < s.arenaSwapCooldown) return;
        // The field's own swap radius wins over the setting when it is above 0.
        double reach = m.arena.swapRadius > 0 ? m.arena.swapRadius : s.arenaSwapRadius;
        // The radius is capped at 35% of the distance between the starts, so the two circles never
        // meet: with starts 40 apart and a radius of 20, 14 is used.
        reach = Math.min(reach, home(m, 0).distance(home(m, 1)) * 0.35);
        boolean[] inside = new boolean[2];
        for (int side = 0; side < 2; side++) {
            Location theirs = home(m, 1 - side);
            int in = 0, all = 0;
            for (Fighter f : m.fighters.values()) {
                // Only the online players of this side are counted.
                Player p = f.side == side ? Bukkit.getPlayer(f.id) : null;
                if (p == null) continue;
                all++;
                if (p.getWorld() == theirs.getWorld() && p.getLocation().distanceSquared(theirs) <= reach * reach) in++;
            }
            // Returning here (not skipping the side) means any side with fewer than two online
            // players blocks the swap.
            if (all < 2) return; // too few on a side
            // More than half is needed: 2 of 4 inside is not enough, 3 of 4 is.
            inside[side] = (double) in / all > 0.5;
        }
        // The swap happens only when exactly one side stands at the other's start; both or neither
        // leave the starts as they are.
        if (inside[0] == inside[1]) return;
        m.flipped = !m.flipped;
        m.flippedAt = seconds;
        tell(m, plugin.msg("arena.castled"));
    }

    /**
     * Whether moving into side 'to' would pass the team limit. A player coming from a side
     * ('from' >= 0) leaves it one smaller.
     */
    private boolean stacked(Match m, int to, int from) {
        // A limit of 0 or less turns the check off, and staying on one's own side is never
        // stacked.
        int limit = plugin.settings().arenaLimitTeams;
        if (limit <= 0 || to == from) return false;
        int there = m.count(to), other = m.count(1 - to);
        // A newcomer (from < 0) with a limit of 1: at 3 against 3 he may join (4 against 3); at 4
        // against 3 he may not. A mover takes one from the other side: at 3 against 3 a move would
        // leave 4 against 2, which passes the limit of 1.
        return from >= 0 ? there + 1 > other + limit - 1 : there + 1 > other + limit;
    }

    /**
     * Counts a new round and, with balancing on, evens the sides now or when they were already
     * uneven last time; warns when they turn uneven.
     */
    void sides(Match m, boolean now) {
        // Every call is a new round for the one-change and first-blood rules.
        m.roundId++;
        boolean balance = plugin.settings().arenaBalance;
        // Evening happens when asked to now, or when the sides were already two or more apart at
        // the last call.
        if (balance && (now || m.unbalanced >= 1)) even(m);
        // Counts calls in a row where the sides were two or more apart; any closer call resets it.
        m.unbalanced = Math.abs(m.count(0) - m.count(1)) >= 2 ? m.unbalanced + 1 : 0;
        // The warning comes only on the first such call, so players know the sides will be evened
        // next time.
        if (balance && m.unbalanced == 1) tell(m, plugin.msg("arena.balance-next"));
    }

    /** Moves the latest joiners of the bigger side over until the sides are even, at most four. */
    private void even(Match m) {
        // On equal counts side 1 is taken as the bigger, but then no moves are made.
        int big = m.count(0) > m.count(1) ? 0 : 1;
        // Half the difference, at most four: 7 against 2 gives 2 moves, leaving 5 against 4.
        int moves = Math.min(4, (m.count(big) - m.count(1 - big)) / 2);
        for (int i = 0; i < moves; i++) {
            Fighter last = null;
            for (Fighter f : m.fighters.values())
                if (f.side == big && (last == null || f.joined >= last.joined)) last = f;
            if (last == null) return;
            over(m, last, 1 - big, "arena.balanced");
            Player p = Bukkit.getPlayer(last.id);
            // The message uses his side after over() has changed it.
            if (p != null) p.sendMessage(plugin.msg("arena.moved", "team", team(last.side)));
        }
    }

    /** Moves a dying player to the other side when his side has two or more players too many. */
    private boolean turn(Match m, Fighter f) {
        // Only a side two or more larger loses the dying player; he is then armed for his new side
        // by back().
        if (plugin.settings().arenaBalance && m.count(f.side) - m.count(1 - f.side) >= 2) {
            over(m, f, 1 - f.side, "arena.balanced");
            Player p = Bukkit.getPlayer(f.id);
            if (p != null) p.sendMessage(plugin.msg("arena.moved", "team", team(f.side)));
            return true;
        }
        return false;
    }

    /**
     * Only the side field changes here; uniform, skin and start follow at the caller's next back()
     * or dress().
     */
    private void over(Match m, Fighter f, int to, String key) {
        f.side = to;
        tell(m, plugin.msg(key, "player", named(f), "team", team(to)));
    }

    /** The side a word names: 0 or 1, -2 for automatic, -1 for none. */
    private static int sideOf(String name) {
        // Null means no wish; case does not matter.
        if (name == null) return -1;
        String n = name.toLowerCase(Locale.ROOT);
        // Examples: "A", "t", "tt" and "1" give 0; "b", "ct" and "2" give 1; "auto" and "5" give
        // -2; any other word gives -1.
        if (n.equals("auto") || n.equals("5")) return -2;
        return n.equals("a") || n.equals("t") || n.equals("tt") || n.equals("1") ? 0
            : n.equals("b") || n.equals("ct") || n.equals("2") ? 1 : -1;
    }

    // =================== Rotation ===================

    /**
     * The ready fields in the rotation (those of rotation-maps or, if that is empty, all). Empty
     * when the rotation is off or has fewer than two fields.
     */
    List<Arena> rotation() {
        // A rotation needs the setting on; an empty list is returned otherwise.
        Settings s = plugin.settings();
        List<Arena> out = new ArrayList<>();
        if (!s.rotation) return out;
        if (s.rotationMaps.isEmpty()) {
            for (Arena a : arenas.values()) if (a.ready()) out.add(a);
        } else {
            // Names from rotation-maps are looked up as written, duplicates are dropped, and
            // fields that are missing or not ready are left out.
            for (String name : s.rotationMaps) {
                Arena a = arenas.get(name);
                if (a != null && a.ready() && !out.contains(a)) out.add(a);
            }
        }
        // With fewer than two ready fields there is nothing to rotate, so the list is empty.
        return out.size() >= 2 ? out : new ArrayList<>();
    }

    /**
     * The field to play instead of 'a': a field outside the rotation is itself; one inside it gives
     * the field the rotation is on, which is set to a field with players or the first one when unknown.
     */
    private Arena rotating(Arena a) {
        List<Arena> r = rotation();
        // Fields outside the rotation are played where they are.
        if (!r.contains(a)) return a;
        Arena now = current == null ? null : arenas.get(current);
        // When the stored current field is unknown or no longer in the rotation, the first field
        // that has players is taken, or else the first of the list, and stored.
        if (now == null || !r.contains(now)) {
            now = null;
            for (Arena x : r) {
                Match m = matches.get(x.name);
                if (m != null && !m.fighters.isEmpty()) { now = x; break; }
            }
            if (now == null) now = r.get(0);
            current = now.name;
            return now;
        }
        return now;
    }

    /** A ready field: the current one of the rotation, or else the first ready one. */
    private Arena anyReady() {
        List<Arena> r = rotation();
        // In a rotation this is the field the rotation is on; otherwise the first ready field, or
        // null.
        if (!r.isEmpty()) return rotating(r.get(0));
        for (Arena x : arenas.values()) if (x.ready()) return x;
        return null;
    }

    /** The field after 'a' in the rotation, or null when 'a' is not in it. */
    private Arena nextOf(Arena a) {
        List<Arena> r = rotation();
        int i = r.indexOf(a);
        // Wraps round: after the last field comes the first.
        return i < 0 ? null : r.get((i + 1) % r.size());
    }

    /** Whether the field moves on to the next in the rotation after this break. */
    private boolean movesOn(Match m) {
        // After a bomb match the field always moves on; after kill matches only once played
        // reaches rotation-rounds, so with 2 it moves on after the second.
        if (nextOf(m.arena) == null) return false;
        return m.bombed || m.played >= plugin.settings().rotationRounds;
    }

    /** Bomb rounds to play on a field in the rotation (0 when not in it). */
    int roundCap(Match m) {
        // Only fields in a rotation cap their bomb rounds.
        return nextOf(m.arena) == null ? 0 : plugin.settings().rotationBombRounds;
    }

    /**
     * When the field is not in the rotation, the two-argument rotate() does nothing.
     */
    private void rotate(Match from) { rotate(from, nextOf(from.arena)); }

    /** Changes to the next field of the rotation, or to the field named. */
    void nextMap(CommandSender s, String name) {
        List<Arena> r = rotation();
        Arena at = current == null ? null : arenas.get(current);
        // A name is looked up whether or not it is in the rotation; without one, the field after
        // the current one, or the first of the rotation when none is current.
        Arena next = name != null
            ? arenas.get(name.toLowerCase(Locale.ROOT))
            : at != null ? nextOf(at) : r.isEmpty() ? null : r.get(0);
        if (next == null || !next.ready()) {
            s.sendMessage(plugin.msg(name != null ? "arena.no-map" : "arena.nextmap-none", "map", name == null ? "" : name));
            return;
        }
        Match from = at == null ? null : matches.get(at.name);
        // Players on the current field are moved at once, after its round and guns are cleared;
        // otherwise only the current field changes for later joins.
        if (from != null && from.arena != next) {
            if (from.round != null) rounds().clear(from);
            loot().clear(from);
            rotate(from, next);
        } else {
            current = next.name;
        }
        s.sendMessage(plugin.msg("arena.nextmap", "map", next.name));
    }

    /** Moves all players of a match to the field 'next', each keeping his side. */
    private void rotate(Match from, Arena next) {
        // The old match is reset as if it had run short of players, so it starts its cycle from
        // the beginning if anyone comes back.
        if (next == null) return;
        current = next.name;
        from.phase = Phase.WAITING;
        from.played = 0;
        from.bombed = false;
        from.locked = false;
        // The target's Match is made if needed, before anyone is moved.
        Match to = match(next);
        tell(from, plugin.msg("arena.rotation.moving", "map", next.name));
        for (Fighter f : new ArrayList<>(from.fighters.values())) {
            Player p = Bukkit.getPlayer(f.id);
            // Each fighter is taken out of both maps before admit(), which refuses no one already
            // in where.
            from.fighters.remove(f.id);
            where.remove(f.id);
            // Offline fighters are simply dropped.
            if (p == null || !p.isOnline()) continue;
            strip(p, from, f);
            // false: no new stash is saved, so leaving later still returns him to where he was
            // before his first match.
            admit(p, to, f.side, false);
        }
        bar(from);
    }

    // =================== Game ===================

    /** Whether the match is being fought now. */
    boolean playing(Match m) {
        // Null or not live counts as not playing; a bomb match counts only while its round is not
        // over.
        if (m == null || m.phase != Phase.LIVE) return false;
        return m.round == null || !rounds().over(m);
    }

    /** /lnl leave; during a fight only when arena-leave-in-round allows it or for admins. */
    void quit(Player p) {
        Match m = where.get(p.getUniqueId());
        // Admins and the arena-leave-in-round setting bypass the block, and outside a fight
        // leaving is always allowed.
        if (m != null && !plugin.settings().arenaLeaveInRound && !p.hasPermission(ADMIN) && playing(m)) {
            p.sendMessage(plugin.msg("arena.no-command"));
            return;
        }
        // His things come back two ticks later.
        leave(p, "arena.left", false);
    }

    /** The sign over each field's portal. */
    private final Map<String, Entity> signs = new HashMap<>();

    /** Players standing in a portal, so that it does not send them again. */
    private final Set<UUID> inPortal = new HashSet<>();

    /** The text last written on each sign. */
    private final Map<String, String> signTexts = new HashMap<>();

    private static final String TEAM = "lnl.";

    /**
     * Used to skip the move handler cheaply when no field has a portal.
     */
    private boolean anyPortal() {
        for (Arena a : arenas.values()) if (a.portal != null) return true;
        return false;
    }

    /** The height of a portal's sign: the first free space above it. */
    private static double signY(World w, Arena a) {
        // The search starts 2.6 above the portal's base and climbs one block at a time, at most 24
        // times, until the blocks at y - 0.2 and y + 0.5 are both air: for a base at 64, blocks 66
        // and 67 are looked at first.
        int x = (int) Math.floor(a.portal[0]), z = (int) Math.floor(a.portal[2]);
        double y = a.portal[1] + 2.6;
        for (int i = 0; i < 24; i++, y++) {
            if (w.getBlockAt(x, (int) Math.floor(y - 0.2), z).getType().isAir()
                && w.getBlockAt(x, (int) Math.floor(y + 0.5), z).getType().isAir()) break;
        }
        return y;
    }

    /** The field whose portal is at this place: within its radius, or in a nether portal block near it. */
    private Arena portalAt(Location at) {
        // Only portals in the same world count, compared by world name.
        if (at == null || at.getWorld() == null) return null;
        for (Arena a : arenas.values()) {
            if (a.portal == null || !at.getWorld().getName().equals(a.portalWorld)) continue;
            double dx = at.getX() - a.portal[0], dz = at.getZ() - a.portal[2];
            double dy = at.getY() - a.portal[1];
            // First test: within the portal's radius horizontally and from 1.5 below to 3 above
            // its base.
            if (dx * dx + dz * dz <= a.portal[3] * a.portal[3] && dy > -1.5 && dy < 3) return a;
            // Second test: within 12 blocks on x and z, from 2 below to 24 above, and the player's
            // block or the one above it is a nether portal.
            if (Math.abs(dx) <= 12 && Math.abs(dz) <= 12 && dy > -2 && dy < 24
                    && (at.getBlock().getType() == Material.NETHER_PORTAL
                    || at.getBlock().getRelative(0, 1, 0).getType() == Material.NETHER_PORTAL)) return a;
        }
        return null;
    }

    /** The bounds of the last portal found by portalBlocks: x1, y1, z1, x2, y2, z2. */
    private static int[] lastBox;

    /** The box around the portal near 'at', frame included. */
    private static int[] portalFrame(Location at) {
        // portalBlocks() leaves the bounds of the portal it found in the static lastBox; they are
        // read at once and grown by one block on every side to take in the frame.
        double[] p = portalBlocks(at);
        if (p == null) return null;
        int[] b = lastBox;
        return new int[]{ b[0] - 1, b[1] - 1, b[2] - 1, b[3] + 1, b[4] + 1, b[5] + 1 };
    }

    /**
     * Finds the nether portal blocks near 'at' and returns the middle of their bottom and their top:
     * x, y, z, top y. Null when there are none.
     */
    private static double[] portalBlocks(Location at) {
        // Looks for a nether portal block in cubes around 'at' that grow from radius 0 to 3, so
        // the nearest layers are checked first.
        Block start = null;
        World w = at.getWorld();
        for (int r = 0; r <= 3 && start == null; r++)
            for (int x = -r; x <= r && start == null; x++)
                for (int y = -r; y <= r && start == null; y++)
                    for (int z = -r; z <= r && start == null; z++) {
                        Block b = w.getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
                        if (b.getType() == Material.NETHER_PORTAL) start = b;
                    }
        if (start == null) return null;
        java.util.ArrayDeque<Block> todo = new java.util.ArrayDeque<>();
        Set<Block> seen = new HashSet<>();
        todo.add(start); seen.add(start);
        int x1 = start.getX(), x2 = x1, y1 = start.getY(), y2 = y1, z1 = start.getZ(), z2 = z1;
        // The portal is then followed through touching portal blocks on all six faces, stopping at
        // 600 blocks seen.
        while (!todo.isEmpty() && seen.size() < 600) {
            Block b = todo.poll();
            x1 = Math.min(x1, b.getX()); x2 = Math.max(x2, b.getX());
            y1 = Math.min(y1, b.getY()); y2 = Math.max(y2, b.getY());
            z1 = Math.min(z1, b.getZ()); z2 = Math.max(z2, b.getZ());
            for (BlockFace face : new BlockFace[]{ BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH,
                    BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST }) {
                Block n = b.getRelative(face);
                if (n.getType() == Material.NETHER_PORTAL && seen.add(n)) todo.add(n);
            }
        }
        // The bounds stay in lastBox for portalFrame(), which reads them right after this call.
        lastBox = new int[]{ x1, y1, z1, x2, y2, z2 };
        // Block x1..x2 spans from x1 to x2 + 1, so blocks 10 and 11 give a middle of 11.0; the top
        // is the upper face of the highest block.
        return new double[]{ (x1 + x2 + 1) / 2.0, y1, (z1 + z2 + 1) / 2.0, y2 + 1 };
    }

    /**
     * Runs last and only for moves that were not cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPortalStep(PlayerMoveEvent e) {
        Location to = e.getTo();
        Location from = e.getFrom();
        if (to == null || (signs.isEmpty() && !anyPortal())) return;
        // Turning the head without moving is ignored.
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) return;
        Player p = e.getPlayer();
        Arena a = portalAt(to);
        // Leaving every portal clears the mark, so the next step in sends him again.
        if (a == null) { inPortal.remove(p.getUniqueId()); return; }
        // inPortal.add() is false while he is still marked, so one step in sends him only once.
        if (!inPortal.add(p.getUniqueId()) || inMatch(p) || !a.ready()) return;
        String map = a.name;
        // The join runs on the next tick, after checking again that he is online and in no match.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (p.isOnline() && !inMatch(p)) join(p, map, null);
        });
    }

    /** Keeps a field's portal sign and particles up while its chunk is loaded. */
    private void portal(Match m) {
        Arena a = m.arena;
        Entity sign = signs.get(a.name);
        // Without a portal, its world, or its chunk loaded, the sign is taken down and nothing is
        // drawn.
        World w = a.portal == null || a.portalWorld == null ? null : Bukkit.getWorld(a.portalWorld);
        if (w == null || !w.isChunkLoaded((int) Math.floor(a.portal[0]) >> 4, (int) Math.floor(a.portal[2]) >> 4)) {
            if (sign != null) sign.remove();
            signs.remove(a.name);
            return;
        }
        // In the rotation, the sign shows the field the rotation is on.
        Arena on = rotating(a);
        if (on != a) m = match(on);
        String players = String.valueOf(m.fighters.size());
        // The countdown shows left + 1, matching the titles and the bar.
        String state = m.phase == Phase.COUNTDOWN
            ? plugin.line("arena.portal.starting", "time", clock(Math.max(0, m.left + 1)), "players", players)
            : m.phase == Phase.WAITING
                ? plugin.line("arena.portal.waiting", "players", players)
                : plugin.line("arena.portal.playing", "players", players);
        String text = plugin.line("arena.portal.title", "map", on.name) + "\n" + state;
        // A built portal has a stored sign place; a portal set by hand puts the sign over the
        // first free space.
        Location over = a.portalSign != null
            ? new Location(w, a.portalSign[0], a.portalSign[1], a.portalSign[2])
            : new Location(w, a.portal[0], signY(w, a), a.portal[2]);
        if (sign != null && sign.isValid()) {
            // The sign is moved when its height is off by more than 0.1.
            if (Math.abs(sign.getLocation().getY() - over.getY()) > 0.1) sign.teleport(over);
            // The text is written only when it changes.
            if (!text.equals(signTexts.get(a.name))) Compat.signText(sign, text);
        } else {
            sign = Compat.sign(over, text);
            // Compat.sign() may give null, and then nothing is stored.
            if (sign != null) signs.put(a.name, sign);
        }
        if (sign != null) signTexts.put(a.name, text);
        // 24 portal particles each second, spread over 0.4 of the portal's radius.
        w.spawnParticle(Particle.PORTAL, a.portal[0], a.portal[1] + 1, a.portal[2], 24,
            a.portal[3] * 0.4, 0.7, a.portal[3] * 0.4, 0.4);
    }

    /** Builds a portal of a style in front of the player and links it to the field. */
    private void buildPortal(Player p, Arena arena, String name) {
        // An unknown style lists the known styles.
        Portals.Style style = Portals.style(plugin, name);
        if (style == null) {
            StringBuilder names = new StringBuilder();
            for (Portals.Style st : Portals.styles(plugin))
                names.append(names.length() == 0 ? "" : ", ").append(st.name);
            p.sendMessage(plugin.msg("arena.portal.styles", "styles", names.toString()));
            return;
        }
        // Portals are built only outside the matches' world.
        if (isArenaWorld(p.getWorld())) {
            p.sendMessage(plugin.msg("arena.portal.not-inside"));
            return;
        }
        // The portal is built in the direction the player looks.
        float yaw = ((p.getLocation().getYaw() % 360) + 360) % 360;
        int turns = Math.round(yaw / 90F) % 4;
        // For yaw 0 the player faces +z, for 90 he faces -x, and so on; each pair is the x and z
        // step ahead.
        int[][] ahead = {{ 0, 1 }, { -1, 0 }, { 0, -1 }, { 1, 0 }}; // the step ahead for each quarter turn
        World w = p.getWorld();
        // The origin lies style.front + 3 blocks ahead of the player, on his block height.
        int far = style.front + 3;
        int ox = p.getLocation().getBlockX() + ahead[turns][0] * far;
        int oy = p.getLocation().getBlockY();
        int oz = p.getLocation().getBlockZ() + ahead[turns][1] * far;
        List<String> lines;
        try { lines = Portals.commands(plugin, style, turns); }
        catch (IOException e) {
            p.sendMessage(plugin.msg("arena.portal.build-failed", "why", String.valueOf(e.getMessage())));
            return;
        }
        p.sendMessage(plugin.msg("arena.portal.building", "style", style.name));
        // Every command runs in the player's world, positioned at the origin.
        String prefix = "execute in " + Compat.dimension(w)
            + " positioned " + ox + " " + oy + " " + oz + " run ";
        CommandSender quiet = Compat.quiet();
        new org.bukkit.scheduler.BukkitRunnable() {
            int next;
            public void run() {
                // 300 commands a tick; the task returns until all are sent.
                for (int end = Math.min(next + 300, lines.size()); next < end; next++)
                    Bukkit.dispatchCommand(quiet, prefix + lines.get(next));
                if (next < lines.size()) return;
                cancel();
                // A style of odd width has its middle at half a block, one of even width on a
                // block edge.
                double cx = style.width % 2 / 2.0;
                double[] mid = Portals.turn(cx, 0.5, turns);
                double[] front = Portals.turn(cx, -1.3, turns);
                // No portal block in the middle: the commands were refused.
                if (w.getBlockAt((int) Math.floor(ox + mid[0]), oy + style.lift,
                        (int) Math.floor(oz + mid[1])).getType() != Material.NETHER_PORTAL) {
                    p.sendMessage(plugin.msg("arena.portal.build-failed", "why", plugin.line("arena.build-refused")));
                    return;
                }
                arena.portalWorld = w.getName();
                // The built portal has a radius of 1, its base at the style's lift, and the sign
                // 0.25 above its top in front.
                arena.portal = new double[]{ ox + mid[0], oy + style.lift, oz + mid[1], 1.0 };
                arena.portalSign = new double[]{ ox + front[0], oy + style.lift + style.height + 0.25, oz + front[1] };
                arena.portalBox = Portals.box(style, turns, ox, oy, oz);
                // Any old sign goes, so portal() puts up a new one at the new place.
                Entity old = signs.remove(arena.name);
                if (old != null) old.remove();
                write();
                // The field gets its Match now so its sign shows.
                match(arena);
                if (p.isOnline()) p.sendMessage(rotation().contains(arena)
                    ? plugin.msg("arena.portal.built-rotation", "style", style.name)
                    : plugin.msg("arena.portal.built", "map", arena.name, "style", style.name));
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // =================== Teams ===================

    /** /lnl side: moves to the side named, or opens the side menu without a name. */
    void side(Player p, String name) {
        if (!inMatch(p)) { p.sendMessage(plugin.msg("arena.not-in")); return; }
        // A side name must be known; "auto" and "5" are passed on as -2.
        if (name != null && !name.isEmpty()) {
            int to = sideOf(name);
            if (to == -1) { p.sendMessage(plugin.msg("arena.side-use")); return; }
            pick(p, to);
            return;
        }
        openTeams(p);
    }

    /** Opens the side menu. */
    void openTeams(Player p) {
        Match m = where.get(p.getUniqueId());
        Fighter f = m == null ? null : m.fighters.get(p.getUniqueId());
        if (f == null) return;
        if (!plugin.settings().arenaChooseSide) { p.sendMessage(plugin.msg("arena.side-off")); return; }
        // The menu shows both sides' counts and his own side.
        p.openInventory(kit.teams(m.count(0), m.count(1), f.side));
    }

    /** Moves a player to side 'to'; a negative side moves him only if that evens the sides. */
    void pick(Player p, int to) {
        Match m = where.get(p.getUniqueId());
        Fighter f = m == null ? null : m.fighters.get(p.getUniqueId());
        if (f == null) { p.sendMessage(plugin.msg("arena.not-in")); return; }
        Settings s = plugin.settings();
        if (!s.arenaChooseSide) { p.sendMessage(plugin.msg("arena.side-off")); return; }
        // Locked sides stay as they are until the field runs short of players.
        if (s.arenaLockTeams && m.locked) { p.sendMessage(plugin.msg("arena.side-locked")); return; }
        // An automatic choice moves him only if the other side would still be smaller after: at 4
        // against 2 he moves, at 3 against 2 he stays and is told so.
        if (to < 0) to = m.count(1 - f.side) + 1 < m.count(f.side) ? 1 - f.side : f.side;
        if (to == f.side) { p.sendMessage(plugin.msg("arena.side-same", "team", team(to))); return; }

        boolean live = m.phase == Phase.LIVE;
        boolean inRound = live && m.round != null && rounds().fighting(m);
        // One change per round for the dead.
        if (inRound && f.dead && f.changedRound == m.roundId) {
            p.sendMessage(plugin.msg("arena.one-change")); return;
        }
        // The last player on a side may not leave it while the other side has players.
        if (m.count(f.side) <= 1 && m.count(to) > 0) { p.sendMessage(plugin.msg("arena.side-alone")); return; }
        if (stacked(m, to, f.side)) { p.sendMessage(plugin.msg("arena.too-many", "team", team(to))); return; }

        p.closeInventory();
        // The change costs a life in a fighting round, a death and his gun in a live kill match,
        // and otherwise is passed to the round.
        if (inRound && !f.dead) fallen(m, p, f, null);    // a change in a fight costs the life
        else if (live && m.round == null) { f.deaths++; loot().fell(m, p); }       // and in a kill match, a death
        else if (m.round != null) rounds().pass(m, p);
        // The side is set after that cost, so the death is counted on the side he left.
        f.side = to;
        f.changedRound = m.roundId;
        tell(m, plugin.msg("arena.team-joined", "player", named(f), "team", team(to)));
        // Outside a fighting round he restarts at his new start; inside one, he waits for the
        // round.
        if (!inRound) back(p, m, f);
        if (m.round != null && !inRound) rounds().pass(m, null);
        dress(m);
        bar(m);
    }

    /** Puts on the side's skin, or gives back the player's own when the side has none. */
    private void skin(Player p, Fighter f) {
        Settings s = plugin.settings();
        // Nothing is done when he already wears his side's skin.
        if (f.skinSide == f.side) return;
        f.skinSide = f.side;
        // An empty skin for the side means he shows his own skin.
        if (!s.arenaSkin[f.side][0].isEmpty()) {
            String[] before = Compat.skin(p, s.arenaSkin[f.side][0], s.arenaSkin[f.side][1]);
            // Only the first replaced skin is kept, so moving between sides with skins still gives
            // him his own skin at the end.
            if (f.skinBefore == null) f.skinBefore = before;
        } else if (f.skinBefore != null) {
            Compat.skin(p, f.skinBefore[0], f.skinBefore[1]);
            f.skinBefore = null;
        }
    }

    /** Ends the countdown and starts the match: bomb rounds, or a kill match with a clock. */
    private void begin(Match m) {
        Settings s = plugin.settings();
        // Counted before anything else, so played <= 1 below means the field's first match since
        // it last ran short.
        m.played++;
        // Bomb matches are run by the rounds from here.
        if (bombMap(m)) { m.phase = Phase.LIVE; rounds().begin(m); return; }
        m.round = null;
        m.phase = Phase.LIVE;
        // Each kill match starts with the starts unswapped, and with the swap cooldown counted
        // from now.
        m.flipped = false;
        m.flippedAt = seconds;
        loot().start(m);
        // Minutes may be fractional: 2.5 gives 150 seconds.
        m.left = (int) Math.round(s.arenaMinutes * 60);
        m.score[0] = 0;
        m.score[1] = 0;
        boolean fresh = m.played <= 1;
        for (Fighter f : m.fighters.values()) {
            if (fresh) {
                f.kills = 0;
                f.deaths = 0;
            }
            Player p = Bukkit.getPlayer(f.id);
            if (p == null) continue;
            // Everyone restarts at his start with a new life.
            back(p, m, f);
            p.sendTitle(plugin.line("arena.go"), plugin.line("arena.go-sub", "team", team(f.side)), 0, 40, 10);
        }
        tell(m, plugin.msg("arena.begun", "minutes", minutes(s.arenaMinutes)));
    }

    /**
     * Whole numbers print without a decimal: 3.0 gives "3", 2.5 gives "2.5".
     */
    private static String minutes(double m) { return m == Math.rint(m) ? String.valueOf((int) m) : String.valueOf(m); }

    /** Ends a match: shows the result and the best players, starts the break and runs the win commands. */
    private void finish(Match m) {
        Settings s = plugin.settings();
        for (Fighter f : m.fighters.values()) {
            Player p = Bukkit.getPlayer(f.id);
            if (p != null) plugin.announcer().sayLater(p, Announcer.MATCH_OVER, 40L);
        }
        boolean byRounds = m.round != null;
        // bombed is set before movesOn() is asked, because movesOn() reads it.
        m.bombed = byRounds;
        // The next field is known before the rounds are cleared.
        Arena next = movesOn(m) ? nextOf(m.arena) : null;
        rounds().clear(m);
        loot().clear(m);
        m.flipped = false;
        // The sides are locked for the next match until players run short.
        m.locked = true;
        m.phase = Phase.BREAK;
        m.left = s.arenaBreak;

        // -1 is a draw.
        int winner = m.score[0] == m.score[1] ? -1 : (m.score[0] > m.score[1] ? 0 : 1);
        String score = team(0) + ChatColor.WHITE + " " + m.score[0] + ChatColor.GRAY + " - "
            + ChatColor.WHITE + m.score[1] + " " + team(1);
        List<Fighter> ranked = new ArrayList<>(m.fighters.values());
        // Most kills first; on equal kills, fewer deaths first.
        Collections.sort(ranked, new Comparator<Fighter>() {
            public int compare(Fighter x, Fighter y) {
                return x.kills != y.kills ? Integer.compare(y.kills, x.kills) : Integer.compare(x.deaths, y.deaths);
            }
        });
        for (Fighter f : m.fighters.values()) {
            Player p = Bukkit.getPlayer(f.id);
            if (p == null) continue;
            String title = winner < 0 ? plugin.line("arena.draw") : plugin.line("arena.wins", "team", team(winner));
            String under = winner < 0 ? score
                : plugin.line("arena.wins-sub", "own", String.valueOf(m.score[winner]),
                    "other", String.valueOf(m.score[1 - winner]));
            p.sendTitle(title, under, 5, 80, 15);
            String endKey = byRounds ? "arena.bomb.end" : "arena.end";
            p.sendMessage(winner < 0 ? plugin.msg(endKey + "-draw", "score", score)
                : plugin.msg(endKey, "team", team(winner), "score", score));
            // Those outside hear it once.
            if (f == m.fighters.values().iterator().next())
                outside(m, winner < 0
                ? plugin.line(endKey + "-draw", "score", score)
                : plugin.line(endKey, "team", team(winner), "score", score));
            // Up to three best players are listed to everyone.
            for (int i = 0; i < ranked.size() && i < 3; i++) {
                Fighter t = ranked.get(i);
                p.sendMessage(plugin.line("arena.end-top", "place", String.valueOf(i + 1),
                    "player", named(t), "kills", String.valueOf(t.kills), "deaths", String.valueOf(t.deaths)));
            }
            p.sendMessage(next != null
                ? plugin.line("arena.rotation.next", "map", next.name, "seconds", String.valueOf(s.arenaBreak))
                : plugin.line("arena.end-next", "seconds", String.valueOf(s.arenaBreak)));
            // Health and food are made full for the break.
            fresh(p);
        }
        // Each player of the winning side gets the win commands.
        if (winner >= 0) for (Fighter f : m.fighters.values()) {
            if (f.side != winner) continue;
            for (String command : s.arenaWinCommands) {
                // A leading slash is dropped and {player} and {map} are filled in; empty lines are
                // skipped, the others run from the console.
                String line = command.trim().replaceFirst("^/", "")
                    .replace("{player}", f.name).replace("{map}", m.arena.name);
                if (!line.isEmpty()) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
            }
        }
    }

    /** Brings a player back to his start point for a new life. */
    private void back(Player p, Match m, Fighter f) {
        if (p.isInsideVehicle()) p.leaveVehicle();
        // He is moved to his side's start, which takes a swap into account.
        move(p, home(m, f.side));
        p.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
        fresh(p);
        // The bomb-carrying pose is turned off.
        Compat.bombHands(p, false, 0);
        if (p.getGameMode() != GameMode.ADVENTURE) p.setGameMode(GameMode.ADVENTURE);
        kit.wear(p, f.side);
        skin(p, f);
        // A new life, so he may pick a set from the menu once more.
        f.life++;
        equip(p, m, f);
        tag(p, m, f);
        // Each new life starts with the protection time.
        f.safeUntil = seconds + plugin.settings().arenaProtection;
    }

    /**
     * Puts the player in a scoreboard team of his side and field, which shows name tags only to the
     * other side; his earlier team is remembered.
     */
    private void tag(Player p, Match m, Fighter f) {
        // Only with arena-hide-names; tab names and the locator are hidden with the team.
        if (!plugin.settings().arenaHideNames) return;
        tabNames.hide(p);
        Compat.locator(plugin, p, false);
        try {
            org.bukkit.scoreboard.Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            // One team per field and side: side a of a field whose name hashes to 255 gets
            // "lnl.a.ff".
            String name = TEAM + SIDES[f.side] + "." + Integer.toHexString(m.arena.name.hashCode());
            Team now = scoreboard.getEntryTeam(p.getName());
            // Nothing to do when he is already in it.
            if (now != null && now.getName().equals(name)) return;                    // already in it
            // A team of his own is remembered to give back later, but never one of the plugin's.
            if (now != null && !now.getName().startsWith(TEAM)) f.teamBefore = now.getName();
            Team team = scoreboard.getTeam(name);
            if (team == null) team = scoreboard.registerNewTeam(name);
            team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.FOR_OTHER_TEAMS);
            team.setAllowFriendlyFire(plugin.settings().arenaFriendlyFire);
            team.setCanSeeFriendlyInvisibles(false);
            // The team colour comes from the side's name.
            String color = ChatColor.getLastColors(team(f.side));
            // Only a two-character code, the section sign and one character, gives a colour;
            // format codes are skipped.
            ChatColor c = color.length() == 2 ? ChatColor.getByChar(color.charAt(1)) : null;
            if (c != null && c.isColor()) team.setColor(c);
            team.addEntry(p.getName());
        } catch (Throwable t) {
            if (!tagWarned) plugin.getLogger().warning("Could not hide the other side's name tags: " + t);
            tagWarned = true;
        }
    }

    /** The warning about name tags was given. */
    private boolean tagWarned;

    /**
     * Keeps a name tag riding each living fighter: the other side sees it only in plain sight, the
     * own side as the tab names setting says.
     */
    private void names(Match m) {
        if (!plugin.settings().arenaHideNames) return;
        for (Fighter f : m.fighters.values()) {
            Player wearer = Bukkit.getPlayer(f.id);
            // Fighters outside the matches' world are skipped.
            if (wearer == null || !isArenaWorld(wearer.getWorld())) continue;
            if (f.dead) { unname(f); continue; }
            // A tag that is no longer valid, or was made for the other side, is thrown away.
            if (f.nameTag != null && (!f.nameTag.isValid() || f.nameTagSide != f.side)) {
                f.nameTag.remove();
                f.nameTag = null;
            }
            if (f.nameTag == null) {
                f.nameTag = Compat.nameTag(wearer, ChatColor.getLastColors(team(f.side)) + wearer.getName());
                f.nameTagSide = f.side;
            }
            else if (f.nameTag.getVehicle() == null) wearer.addPassenger(f.nameTag);
            if (f.nameTag == null) continue;
            for (Fighter other : m.fighters.values()) {
                Player viewer = Bukkit.getPlayer(other.id);
                if (viewer == null) continue;
                Compat.show(plugin, viewer, f.nameTag,
                    other.side != f.side ? sees(viewer, wearer) : tabNames.on() && viewer != wearer);
            }
        }
    }

    /** Whether the viewer sees the other's eyes or body without blocks between. */
    private static boolean sees(Player viewer, Player seen) {
        // Players in other worlds never see each other.
        if (viewer.getWorld() != seen.getWorld()) return false;
        org.bukkit.Location eye = viewer.getEyeLocation();
        // Either the eyes or the middle of the body, 0.9 above the feet, must be in clear sight.
        return clear(eye, seen.getEyeLocation())
            || clear(eye, seen.getLocation().add(0, 0.9, 0));
    }

    /** Whether no block stands between the two places, within 64 blocks. */
    private static boolean clear(org.bukkit.Location from, org.bukkit.Location to) {
        org.bukkit.util.Vector way = to.toVector().subtract(from.toVector());
        double far = way.length();
        // More than 64 blocks is never clear; less than 0.2 always is.
        if (far > 64) return false;
        if (far < 0.2) return true;
        // The ray uses the unit direction and the full length, goes through fluids and passable
        // blocks, and any block hit means not clear.
        return from.getWorld().rayTraceBlocks(from, way.multiply(1 / far), far,
            FluidCollisionMode.NEVER, true) == null;
    }

    /** Takes the player out of the match's team and puts him back in his earlier one. */
    private void untag(Player p, Fighter f) {
        // Tab names, the locator and the normal pose come back first.
        tabNames.show(p);
        Compat.locator(plugin, p, true);
        Compat.bombHands(p, false, 0);
        try {
            org.bukkit.scoreboard.Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            Team now = scoreboard.getEntryTeam(p.getName());
            // Only a plugin team is left; a foreign team he joined since is kept.
            if (now != null && now.getName().startsWith(TEAM)) now.removeEntry(p.getName());
            if (f != null && f.teamBefore != null) {
                Team before = scoreboard.getTeam(f.teamBefore);
                // His earlier team is joined again if it still exists.
                if (before != null) before.addEntry(p.getName());
                f.teamBefore = null;
            }
        } catch (Throwable ignored) {}
    }

    /** Removes all of the plugin's scoreboard teams. */
    private void untagAll() {
        try {
            // The list is copied before teams are unregistered from it.
            for (Team t : new ArrayList<>(
                    Bukkit.getScoreboardManager().getMainScoreboard().getTeams()))
                if (t.getName().startsWith(TEAM)) t.unregister();
        } catch (Throwable ignored) {}
    }

    // =========== Watching the fighters ============================================

    /** Keeps each living fighter in adventure mode, equipped, fed and inside the field's wall. */
    private void watch(Match m) {
        // A copy is walked, because dying below the field can change the fighters.
        for (Fighter f : new ArrayList<>(m.fighters.values())) {
            Player p = Bukkit.getPlayer(f.id);
            if (p == null || p.isDead() || f.dead || !isArenaWorld(p.getWorld())) continue;
            // The first two seconds after joining are left to enter(), which runs a few ticks
            // after the teleport.
            if (seconds - f.joined < 2) continue;
            if (p.getGameMode() != GameMode.ADVENTURE) p.setGameMode(GameMode.ADVENTURE);
            // Fell far below the field: dies.
            if (p.getLocation().getY() < m.arena.y - 24) {
                p.setFallDistance(0);
                p.damage(1000);
                continue;
            }
            // Missing the menu item in slot 8 on a field with a menu, or not wearing the uniform,
            // gives him uniform and guns again.
            if (m.arena.menu && !kit.isMenuItem(p.getInventory().getItem(Kit.MENU_SLOT))
                    || !kit.isUniform(p.getInventory().getChestplate())) {
                kit.wear(p, f.side);
                equip(p, m, f);
            }
            Location at = p.getLocation();
            // The wall is a square: with a radius of 50, 51.5 from the centre is let be and 52
            // sends him back to his start.
            double out = Math.max(Math.abs(at.getX() - (m.arena.x + 0.5)),
                                  Math.abs(at.getZ() - (m.arena.z + 0.5))) - m.arena.radius;
            if (out > 1.5) {
                move(p, home(m, f.side));
                p.sendMessage(plugin.msg("arena.wall"));
            }
            // Without the hunger setting, food is kept full.
            if (!plugin.settings().arenaHunger && p.getFoodLevel() < 20) p.setFoodLevel(20);
        }
    }

    // =================== Boss bar ===================

    /** Shows a match's state on its boss bar. */
    private void bar(Match m) {
        if (m.bar == null) return;
        // A live bomb match shows the round's own bar.
        if (m.round != null && m.phase == Phase.LIVE) { rounds().bar(m); return; }
        Settings s = plugin.settings();
        String title;
        double part = 1;
        if (m.phase == Phase.LIVE) {
            // The fill is the part of the match time left: 90 of 300 seconds gives 0.3.
            int total = Math.max(1, (int) Math.round(s.arenaMinutes * 60));
            part = Math.max(0, Math.min(1, (double) m.left / total));
            title = team(0) + ChatColor.WHITE + " " + m.score[0]
                + ChatColor.GRAY + "  |  " + ChatColor.WHITE + clock(m.left)
                + ChatColor.GRAY + "  |  " + ChatColor.WHITE + m.score[1] + " " + team(1);
        } else if (m.phase == Phase.COUNTDOWN) {
            // Countdown shows left + 1, as the titles do; a minute or more is written as m:ss.
            int to = Math.max(0, m.left + 1);
            title = plugin.line("arena.bar-starting", "seconds", to >= 60 ? clock(to) : String.valueOf(to));
        } else if (m.phase == Phase.BREAK) {
            title = plugin.line("arena.bar-break", "seconds", String.valueOf(Math.max(0, m.left)));
        } else {
            title = plugin.line("arena.bar-waiting", "players", String.valueOf(m.fighters.size()),
                "needed", String.valueOf(s.arenaMinPlayers));
        }
        m.bar.setTitle(title);
        m.bar.setProgress(part);
    }

    /** Seconds as m:ss. */
    static String clock(int seconds) {
        int s = Math.max(0, seconds);
        // 125 gives "2:05"; negative values give "0:00".
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    // ====== Equipment ================================================

    /**
     * Shows each fighter's armour to the others: none for those wearing a side skin, the packed
     * uniform to viewers who loaded the resource pack.
     */
    private void dress(Match m) {
        // Uniforms are sent only when a resource pack exists, plugin.pro() is true and the pack
        // setting is on.
        boolean packs = plugin.pack() != null && plugin.pro() && plugin.settings().pack;
        ItemStack none = new ItemStack(org.bukkit.Material.AIR);
        for (Fighter f : m.fighters.values()) {
            Player wearer = Bukkit.getPlayer(f.id);
            if (wearer == null) continue;
            // A side skin replaces the armour with none.
            boolean skin = f.skinBefore != null;
            ItemStack[] uniform = !skin && packs ? kit.packed(f.side) : null;
            // Without a skin and without a packed uniform, the real armour stays in view.
            if (!skin && uniform == null) continue;
            for (UUID id : m.fighters.keySet()) {
                Player viewer = Bukkit.getPlayer(id);
                // The wearer always gets the view; others only when they can see him.
                if (viewer == null || viewer != wearer && !viewer.canSee(wearer)) continue;
                // A uniform is sent only to viewers whose pack has loaded.
                if (!skin && plugin.pack().state(id) != Pack.State.LOADED) continue;
                for (int i = 0; i < 4; i++) {
                    ItemStack item = skin ? none : uniform[i];
                    Compat.showArmor(viewer, wearer, Kit.WORN[i], item);
                }
            }
        }
    }

    // =================== Sides and damage ===================

    /** Whether the shooter may hurt the victim; null when neither is in a match. */
    Boolean mayHurt(Player shooter, org.bukkit.entity.LivingEntity victim) {
        // Null means neither is in a match, so the caller applies its own rules.
        Match m = shooter == null ? null : where.get(shooter.getUniqueId());
        Match other = victim instanceof Player ? where.get(victim.getUniqueId()) : null;
        if (m == null && other == null) return null;
        // Both must be in the same live match, fighting in a bomb match, and a player never hurts
        // himself.
        if (m == null || m != other || m.phase != Phase.LIVE || m.round != null && !rounds().fighting(m)) return false;
        Fighter from = m.fighters.get(shooter.getUniqueId());
        Fighter to = m.fighters.get(victim.getUniqueId());
        if (from == null || to == null || from == to) return false;
        if (from.side == to.side && !plugin.settings().arenaFriendlyFire) return false;
        // The victim's start protection blocks the hit.
        if (to.safeUntil > seconds) return false;        // still protected after spawning
        // A hit that is allowed also ends the shooter's own protection.
        from.safeUntil = -1;                       // shooting ends the shooter's protection
        return true;
    }

    /** The share of damage let through the vest: body hits on a player wearing an unspent vest are reduced. */
    double vest(org.bukkit.entity.LivingEntity victim, boolean head) {
        // Headshots and non-players go through whole.
        if (head || !(victim instanceof Player)) return 1;
        if (!kit.isVest(((Player) victim).getInventory().getChestplate())) return 1;
        Match m = where.get(victim.getUniqueId());
        Fighter f = m == null ? null : m.fighters.get(victim.getUniqueId());
        if (f != null && f.vest <= 0) return 1;                       // spent vest
        // With arena-vest at 0.4, body hits let 0.6 of the damage through while the vest lasts.
        return 1 - plugin.settings().arenaVest;
    }

    /** Wears the vest down by the damage it stopped. */
    void vestHit(org.bukkit.entity.LivingEntity victim, double stopped) {
        if (!(victim instanceof Player) || stopped <= 0) return;
        Match m = where.get(victim.getUniqueId());
        Fighter f = m == null ? null : m.fighters.get(victim.getUniqueId());
        if (f == null) return;
        // Every stopped point costs 5 vest points: a hit that stopped 4 points takes the vest from
        // 100 to 80, and five such hits spend it.
        f.vest = Math.max(0, f.vest - stopped * 5);
        showVest((Player) victim, f);
    }

    /** Shows the vest's health as the chest piece's durability. */
    private void showVest(Player p, Fighter f) {
        ItemStack chest = p.getInventory().getChestplate();
        if (!kit.isVest(chest)) return;
        ItemMeta meta = chest.getItemMeta();
        if (!(meta instanceof Damageable)) return;
        // Full vest gives damage 0; an empty vest gives max - 1, so the piece never breaks: with a
        // maximum of 241 and the vest at 50, the damage is 120.
        int max = chest.getType().getMaxDurability();
        ((Damageable) meta).setDamage((int) Math.round((max - 1) * (1 - f.vest / 100.0)));
        chest.setItemMeta(meta);
        p.getInventory().setChestplate(chest);
    }

    // =========== Death and end ===========================================

    /** The minimap cannot be swapped between hands. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSwapHands(org.bukkit.event.player.PlayerSwapHandItemsEvent e) {
        // Cancelled when either hand holds the minimap.
        if (minimap != null && inMatch(e.getPlayer()) && (minimap.isMap(e.getMainHandItem()) || minimap.isMap(e.getOffHandItem())))
            e.setCancelled(true);
    }

    /** The knife user of the hit being handled, when the stab kills. */
    private java.util.UUID knifed;

    /** Damage in a match: stopped when not allowed, and a deadly hit becomes a death handled here. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHurt(EntityDamageEvent e) {
        // Only players in a match that have a Fighter are handled.
        if (!(e.getEntity() instanceof Player)) return;
        Player victim = (Player) e.getEntity();
        Match m = where.get(victim.getUniqueId());
        if (m == null) return;
        Fighter f = m.fighters.get(victim.getUniqueId());
        if (f == null) return;
        Player attacker = null;
        if (e instanceof EntityDamageByEntityEvent) {
            Object by = ((EntityDamageByEntityEvent) e).getDamager();
            // A projectile's player shooter counts as the attacker.
            if (by instanceof org.bukkit.entity.Projectile && ((org.bukkit.entity.Projectile) by).getShooter() instanceof Player)
                by = ((org.bukkit.entity.Projectile) by).getShooter();
            if (by instanceof Player) attacker = (Player) by;
        }
        // Dead fighters take no damage.
        if (f.dead) { e.setCancelled(true); return; }
        // Falling into the void is always a death.
        boolean fell = e.getCause() == EntityDamageEvent.DamageCause.VOID;
        // The void kills at once, in any phase; fallen() counts it only in a live match.
        if (fell) { e.setCancelled(true); fallen(m, victim, f, attacker); return; }
        // No damage outside a live match or while protected, and none in a bomb match between
        // fights.
        if (m.phase != Phase.LIVE || f.safeUntil > seconds) { e.setCancelled(true); return; }
        if (m.round != null && !rounds().fighting(m)) { e.setCancelled(true); return; }
        if (attacker != null && attacker != victim) {
            Fighter from = m.fighters.get(attacker.getUniqueId());
            // An attacker outside this match, or a teammate without friendly fire, does no damage.
            if (from == null || from.side == f.side && !plugin.settings().arenaFriendlyFire) {
                e.setCancelled(true); return;
            }
        }
        // Cleared for each hit, so a knife kill from an earlier event does not leak into this one.
        knifed = null;
        // Only a direct melee hit by the attacker himself with a knife in his main hand is a stab.
        if (attacker != null && attacker != victim
                && e.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && ((EntityDamageByEntityEvent) e).getDamager() == attacker
                && kit.isKnife(attacker.getInventory().getItemInMainHand())) {
            Settings s = plugin.settings();
            // A stab from behind kills; from the front it deals the knife damage.
            org.bukkit.util.Vector facing = victim.getLocation().getDirection().setY(0);
            org.bukkit.util.Vector from = victim.getLocation().toVector()
                .subtract(attacker.getLocation().toVector()).setY(0);
            // The attacker stands behind when the victim's facing and the line from attacker to
            // victim, both flat, are within 60 degrees (dot above 0.5).
            boolean back = facing.lengthSquared() > 0 && from.lengthSquared() > 0
                && facing.normalize().dot(from.normalize()) > 0.5;
            // From behind the damage is at least 20 and always above the victim's health; from the
            // front it is the knife damage.
            e.setDamage(back ? Math.max(20, victim.getHealth() + 1) : s.knifeDamage);
            if (back || s.knifeDamage >= victim.getHealth() || e.getFinalDamage() >= victim.getHealth())
                knifed = attacker.getUniqueId();
        }
        // A hit that does not kill is let through as it is.
        if (knifed == null && e.getFinalDamage() < victim.getHealth()) return;
        // A deadly hit is cancelled, so the player never really dies and fallen() handles the
        // death.
        e.setCancelled(true);
        fallen(m, victim, f, attacker);
    }

    /**
     * A player dies in a match without really dying: kills and deaths are counted, the kill is told
     * and announced, his gun drops, and he goes back to his start, or the round handles him.
     */
    private void fallen(Match m, Player victim, Fighter f, Player attacker) {
        Fighter by = attacker == null ? null : m.fighters.get(attacker.getUniqueId());
        // The stab counts only when the killer is the one who made it; the mark is used once.
        boolean knife = by != null && by.id.equals(knifed);
        knifed = null;
        if (m.phase == Phase.LIVE) {
            f.deaths++;
            f.streak = 0;
            f.multi = 0;
            // The gun of the hit being dealt, taken from the ballistics.
            GunDef gun = plugin.ballistics().dealingGun();
            // Kills count only against the other side; deaths by teammates, oneself or the world
            // go to the branch below.
            if (by != null && by != f && by.side != f.side) {
                by.kills++;
                // In kill matches the kill scores for the side.
                if (m.round == null) m.score[by.side]++;
                // A knife kill steals the victim's kills.
                int stolen = knife ? Math.max(0, f.kills) : 0;
                by.kills += stolen;
                f.kills -= stolen;
                top.kill(by.id, by.name, f.id, f.name, stolen);
                if (stolen > 0) tell(m, plugin.line("arena.knife-steal", "killer", named(by), "victim", named(f), "points", String.valueOf(stolen)));
                if (knife) gun = null;
                String with = knife ? plugin.line("arena.knife")
                    : gun == null ? "" : ChatColor.stripColor(Compat.color(gun.name));
                boolean head = !knife && plugin.ballistics().dealingHead();
                String key = knife ? "arena.kill-knife"
                    : gun == null ? "arena.kill-plain"
                    : head ? "arena.kill-head" : "arena.kill";
                String words = plugin.line(key, "victim", named(f), "killer", named(by), "gun", with);
                char drawing = knife ? plugin.guns().icon(27) : gun == null ? 0 : plugin.guns().icon(gun);
                char headIcon = plugin.guns().icon(255);
                // The feed line is cut at {gun}, so the icon can be drawn between the two parts.
                String[] feed = drawing == 0 ? null : plugin.line(head ? "arena.feed-head" : "arena.feed",
                    "victim", named(f), "killer", named(by)).split("\\{gun\\}", 2);
                // The mod's kill feed, the drawn line with the gun's icon for those with the pack, or plain text.
                for (UUID id : m.fighters.keySet()) {
                    Player to = Bukkit.getPlayer(id);
                    if (to == null) continue;
                    // Players with the mod get its kill feed, with the icon only when their pack
                    // is loaded.
                    if (plugin.mod().feeds(to)) {
                        plugin.mod().feed(to, by.name, by.side, f.name, f.side,
                            plugin.pack() != null && plugin.pack().state(id) == Pack.State.LOADED ? drawing : 0, head);
                        continue;
                    }
                    boolean drawn = feed != null && feed.length == 2 && plugin.pack() != null
                        && plugin.pack().state(id) == Pack.State.LOADED;
                    if (drawn) Compat.drawn(to, feed[0], drawing, with, feed[1], headIcon,
                        plugin.line("arena.feed-head-text"));
                    else to.sendMessage(words);
                }
                outside(m, words);
                // Kills within four seconds count as a multi kill.
                long nowMs = System.currentTimeMillis();
                by.multi = nowMs - by.lastKillAt <= Announcer.MULTI_MS ? by.multi + 1 : 1;
                by.lastKillAt = nowMs;
                by.streak++;
                // Only the first kill of a round is first blood.
                boolean first = m.bloodRound != m.roundId;
                m.bloodRound = m.roundId;
                plugin.announcer().say(attacker, Announcer.kill(by.multi, by.streak, first,
                    head, f.id.equals(by.killedBy)));
                f.killedBy = by.id;
                // The shooter confirms the hit as a kill.
                plugin.shooter().confirm(attacker, plugin.ballistics().dealingHead(), true);
            } else {
                top.kill(null, null, f.id, f.name, 0);
                tell(m, plugin.line("arena.died", "victim", named(f)));
            }
        }
        // The hurt sound plays for the victim in every phase.
        victim.playSound(victim.getLocation(), "minecraft:entity.player.hurt", SoundCategory.PLAYERS, 0.8f, 0.7f);
        // The gun falls only in a live match.
        if (m.phase == Phase.LIVE) loot().fell(m, victim);
        // In a bomb match the round decides what happens to him; otherwise he may be moved to the
        // smaller side, then restarts at his start.
        if (m.round != null && m.phase == Phase.LIVE) rounds().fell(m, victim, f);
        else {
            if (m.phase == Phase.LIVE && turn(m, f)) dress(m);
            back(victim, m, f);
        }
        bar(m);
    }

    /** A real death in a match drops nothing and tells nothing. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onDeath(PlayerDeathEvent e) {
        // LOWEST, so later handlers see no drops, no experience and no message.
        if (!inMatch(e.getEntity())) return;
        e.setKeepInventory(true);
        e.getDrops().clear();
        e.setDroppedExp(0);
        e.setKeepLevel(true);
        e.setDeathMessage(null);
    }

    /** A player in a match respawns at his start. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        Match m = where.get(p.getUniqueId());
        // Without a match or an open world the respawn is left alone.
        if (m == null || world == null) return;
        Fighter f = m.fighters.get(p.getUniqueId());
        if (f == null) return;
        e.setRespawnLocation(home(m, f.side));
        // Two ticks later, if he is still in the same match, he gets his new life at the start.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline() && where.get(f.id) == m) back(p, m, f);
        }, 2L);
    }

    /**
     * Teleports out of the matches' world during a fight, and into it from outside, are stopped
     * unless this class makes them or the player is an admin.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        if (e.getTo() == null) return;
        // Leaving the matches' world during a fight is stopped, except for this class's own moves,
        // admins, or when leaving in a round is allowed.
        if (isArenaWorld(e.getFrom().getWorld()) && !isArenaWorld(e.getTo().getWorld())) {
            Player out = e.getPlayer();
            Match m = where.get(out.getUniqueId());
            if (m != null && !passing.contains(out.getUniqueId()) && !out.hasPermission(ADMIN)
                    && !plugin.settings().arenaLeaveInRound && playing(m)) {
                e.setCancelled(true);
                out.sendMessage(plugin.msg("arena.no-command"));
            }
            return;
        }
        // Entering the matches' world from outside is stopped for non-admins, except for this
        // class's own moves.
        if (!isArenaWorld(e.getTo().getWorld()) || isArenaWorld(e.getFrom().getWorld())) return;
        Player p = e.getPlayer();
        if (passing.contains(p.getUniqueId()) || p.hasPermission(ADMIN)) return;
        e.setCancelled(true);
        p.sendMessage(plugin.msg("arena.closed"));
    }

    // =================== Portal guard ===================

    /** Whether the block lies within a built portal's box. */
    boolean guarded(Block b) {
        // The box is inclusive: x1..x2, y1..y2 and z1..z2 stored as [x1, y1, z1, x2, y2, z2].
        if (b == null) return false;
        String world = b.getWorld().getName();
        for (Arena a : arenas.values()) {
            int[] box = a.portalBox;
            if (box != null && world.equals(a.portalWorld)
                && b.getX() >= box[0] && b.getX() <= box[3] && b.getY() >= box[1] && b.getY() <= box[4]
                && b.getZ() >= box[2] && b.getZ() <= box[5]) return true;
        }
        return false;
    }

    /**
     * Lets every guard handler skip the box checks when no portal has a box.
     */
    private boolean anyGuard() {
        for (Arena a : arenas.values()) if (a.portalBox != null) return true;
        return false;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGuardBreak(BlockBreakEvent e) {
        if (anyGuard() && guarded(e.getBlock())) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(plugin.msg("arena.portal.guarded"));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGuardPlace(BlockPlaceEvent e) {
        if (anyGuard() && guarded(e.getBlock())) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(plugin.msg("arena.portal.guarded"));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGuardBucket(PlayerBucketEmptyEvent e) {
        if (anyGuard() && guarded(e.getBlockClicked().getRelative(e.getBlockFace()))) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGuardBlast(EntityExplodeEvent e) {
        if (anyGuard()) e.blockList().removeIf(this::guarded);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGuardBlockBlast(BlockExplodeEvent e) {
        if (anyGuard()) e.blockList().removeIf(this::guarded);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGuardPush(BlockPistonExtendEvent e) {
        if (!anyGuard()) return;
        // Blocks that are pushed, the places they move to, and the place in front of the piston
        // are all checked.
        for (Block b : e.getBlocks())
            if (guarded(b) || guarded(b.getRelative(e.getDirection()))) { e.setCancelled(true); return; }
        if (guarded(e.getBlock().getRelative(e.getDirection()))) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGuardPull(BlockPistonRetractEvent e) {
        if (!anyGuard()) return;
        for (Block b : e.getBlocks())
            if (guarded(b) || guarded(b.getRelative(e.getDirection()))) { e.setCancelled(true); return; }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGuardFlow(BlockFromToEvent e) {
        if (anyGuard() && guarded(e.getToBlock())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGuardChange(EntityChangeBlockEvent e) {
        if (anyGuard() && guarded(e.getBlock())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGuardBurn(org.bukkit.event.block.BlockBurnEvent e) {
        if (anyGuard() && guarded(e.getBlock())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGuardFade(org.bukkit.event.block.BlockFadeEvent e) {
        if (anyGuard() && guarded(e.getBlock())) e.setCancelled(true);
    }

    /** A fighter teleported out of the world during a fight drops his gun. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleportOut(PlayerTeleportEvent e) {
        // Runs after onTeleport, so only teleports that were let through get here.
        if (e.getTo() == null || !isArenaWorld(e.getFrom().getWorld()) || isArenaWorld(e.getTo().getWorld())) return;
        Player p = e.getPlayer();
        if (passing.contains(p.getUniqueId())) return;
        Match m = where.get(p.getUniqueId());
        Fighter f = m == null ? null : m.fighters.get(p.getUniqueId());
        // Like leaving: only a living fighter in a kill match or a fighting round drops his gun.
        if (f == null || f.dead || m.phase != Phase.LIVE || m.round != null && !rounds().fighting(m)) return;
        loot().fell(m, p);
    }

    /** Nether portals do nothing for players in a match or at a field's portal. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPortal(org.bukkit.event.player.PlayerPortalEvent e) {
        // Players in a match never use nether portals, nor does anyone standing at a field's
        // portal.
        if (inMatch(e.getPlayer())) e.setCancelled(true);
        else if (portalAt(e.getFrom()) != null) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMode(PlayerGameModeChangeEvent e) {
        // Changes to adventure mode and changes made by mode() always pass.
        if (settingMode || e.getNewGameMode() == GameMode.ADVENTURE || !inMatch(e.getPlayer())) return;
        e.setCancelled(true);
    }

    /** A player who got out of the matches' world by other means leaves his match. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        // Own moves and changes that end in the matches' world are left to the code that made
        // them.
        if (passing.contains(p.getUniqueId()) || isArenaWorld(p.getWorld())) return;
        Match m = where.remove(p.getUniqueId());
        if (m == null) return;
        Fighter f = m.fighters.remove(p.getUniqueId());
        // The round is told while the fighter is still known, and then of the smaller team.
        if (m.round != null && f != null) rounds().left(m, p, f);
        if (m.round != null) rounds().gone(m);
        strip(p, m, f);
        // His things come back two ticks later, only if he has not joined again.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline() && !inMatch(p)) stash.restore(p);
        }, 2L);
        p.sendMessage(plugin.msg("arena.left"));
        if (f != null) tell(m, plugin.msg("arena.left-other", "player", named(f)));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent e) {
        // LOWEST, so he is out of the match with his things back early in the quit.
        inPortal.remove(e.getPlayer().getUniqueId());
        if (inMatch(e.getPlayer())) leave(e.getPlayer(), null, true);
    }

    /** A player joining at a portal is not sent by it until he steps out and back. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Marked now, and again a tick later after comeBack() may have moved him, so a portal does
        // not send him at once.
        if (portalAt(p.getLocation()) != null) inPortal.add(p.getUniqueId());
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline()) comeBack(p);
            if (p.isOnline() && portalAt(p.getLocation()) != null) inPortal.add(p.getUniqueId());
        }, 1L);
    }

    // =========== Commands in a match ===========================================

    /** Only allowed commands work during a fight; /leave always leaves. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        if (!inMatch(p)) return;
        // The first word without its slash, lower-cased, with any "name:" prefix removed:
        // "/foo:Home x" gives "home".
        String name = e.getMessage().trim().replaceFirst("^/", "").split("\\s+")[0].toLowerCase(Locale.ROOT);
        if (name.contains(":")) name = name.substring(name.indexOf(':') + 1);
        // /leave is always taken over here, even when other plugins own a command of that name.
        if (name.equals("leave")) { e.setCancelled(true); quit(p); return; }
        if (p.hasPermission(ADMIN)) return;
        // The plugin's own commands and those in arena-commands pass for everyone.
        if (name.equals("lockload") || name.equals("lnl") || name.equals("top15")
                || plugin.settings().arenaCommands.contains(name)) return;
        if (plugin.settings().arenaLeaveInRound && plugin.settings().arenaLeaveCommands.contains(name)) return;
        // Any other command is stopped only during a fight.
        if (playing(where.get(p.getUniqueId()))) {
            e.setCancelled(true);
            p.sendMessage(plugin.msg("arena.no-command"));
        }
    }

    // ======= Dropping and picking up ================================================

    /** Items cannot be dropped in a match; a gun dropped while sneaking is thrown. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrop(PlayerDropItemEvent e) {
        if (!inMatch(e.getPlayer())) return;
        // No item leaves a fighter's inventory this way.
        e.setCancelled(true);
        Player p = e.getPlayer();
        // Sneaking while dropping a gun throws it, on the next tick, from the slot it was held in.
        if (!p.isSneaking() || !plugin.guns().isGun(e.getItemDrop().getItemStack())) return;
        int held = p.getInventory().getHeldItemSlot();
        Bukkit.getScheduler().runTask(plugin, () -> {if (p.isOnline()) { p.getInventory().setHeldItemSlot(held); dropKey(p); }});
    }

    /** Throws the gun in hand: into the match's loot in a fight, or as a plain item outside a match. */
    void dropKey(Player p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (!plugin.guns().isGun(hand)) return;
        Match m = where.get(p.getUniqueId());
        Fighter f = m == null ? null : m.fighters.get(p.getUniqueId());
        // In a match the throw needs a living fighter in a live match and goes through the loot.
        if (m != null && f != null) {
            if (f.dead || m.phase != Phase.LIVE) return;
            loot().throwHand(m, p);
            return;
        }
        // Outside a match the gun in hand is dropped from the eyes with a small push forward.
        plugin.shooter().forget(p);
        ItemStack gun = p.getInventory().getItemInMainHand().clone();
        p.getInventory().setItemInMainHand(null);
        p.getWorld().dropItem(p.getEyeLocation(), gun).setVelocity(p.getLocation().getDirection().multiply(0.35));
    }

    /** Items are not picked up in a match; the loot or the round decides what touching one does. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        if (!(e.getEntity() instanceof Player) || !inMatch((Player) e.getEntity())) return;
        // Nothing is ever picked up by fighters; the loot decides first, then the round.
        e.setCancelled(true);
        Player p = (Player) e.getEntity();
        Match m = where.get(p.getUniqueId());
        Fighter f = m == null ? null : m.fighters.get(p.getUniqueId());
        if (f == null) return;
        if (loot().touch(m, p, f, e.getItem())) return;
        if (m.round != null) rounds().pickup(m, p, e.getItem());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSneak(org.bukkit.event.player.PlayerToggleSneakEvent e) {
        // Only starting to sneak counts.
        if (!e.isSneaking()) return;
        Match m = where.get(e.getPlayer().getUniqueId());
        Fighter f = m == null ? null : m.fighters.get(e.getPlayer().getUniqueId());
        if (f != null) loot().sneak(m, e.getPlayer(), f);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFood(FoodLevelChangeEvent e) {
        // Without arena-hunger, food never changes for fighters.
        if (plugin.settings().arenaHunger || !(e.getEntity() instanceof Player) || !inMatch((Player) e.getEntity())) return;
        e.setCancelled(true);
    }

    /** Without arena regen, health does not come back by itself. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHeal(EntityRegainHealthEvent e) {
        // Only natural healing from food is stopped; other healing still works.
        if (plugin.settings().arenaRegen || !(e.getEntity() instanceof Player) || !inMatch((Player) e.getEntity())) return;
        EntityRegainHealthEvent.RegainReason why = e.getRegainReason();
        if (why == EntityRegainHealthEvent.RegainReason.SATIATED || why == EntityRegainHealthEvent.RegainReason.REGEN)
            e.setCancelled(true);
    }

    // ===== The world is not changed =======================================

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        // Fighters never break or place blocks.
        if (inMatch(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (inMatch(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlast(EntityExplodeEvent e) {
        // Explosions in the matches' world break no blocks.
        if (isArenaWorld(e.getLocation().getWorld())) e.blockList().clear();
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockBlast(BlockExplodeEvent e) {
        if (isArenaWorld(e.getBlock().getWorld())) e.blockList().clear();
    }

    /** Without arena-use-blocks, blocks are not used in a match. */
    @EventHandler(priority = EventPriority.LOW)
    public void onBlockUse(PlayerInteractEvent e) {
        // With arena-use-blocks on, blocks can be used.
        if (plugin.settings().arenaUseBlocks || !inMatch(e.getPlayer())) return;
        // Plates and tripwires do nothing; a right-click cannot use the block, but the item in
        // hand still works.
        if (e.getAction() == org.bukkit.event.block.Action.PHYSICAL) e.setCancelled(true);
        else if (e.getAction() == org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK)
            e.setUseInteractedBlock(org.bukkit.event.Event.Result.DENY);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHanging(org.bukkit.event.hanging.HangingBreakEvent e) {
        // Hanging things in the matches' world are never broken.
        if (isArenaWorld(e.getEntity().getWorld())) e.setCancelled(true);
    }

    /** Armour stands and hanging things in the matches' world are not hurt. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onScenery(EntityDamageEvent e) {
        // Only armour stands and hanging things are protected; players and mobs are handled
        // elsewhere.
        if (!isArenaWorld(e.getEntity().getWorld())) return;
        if (!(e.getEntity() instanceof org.bukkit.entity.ArmorStand)
                && !(e.getEntity() instanceof org.bukkit.entity.Hanging)) return;
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSceneryUse(PlayerInteractEntityEvent e) {
        if (plugin.settings().arenaUseBlocks || !inMatch(e.getPlayer())) return;
        // Without arena-use-blocks, right-clicks on anything but players are stopped.
        if (!(e.getRightClicked() instanceof Player)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onStand(org.bukkit.event.player.PlayerArmorStandManipulateEvent e) {
        if (inMatch(e.getPlayer())) e.setCancelled(true);
    }

    /** Only custom, egg and command spawns happen in the matches' world. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        if (!isArenaWorld(e.getEntity().getWorld())) return;
        CreatureSpawnEvent.SpawnReason why = e.getSpawnReason();
        // COMMAND is compared by name rather than by constant.
        if (why == CreatureSpawnEvent.SpawnReason.CUSTOM || why == CreatureSpawnEvent.SpawnReason.SPAWNER_EGG
            || why.name().equals("COMMAND")) return;
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onWeather(org.bukkit.event.weather.WeatherChangeEvent e) {
        // Rain never starts in the matches' world; clearing still does.
        if (e.toWeatherState() && isArenaWorld(e.getWorld())) e.setCancelled(true);
    }

    // ===== Kit menu ===============================================

    /** Opens the kit menu, where the field has one and buying is open. */
    void openMenu(Player p) {
        Match m = where.get(p.getUniqueId());
        Fighter f = m == null ? null : m.fighters.get(p.getUniqueId());
        if (f == null) { p.sendMessage(plugin.msg("arena.not-in")); return; }
        // A field without a menu gives its own loadout only.
        if (!m.arena.menu) { p.sendMessage(plugin.msg("arena.no-menu")); return; }
        // In a live bomb match the menu is open only while the round lets this fighter buy.
        if (m.round != null && m.phase == Phase.LIVE && !rounds().buying(m, f)) {
            p.sendMessage(plugin.msg("arena.bomb.menu-closed")); return;
        }
        p.openInventory(kit.menu(f.set));
    }

    /** Right-clicking the side item or the menu item opens its menu. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onUse(org.bukkit.event.player.PlayerInteractEvent e) {
        // Only right-clicks open menus.
        if (e.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_AIR
                && e.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) return;
        if (!inMatch(e.getPlayer())) return;
        if (kit.isTeamItem(e.getItem())) {
            e.setCancelled(true);
            openTeams(e.getPlayer());
            return;
        }
        if (!kit.isMenuItem(e.getItem())) return;
        e.setCancelled(true);
        openMenu(e.getPlayer());
    }

    /** Jumping to slot 5 by its number key, onto the side item, opens the side menu. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onTeamKey(PlayerItemHeldEvent e) {
        Player p = e.getPlayer();
        // Slot 4 is the fifth hotbar slot, where the side item lies.
        if (e.getNewSlot() != Kit.TEAM_SLOT || !inMatch(p)) return;
        // A step of one is scrolling, not a key.
        int step = Math.abs(e.getNewSlot() - e.getPreviousSlot());
        if (step < 2 || !kit.isTeamItem(p.getInventory().getItem(Kit.TEAM_SLOT))) return;
        e.setCancelled(true);
        // The menu opens on the next tick, if he is still in a match.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (p.isOnline() && inMatch(p)) openTeams(p);
        });
    }

    /** Clicks in the side and kit menus, and the fixed items of a fighter's inventory. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        Inventory top = e.getView().getTopInventory();
        // Nothing moves in the side menu; keys 1, 2 and 5, or slots 11, 13 and 15, choose a side,
        // and slot 22 closes it.
        if (top.getHolder() instanceof Kit.Teams) {
            e.setCancelled(true);
            // A number key or a click on the slot.
            int key = e.getClick() == ClickType.NUMBER_KEY ? e.getHotbarButton() + 1 : -1;
            int slot = e.getRawSlot();
            if (key == 1 || key < 0 && slot == Kit.Teams.A) pick(p, 0);
            else if (key == 2 || key < 0 && slot == Kit.Teams.B) pick(p, 1);
            else if (key == 5 || key < 0 && slot == Kit.Teams.AUTO) pick(p, -2); // automatic
            else if (key < 0 && slot == Kit.Teams.CLOSE) close(p);
            return;
        }
        if (top.getHolder() instanceof Kit.Menu) {
            e.setCancelled(true);
            Kit.Menu menu = (Kit.Menu) top.getHolder();
            // In the kit menu a number key chooses the set with that number.
            if (e.getClick() == ClickType.NUMBER_KEY && e.getHotbarButton() >= 0) {
                Settings.ArenaSet byKey = menu.byNumber(e.getHotbarButton() + 1);
                if (byKey != null) choose(p, byKey);
                return;
            }
            int slot = e.getRawSlot();
            // Clicks in the player's own inventory below the menu are ignored.
            if (slot < 0 || slot >= top.getSize()) return;
            if (slot == menu.close) { close(p); return; }
            Settings.ArenaSet set = menu.bySlot.get(slot);
            if (set != null) choose(p, set);
            return;
        }
        if (!inMatch(p)) return;
        // A hotbar swap would move the item from that hotbar slot, so it is checked too.
        ItemStack bySwap = e.getHotbarButton() >= 0 ? p.getInventory().getItem(e.getHotbarButton()) : null;
        // In a match, armour, crafting and result slots, and the fixed items in any way, never
        // move.
        if (e.getSlotType() == InventoryType.SlotType.ARMOR
            || fixed(e.getCurrentItem()) || fixed(e.getCursor()) || fixed(bySwap)
            || e.getSlotType() == InventoryType.SlotType.CRAFTING
            || e.getSlotType() == InventoryType.SlotType.RESULT)
            e.setCancelled(true);
    }

    private boolean fixed(ItemStack item) {
        // Air and null are never fixed.
        return item != null && item.getType() != org.bukkit.Material.AIR
            && (kit.isUniform(item) || kit.isMenuItem(item) || kit.isTeamItem(item));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent e) {
        // Dragging over the kit menu is never allowed.
        if (e.getView().getTopInventory().getHolder() instanceof Kit.Menu) e.setCancelled(true);
    }

    private void close(Player p) {
        // The inventory closes on the next tick, after the click is handled.
        Bukkit.getScheduler().runTask(plugin, (Runnable) p::closeInventory);
    }

    /** A set chosen in the menu is given now when allowed, or kept for the next life. */
    private void choose(Player p, Settings.ArenaSet set) {
        Match m = where.get(p.getUniqueId());
        Fighter f = m == null ? null : m.fighters.get(p.getUniqueId());
        close(p);
        if (f == null) return;
        // The choice is always stored, so it is used on the next life even when it cannot be given
        // now.
        f.set = set.id;
        // One set per life.
        boolean again = f.pickedLife == f.life;
        // In a live bomb match a set is given only while buying and once per life.
        if (m.round != null && m.phase == Phase.LIVE) {
            if (rounds().buying(m, f) && !again) {
                f.pickedLife = f.life;
                equip(p, m, f);
                p.sendMessage(plugin.msg("arena.menu.given", "set", kit.name(set)));
            }
            else p.sendMessage(plugin.msg("arena.bomb.menu-next", "set", kit.name(set)));
            return;
        }
        // In a live match a set is given at once only while the start protection lasts; outside a
        // live match it is always given, once per life.
        if (m.phase == Phase.LIVE && f.safeUntil <= seconds || again) {
            p.sendMessage(plugin.msg("arena.menu.next-life", "set", kit.name(set)));
        } else {
            f.pickedLife = f.life;
            equip(p, m, f);
            p.sendMessage(plugin.msg("arena.menu.given", "set", kit.name(set)));
        }
    }

    // =================== /lnl arena ===================

    void command(CommandSender s, String[] a) {
        // No sub-command or "list" shows the fields; the others need matches turned on.
        String sub = a.length < 2 ? "" : a[1].toLowerCase(Locale.ROOT);
        if (sub.isEmpty() || sub.equals("list")) { list(s); return; }
        if (!plugin.settings().arena) { s.sendMessage(plugin.msg("arena.off")); return; }

        if (sub.equals("create")) { create(s, a); return; }

        if (sub.equals("kick")) {
            // The player is found by exact name and must be in a match.
            Player target = a.length < 3 ? null : Bukkit.getPlayerExact(a[2]);
            if (target == null || !inMatch(target)) {
                s.sendMessage(plugin.msg("arena.kick-none", "player", a.length < 3 ? "" : a[2]));
                return;
            }
            leave(target, "arena.kicked", false);
            s.sendMessage(plugin.msg("arena.kick-done", "player", target.getName()));
            return;
        }

        // "portal" without a known field name uses a ready field.
        if (sub.equals("portal") && (a.length < 3 || arenas.get(a[2].toLowerCase(Locale.ROOT)) == null)) {
            Arena any = anyReady();
            if (any == null) { s.sendMessage(plugin.msg("arena.none")); return; }
            String[] more = new String[a.length + 1];
            more[0] = a[0]; more[1] = a[1]; more[2] = any.name;
            System.arraycopy(a, 2, more, 3, a.length - 2);
            a = more;
        }

        // All others take the field's name as the third word.
        Arena arena = a.length < 3 ? null : arenas.get(a[2].toLowerCase(Locale.ROOT));
        if (arena == null) {
            s.sendMessage(plugin.msg(a.length < 3 ? "arena.use" : "arena.no-map", "map", a.length < 3 ? "" : a[2]));
            return;
        }

        if (sub.equals("delete")) {
            Match m = matches.get(arena.name);
            // A field with players cannot be deleted.
            if (m != null && !m.fighters.isEmpty()) {
                s.sendMessage(plugin.msg("arena.delete-busy", "map", arena.name));
                return;
            }
            if (m != null && m.bar != null) m.bar.removeAll();
            Entity sign = signs.remove(arena.name);
            if (sign != null) sign.remove();
            matches.remove(arena.name);
            arenas.remove(arena.name);
            // The portal passes to a ready field without one.
            if (arena.portal != null) {
                Arena heir = anyReady();
                if (heir != null && heir.portal == null) {
                    heir.portal = arena.portal;
                    heir.portalWorld = arena.portalWorld;
                    heir.portalSign = arena.portalSign;
                    heir.portalBox = arena.portalBox;
                    match(heir);
                }
            }
            write();
            s.sendMessage(plugin.msg("arena.deleted", "map", arena.name));
            return;
        }

        // Only for players outside a match, and only with the world open.
        if (sub.equals("tp")) {
            if (!(s instanceof Player)) { s.sendMessage(plugin.msg("players-only")); return; }
            if (world() == null) { s.sendMessage(plugin.msg("arena.no-world")); return; }
            if (inMatch((Player) s)) { s.sendMessage(plugin.msg("arena.already")); return; }
            move((Player) s, arena.center(world));
            s.sendMessage(plugin.msg("arena.tp", "map", arena.name));
            return;
        }

        if (sub.equals("spawn")) { spawn(s, arena, a); return; }

        if (sub.equals("mode")) {
            String mode = a.length < 4 ? "" : a[3].toLowerCase(Locale.ROOT);
            // Only "kills" and "bomb" are modes; bomb needs the setting on and both zones set.
            if (!mode.equals("kills") && !mode.equals("bomb")) { s.sendMessage(plugin.msg("arena.use")); return; }
            if (mode.equals("bomb") && !plugin.settings().bomb) {
                s.sendMessage(plugin.msg("arena.bomb.off"));
                return;
            }
            if (mode.equals("bomb") && (arena.zones[0] == null || arena.zones[1] == null)) {
                s.sendMessage(plugin.msg("arena.bomb.need-zones", "map", arena.name));
                return;
            }
            arena.mode = mode;
            write();
            // A running match stops and starts again under the new mode.
            Match m = matches.get(arena.name);
            // A live match stops and waits, and then starts under the new mode.
            if (m != null && m.phase == Phase.LIVE) { rounds().clear(m); m.phase = Phase.WAITING; }
            s.sendMessage(plugin.msg("arena.bomb.mode-set", "map", arena.name,
                "mode", plugin.line("arena.bomb.mode." + mode)));
            return;
        }

        if (sub.equals("portal")) {
            if (a.length > 3 && a[3].equalsIgnoreCase("clear")) {
                // Clearing works from the console too; the sign goes on the next second().
                arena.portal = null;
                arena.portalWorld = null;
                arena.portalSign = null;
                arena.portalBox = null;
                write();
                s.sendMessage(plugin.msg("arena.portal.cleared", "map", arena.name));
                return;
            }
            if (!(s instanceof Player)) { s.sendMessage(plugin.msg("arena.portal.players-only")); return; }
            if (a.length > 3 && a[3].equalsIgnoreCase("build")) {
                buildPortal((Player) s, arena, a.length > 4 ? a[4] : "");
                return;
            }
            Location at = ((Player) s).getLocation();
            // The radius is clamped to 0.8..8; an unreadable number shows the usage.
            double reach = 1.5;
            try { if (a.length > 3) reach = Math.max(0.8, Math.min(8, Double.parseDouble(a[3]))); }
            catch (NumberFormatException x) { s.sendMessage(plugin.msg("arena.use")); return; }
            // By default the portal is a circle around the player's block centre.
            arena.portalWorld = at.getWorld().getName();
            arena.portal = new double[]{ at.getBlockX() + 0.5, at.getBlockY(), at.getBlockZ() + 0.5, reach };
            arena.portalSign = null;
            // When he stands at a nether portal, its middle and its frame are used, with a radius
            // of at most 1, and the box is protected.
            double[] built = portalBlocks(at);
            arena.portalBox = null;
            if (built != null) {
                // Standing at a nether portal: the portal itself is used.
                arena.portal = new double[]{ built[0], built[1], built[2],
                    Math.min(reach, 1) };
                arena.portalBox = portalFrame(at);
            }
            // He is marked as standing in the portal, so it does not send him at once.
            inPortal.add(((Player) s).getUniqueId()); // not sent at once by the portal he stands in
            write();
            match(arena);
            s.sendMessage(plugin.msg("arena.portal.set", "map", arena.name,
                "radius", reach == Math.rint(reach) ? String.valueOf((int) reach) : String.valueOf(reach)));
            return;
        }

        if (sub.equals("zone")) {
            // Only "a" or "b" name a zone, and the player must stand in the matches' world.
            int zone = a.length < 4 ? -1 : a[3].equalsIgnoreCase("a") ? 0
                : a[3].equalsIgnoreCase("b") ? 1 : -1;
            if (zone < 0) { s.sendMessage(plugin.msg("arena.use")); return; }
            if (!(s instanceof Player)) { s.sendMessage(plugin.msg("players-only")); return; }
            Location at = ((Player) s).getLocation();
            if (!isArenaWorld(at.getWorld())) {
                s.sendMessage(plugin.msg("arena.spawn-far", "map", arena.name, "radius", String.valueOf(arena.radius)));
                return;
            }
            double reach = 4;
            // The zone radius is clamped to 1..16, 4 by default.
            try { if (a.length > 4) reach = Math.max(1, Math.min(16, Double.parseDouble(a[4]))); }
            catch (NumberFormatException x) { s.sendMessage(plugin.msg("arena.use")); return; }
            arena.zones[zone] = new double[]{ at.getBlockX() + 0.5, at.getBlockY(), at.getBlockZ() + 0.5, reach };
            // The zone marking is reset for the new place.
            arena.painted = false;
            write();
            s.sendMessage(plugin.msg("arena.bomb.zone-set", "map", arena.name,
                "zone", zone == 0 ? "A" : "B", "radius", String.valueOf((int) reach)));
            return;
        }

        if (sub.equals("menu")) {
            String to = a.length < 4 ? "" : a[3].toLowerCase(Locale.ROOT);
            if (!to.equals("on") && !to.equals("off")) { s.sendMessage(plugin.msg("arena.use")); return; }
            // Without a menu, a field without its own loadout gets pistols.
            if (to.equals("off") && !arena.ownLoadout()) {
                arena.loadoutA.add("glock|usp");
                arena.loadoutB.add("usp|glock");
            }
            arena.menu = to.equals("on");
            write();
            s.sendMessage(plugin.msg(arena.menu ? "arena.menu-on" : "arena.menu-off", "map", arena.name));
            return;
        }

        if (sub.equals("loadout")) {
            if (a.length < 4) { s.sendMessage(plugin.msg("arena.use")); return; }
            // An "a" or "b" before the guns sets one side's loadout.
            int forSide = a.length > 4 && (a[3].equalsIgnoreCase("a") || a[3].equalsIgnoreCase("b"))
                ? sideOf(a[3]) : -1;
            int first = forSide < 0 ? 3 : 4;
            // "menu" clears every loadout and turns the menu on.
            if (a[first].equalsIgnoreCase("menu")) {
                arena.loadout.clear();
                arena.loadoutA.clear();
                arena.loadoutB.clear();
                arena.menu = true;
                s.sendMessage(plugin.msg("arena.loadout-menu", "map", arena.name));
            } else {
                List<String> ids = new ArrayList<>();
                // Gun ids may be separated by spaces or commas; empty ids are dropped.
                for (int i = first; i < a.length; i++)
                    for (String id : a[i].split(",")) if (!id.trim().isEmpty())
                        ids.add(id.trim().toLowerCase(Locale.ROOT));
                List<GunDef> given = kit.pick(ids);
                // Nothing is changed when none of the ids is a known gun.
                if (given.isEmpty()) { s.sendMessage(plugin.msg("arena.loadout-none")); return; }
                List<String> list = forSide < 0 ? arena.loadout : forSide == 0 ? arena.loadoutA : arena.loadoutB;
                // A loadout for both sides replaces the sides' own.
                if (forSide < 0) { arena.loadoutA.clear(); arena.loadoutB.clear(); }
                list.clear();
                list.addAll(ids);
                StringBuilder names = new StringBuilder();
                for (GunDef g : given) names.append(names.length() == 0 ? "" : ", ")
                    .append(ChatColor.stripColor(Compat.color(g.name)));
                if (forSide < 0) s.sendMessage(plugin.msg("arena.loadout-set", "map", arena.name, "guns", names.toString()));
                else s.sendMessage(plugin.msg("arena.loadout-set-side", "map", arena.name,
                    "team", team(forSide), "guns", names.toString()));
            }
            write();
            return;
        }

        if (sub.equals("ground")) {
            String what = a.length < 4 ? "" : a[3].toLowerCase(Locale.ROOT);
            // Clearing also removes the guns now lying on a running match.
            if (what.equals("clear")) {
                arena.ground.clear();
                write();
                Match m = matches.get(arena.name);
                if (m != null) loot().clear(m);
                s.sendMessage(plugin.msg("arena.ground-cleared", "map", arena.name));
            } else if (what.equals("add") && a.length >= 5) {
                if (!(s instanceof Player)) { s.sendMessage(plugin.msg("players-only")); return; }
                Location at = ((Player) s).getLocation();
                if (!isArenaWorld(at.getWorld())) {
                    s.sendMessage(plugin.msg("arena.spawn-outside", "map", arena.name));
                    return;
                }
                // The gun must be known; the spot is the player's block centre in the matches'
                // world.
                GunDef g = kit.first(a[4].toLowerCase(Locale.ROOT));
                if (g == null) { s.sendMessage(plugin.msg("give.no-gun", "gun", a[4])); return; }
                arena.ground.add(new Arena.Spot(at.getBlockX() + 0.5, at.getBlockY(),
                    at.getBlockZ() + 0.5, a[4].toLowerCase(Locale.ROOT)));
                write();
                s.sendMessage(plugin.msg("arena.ground-added", "map", arena.name,
                    "gun", ChatColor.stripColor(Compat.color(g.name)), "count", String.valueOf(arena.ground.size())));
            } else s.sendMessage(plugin.msg("arena.use"));
            return;
        }

        if (sub.equals("radius")) {
            int radius;
            try { radius = Integer.parseInt(a.length < 4 ? "" : a[3]); }
            catch (NumberFormatException e) { s.sendMessage(plugin.msg("arena.use")); return; }
            // The radius is clamped to 8..600 and the new wall is sent at once.
            arena.radius = Math.max(8, Math.min(600, radius));
            write();
            wall(arena);
            s.sendMessage(plugin.msg("arena.radius", "map", arena.name, "radius", String.valueOf(arena.radius)));
            return;
        }

        if (sub.equals("map")) { map(s, arena, a); return; }

        if (sub.equals("end")) {
            // Only a live match can be ended; the break follows as usual.
            Match m = matches.get(arena.name);
            if (m == null || m.phase != Phase.LIVE) {
                s.sendMessage(plugin.msg("arena.end-none", "map", arena.name));
                return;
            }
            finish(m);
            s.sendMessage(plugin.msg("arena.end-done", "map", arena.name));
            return;
        }

        s.sendMessage(plugin.msg("arena.use"));
    }

    /** Shows the field's new wall to the players inside. */
    private void wall(Arena arena) {
        // Players in the field get the new border at once.
        Match m = matches.get(arena.name);
        if (m == null) return;
        for (UUID id : m.fighters.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) Compat.wall(p, arena.x + 0.5, arena.z + 0.5, arena.radius * 2);
        }
    }

    private void list(CommandSender s) {
        // Even the list is refused while matches are off.
        if (!plugin.settings().arena) { s.sendMessage(plugin.msg("arena.off")); return; }
        if (arenas.isEmpty()) {
            s.sendMessage(plugin.msg("arena.list-none"));
            return;
        }
        s.sendMessage(plugin.msg("arena.list-head", "world", plugin.settings().arenaWorld));
        for (Arena arena : arenas.values()) {
            Match m = matches.get(arena.name);
            // Unready fields, empty fields and running ones show different states; the state key
            // follows the phase name.
            String state = !arena.ready() ? plugin.line("arena.state.unready")
                : m == null || m.fighters.isEmpty() ? plugin.line("arena.state.empty")
                : plugin.line("arena.state." + m.phase.name().toLowerCase(Locale.ROOT),
                    "players", String.valueOf(m.fighters.size()),
                    "a", String.valueOf(m.score[0]), "b", String.valueOf(m.score[1]));
            s.sendMessage(plugin.line("arena.list-line", "map", arena.name, "x", String.valueOf(arena.x),
                "y", String.valueOf(arena.y), "z", String.valueOf(arena.z),
                "radius", String.valueOf(arena.radius), "state", state)
                + (arena.bomb() ? plugin.line(plugin.settings().bomb ? "arena.bomb.list"
                    : "arena.bomb.list-off") : "")
                + (arena.ground.isEmpty() ? "" : plugin.line("arena.list-ground",
                    "count", String.valueOf(arena.ground.size()))));
        }
    }

    /**
     * /lnl arena create name [ready map]: an empty field on a small floor, or one built from one of
     * the plugin's maps. "create all" builds all of the plugin's maps.
     */
    private void create(CommandSender s, String[] a) {
        // "create all" with nothing after it builds all of the plugin's maps.
        String name = a.length < 3 ? "" : a[2].toLowerCase(Locale.ROOT);
        if (name.equals("all") && a.length < 4) { createAll(s); return; }
        // Names are 1 to 24 lower-case letters, digits, underscores or dashes.
        if (!name.matches("[a-z0-9_-]{1,24}")) {
            s.sendMessage(plugin.msg("arena.bad-name"));
            return;
        }
        if (arenas.containsKey(name)) {
            s.sendMessage(plugin.msg("arena.exists", "map", name));
            return;
        }
        if (world() == null) { s.sendMessage(plugin.msg("arena.no-world")); return; }

        // A fourth word names one of the plugin's maps to build in.
        String ready = a.length < 4 ? null : a[3].toLowerCase(Locale.ROOT);
        if (ready != null && !Maps.has(ready)) {
            s.sendMessage(plugin.msg("arena.no-ready-map", "name", a[3], "names", Maps.names()));
            return;
        }
        boolean quick = ready != null && Maps.quick(ready);
        // When plugin.pro() is false, only one field of each kind (quick or not) may exist, and
        // only free maps may be built.
        if (!plugin.pro()) {
            // Without Pro: one field of each kind, and only the free maps.
            boolean taken = false;
            for (Arena other : arenas.values()) if (other.quick == quick) taken = true;
            if (taken || ready != null && !Maps.free(ready)) {
                s.sendMessage(plugin.msg("arena.pro-maps", "url", "https://licensing.example/"));
                return;
            }
        }
        // A field made from a map is saved first and then built over several ticks.
        Arena arena = place(name, ready);
        if (ready != null) {
            arena.built = Maps.version(plugin, ready);
            arenas.put(name, arena);
            write();
            otherGuards();
            build(s, arena, ready);
            return;
        }
        // A plain field gets a 9 by 9 floor of smooth stone under its centre, only where there is
        // air.
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++) {
                Block b = world.getBlockAt(arena.x + dx, arena.y - 1, arena.z + dz);
                if (b.getType() == Material.AIR) b.setType(Material.SMOOTH_STONE, false);
            }
        arenas.put(name, arena);
        write();
        otherGuards();
        s.sendMessage(plugin.msg("arena.created", "map", name));
        s.sendMessage(plugin.line("arena.created-how", "map", name));
        // The maker is sent to the new field when he is not in a match.
        if (s instanceof Player && !inMatch((Player) s)) move((Player) s, arena.center(world));
    }

    /** A new field at the first free slot, 2048 blocks apart along x. */
    private Arena place(String name, String ready) {
        Arena arena = new Arena(name);
        arena.from = ready == null ? "" : ready;
        arena.quick = ready != null && Maps.quick(ready);
        Set<Integer> taken = new HashSet<>();
        // Each field takes slot x / 2048; the first unused slot is taken: with fields at 0 and
        // 4096, the new one goes to 2048.
        for (Arena other : arenas.values()) taken.add(other.x / 2048);
        int index = 0;
        while (taken.contains(index)) index++;
        arena.x = index * 2048;
        // Every new field's centre is at height 64 and z 0.
        arena.y = 64;
        arena.z = 0;
        return arena;
    }

    /** The licence tier changed: builds the plugin's maps that are now missing. */
    void tierChanged() { autoMaps(null); }

    /** Builds all of the plugin's maps that are not there yet. */
    private void createAll(CommandSender s) {
        // Nothing is queued without the world.
        if (world() == null) { s.sendMessage(plugin.msg("arena.no-world")); return; }
        // queueMaps() gives 0 when every map is there.
        if (queueMaps(s, false) == 0)
            s.sendMessage(plugin.msg(plugin.pro() ? "arena.all-there" : "arena.all-there-free", "url", "https://licensing.example/"));
    }

    /** Builds the plugin's maps by themselves, when arena-auto-maps is on. */
    private void autoMaps(CommandSender who) {
        // Builds by themselves need both matches and arena-auto-maps on.
        if (!plugin.settings().arena || !plugin.settings().arenaAutoMaps) return;
        // A job is running: once more after it.
        if (autoJob != null) { autoAgain = true; return; }
        if (world() == null) return;
        // The console is told when no sender is given.
        queueMaps(who == null ? Bukkit.getConsoleSender() : who, true);
    }

    /** Removes water and lava from below a field, down to the bottom of the world. */
    private void dryBelow(Arena arena, int radius) {
        // Nothing is dried without the world or with a radius of 0.
        World w = world;
        if (w == null || radius <= 0) return;
        // The range reaches 8 blocks past the radius, from the world's bottom up to 11 below the
        // field's height.
        int reach = radius + 8, bottom = Compat.minHeight(w), top = arena.y - 11;
        if (top <= bottom) return;
        CommandSender quiet = Compat.quiet();
        String in = "execute in " + Compat.dimension(w) + " run ";
        // The area is cut into 16-block squares and 100-block layers, so one fill covers at most
        // 16 × 16 × 100 = 25,600 blocks.
        for (int x = arena.x - reach; x <= arena.x + reach; x += 16)
            for (int z = arena.z - reach; z <= arena.z + reach; z += 16) {
                int x2 = Math.min(x + 15, arena.x + reach), z2 = Math.min(z + 15, arena.z + reach);
                // Both corner chunks of the square are loaded before the fill.
                w.getChunkAt(x >> 4, z >> 4).load(true);
                w.getChunkAt(x2 >> 4, z2 >> 4).load(true);
                for (int y = bottom; y <= top; y += 100) {
                    int y2 = Math.min(y + 99, top);
                    // Water and lava are each replaced with air.
                    for (String liquid : new String[]{ "water", "lava" })
                        Bukkit.dispatchCommand(quiet, in + "fill " + x + " " + y + " " + z +
                            " " + x2 + " " + y2 + " " + z2 + " air replace " + liquid);
                }
            }
    }

    /** Dries below all fields made from the plugin's maps. */
    private void dryAll() {
        // Only fields made from the plugin's maps and with a radius are dried.
        for (Arena a : new ArrayList<>(arenas.values()))
            if (a.from != null && !a.from.isEmpty() && a.radius > 0) dryBelow(a, a.radius);
    }

    /**
     * Queues the plugin's maps to build one after another: all again in a new world, those whose
     * version changed, and those missing. Returns how many were queued.
     */
    private int queueMaps(CommandSender s, boolean remember) {
        // Each job holds the field and the name of the map to build.
        List<Object[]> jobs = new ArrayList<>(); // { Arena, ready map }
        // In a new world every field made from one of the plugin's maps is built again, once.
        if (remember && freshWorld) {
            freshWorld = false;
            for (Arena a : arenas.values())
                if (!a.from.isEmpty() && Maps.has(a.from)) jobs.add(new Object[]{ a, a.from });
            if (!jobs.isEmpty()) plugin.getLogger().info("The matches' world is new: the maps made from "
                + "the plugin's own (" + jobs.size() + ") are built again.");
        }
        // Maps whose version changed are built again, unless players are on them.
        if (remember && !freshWorld) {
            int again = 0;
            for (Arena a : arenas.values()) {
                if (a.from.isEmpty() || !Maps.has(a.from) || a.built.equals(Maps.version(plugin, a.from))) continue;
                Match on = matches.get(a.name);
                // Fields with players are skipped and get their new version on a later call.
                if (on != null && !on.fighters.isEmpty()) continue;
                boolean queued = false;
                for (Object[] job : jobs) if (job[0] == a) queued = true;
                if (!queued) { jobs.add(new Object[]{ a, a.from }); again++; }
            }
            if (again > 0) plugin.getLogger().info("This version changed " + again
                + " of the plugin's maps: they are built again.");
        }
        boolean changed = false;
        // Then every map of the plugin is checked for a field of its name or made from it.
        for (String ready : Maps.NAMES) {
            boolean there = arenas.containsKey(ready);
            for (Arena other : arenas.values()) if (ready.equals(other.from)) there = true;
            if (there) {
                // A map that is there is remembered as built, so that if it is deleted it is not
                // built again by itself.
                if (remember) changed |= autoBuilt.add(ready);
                continue;
            }
            // Remembered maps that are missing were deleted and are not rebuilt by themselves; a
            // "create all" (remember false) builds them.
            if (remember && autoBuilt.contains(ready)) continue; // built once and deleted since
            boolean quick = Maps.quick(ready);
            // When plugin.pro() is false, only free maps, and only one field of each kind.
            if (!plugin.pro()) {
                // Without Pro: only free maps, one of each kind.
                if (!Maps.free(ready)) continue;
                boolean taken = false;
                for (Arena other : arenas.values()) if (other.quick == quick) taken = true;
                if (taken) continue;
            }
            // The field takes the map's name and the next free slot.
            Arena arena = place(ready, ready);
            arenas.put(ready, arena);
            autoBuilt.add(ready);
            changed = true;
            jobs.add(new Object[]{ arena, ready });
        }
        if (changed) write();
        if (jobs.isEmpty()) return 0;
        otherGuards();
        StringBuilder names = new StringBuilder();
        for (Object[] job : jobs) names.append(names.length() == 0 ? "" : ", ").append(job[1]);
        plugin.getLogger().info("Building the plugin's maps by themselves, one after another: "
            + names + ".");
        if (!(s instanceof ConsoleCommandSender))
            s.sendMessage(plugin.msg("arena.all-building", "names", names.toString()));
        // The jobs run one after another on a 1-tick timer.
        autoJob = new org.bukkit.scheduler.BukkitRunnable() {
            int next, wait;
            public void run() {
                // Waits for the map before to be built.
                if (wait > 0) { wait--; return; }
                if (next >= jobs.size()) {
                    cancel(); autoJob = null;
                    // If another call came while this queue ran, it is repeated now.
                    if (autoAgain) { autoAgain = false; autoMaps(null); }
                    return;
                }
                Object[] job = jobs.get(next++);
                Arena arena = (Arena) job[0];
                String ready = (String) job[1];
                // The field was deleted or replaced meanwhile.
                if (arenas.get(arena.name) != arena) return;
                int lines = 4000;
                try { lines = Maps.commands(plugin, ready).size(); } catch (IOException ignored) {}
                // build() sends 400 commands a tick, so 8000 lines take 20 ticks; the wait is 8000
                // / 400 + 60 = 80 ticks, and 4000 lines are assumed when the count cannot be read.
                wait = lines / 400 + 60;
                build(s, arena, ready);
                // The version is stored when the build starts, before it is checked.
                arena.built = Maps.version(plugin, ready);
                if (minimap != null) minimap.changed(arena.name);
                write();
            }
        }.runTaskTimer(plugin, 1L, 1L);
        return jobs.size();
    }

    /**
     * Builds one of the plugin's maps into a field with commands, a batch each tick, then checks a
     * proof block and reads the map's start points, zones, loadouts and ground guns.
     */
    private void build(CommandSender s, Arena arena, String ready) {
        List<String> lines;
        Properties facts;
        int radius;
        double[] a, b, proof;
        try {
            // A map that cannot be read removes the field.
            facts = Maps.facts(plugin, ready);
            lines = Maps.commands(plugin, ready);
            radius = (int) Maps.numbers(facts.getProperty("radius"), 1)[0];
            a = Maps.numbers(facts.getProperty("a"), 4);
            b = Maps.numbers(facts.getProperty("b"), 4);
            proof = Maps.numbers(facts.getProperty("proof"), 3);
        } catch (IOException e) {
            arenas.remove(arena.name);
            write();
            s.sendMessage(plugin.msg("arena.build-failed", "name", ready, "why", String.valueOf(e.getMessage())));
            return;
        }
        // Liquids are placed last, after the blocks that hold them.
        List<String> dry = new ArrayList<>(), wet = new ArrayList<>();
        // Liquid lines go after all the others, keeping their order.
        for (String line : lines) (Maps.liquid(line) ? wet : dry).add(line);
        dry.addAll(wet);
        List<String> ordered = dry;
        // The fourth value of "proof" is the block name expected at the proof point.
        String proofBlock = facts.getProperty("proof").split(",")[3].trim();
        World w = world;
        List<int[]> held = new ArrayList<>(); // chunks force-loaded here, released at the end
        int reach = radius + 8;
        // Chunks within radius + 8 are loaded and forced loaded; only those this build forced are
        // remembered, to be let go at the end.
        for (int cx = (arena.x - reach) >> 4; cx <= (arena.x + reach) >> 4; cx++)
            for (int cz = (arena.z - reach) >> 4; cz <= (arena.z + reach) >> 4; cz++) {
                w.getChunkAt(cx, cz).load(true);
                if (!w.isChunkForceLoaded(cx, cz)) {
                    w.setChunkForceLoaded(cx, cz, true);
                    held.add(new int[]{ cx, cz });
                }
            }
        s.sendMessage(plugin.msg("arena.building", "map", arena.name, "name", ready));
        // Every command runs in the matches' world, positioned at the field's centre.
        String prefix = "execute in " + Compat.dimension(w)
            + " positioned " + arena.x + " " + arena.y + " " + arena.z + " run ";
        CommandSender quiet = Compat.quiet();
        new org.bukkit.scheduler.BukkitRunnable() {
            int next;
            public void run() {
                // The field was deleted meanwhile.
                if (arenas.get(arena.name) != arena) { release(); return; }
                // 400 commands a tick.
                for (int end = Math.min(next + 400, ordered.size()); next < end; next++)
                    Bukkit.dispatchCommand(quiet, prefix + ordered.get(next));
                if (next < ordered.size()) return;
                // After the last command, liquids below are removed and the chunks let go.
                dryBelow(arena, radius);
                release();
                Block there = w.getBlockAt(arena.x + (int) proof[0], arena.y + (int) proof[1],
                    arena.z + (int) proof[2]);
                // A wrong block at the proof point means the commands were refused; the field
                // keeps its old settings.
                if (!there.getType().name().equalsIgnoreCase(proofBlock)) {
                    s.sendMessage(plugin.msg("arena.build-failed", "name", ready, "why", plugin.line("arena.build-refused")));
                    return;
                }
                arena.radius = radius;
                // Starts are stored relative to the field's centre, with yaw from the map and 0 as
                // the last value.
                arena.a = new double[]{ arena.x + a[0], arena.y + a[1], arena.z + a[2], a[3], 0 };
                arena.b = new double[]{ arena.x + b[0], arena.y + b[1], arena.z + b[2], b[3], 0 };
                // An unreadable optional fact is logged, and what was read before it is kept.
                try {
                    // Bomb zones are optional.
                    for (int i = 0; i < 2; i++) {
                        String zone = facts.getProperty(i == 0 ? "zone-a" : "zone-b");
                        if (zone == null) continue;
                        double[] z = Maps.numbers(zone, 4);
                        arena.zones[i] = new double[]{ arena.x + z[0], arena.y + z[1], arena.z + z[2], z[3] };
                    }
                    arena.painted = "true".equals(facts.getProperty("painted"));
                    // Bomb mode is taken only when both zones exist.
                    if ("bomb".equals(facts.getProperty("mode"))
                            && arena.zones[0] != null && arena.zones[1] != null) arena.mode = "bomb";
                    // The menu is on unless the map says "false".
                    arena.menu = !"false".equals(facts.getProperty("menu"));
                    arena.loadout.clear();
                    arena.loadoutA.clear();
                    arena.loadoutB.clear();
                    for (String id : facts.getProperty("loadout", "").split(","))
                        if (!id.trim().isEmpty()) arena.loadout.add(id.trim().toLowerCase(Locale.ROOT));
                    for (String id : facts.getProperty("loadout-a", "").split(","))
                        if (!id.trim().isEmpty()) arena.loadoutA.add(id.trim().toLowerCase(Locale.ROOT));
                    for (String id : facts.getProperty("loadout-b", "").split(","))
                        if (!id.trim().isEmpty()) arena.loadoutB.add(id.trim().toLowerCase(Locale.ROOT));
                    arena.ground.clear();
                    for (String text : facts.getProperty("ground", "").split(";")) {
                        // Ground spots are separated by ";" and moved to the field's centre;
                        // unreadable ones are skipped.
                        Arena.Spot spot = Arena.Spot.read(text);
                        if (spot != null) arena.ground.add(new Arena.Spot(arena.x + spot.x,
                            arena.y + spot.y, arena.z + spot.z, spot.gun));
                    }
                    if (facts.getProperty("swap-radius") != null)
                        arena.swapRadius = Maps.numbers(facts.getProperty("swap-radius"), 1)[0];
                } catch (IOException io) {
                    plugin.getLogger().warning("Map " + ready + ": " + io.getMessage());
                }
                write();
                s.sendMessage(plugin.msg("arena.built", "map", arena.name, "name", ready));
                // The builder is sent to side 0's start when he is online and not in a match.
                if (s instanceof Player && ((Player) s).isOnline() && !inMatch((Player) s))
                    move((Player) s, arena.spawn(w, 0));
            }

            private void release() {
                cancel();
                for (int[] chunk : held) w.setChunkForceLoaded(chunk[0], chunk[1], false);
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /** Sets a side's start point at the given coordinates or at the player's position. */
    private void spawn(CommandSender s, Arena arena, String[] a) {
        // Only "a" or "b" name a side.
        int side = a.length < 4 ? -1 : a[3].equalsIgnoreCase("a") ? 0
            : a[3].equalsIgnoreCase("b") ? 1 : -1;
        if (side < 0) { s.sendMessage(plugin.msg("arena.use")); return; }
        if (world() == null) { s.sendMessage(plugin.msg("arena.no-world")); return; }
        Location at;
        // Given coordinates, with an optional yaw, are placed in the matches' world.
        if (a.length >= 7) {
            try {
                at = new Location(world, Double.parseDouble(a[4]), Double.parseDouble(a[5]),
                    Double.parseDouble(a[6]), a.length >= 8 ? Float.parseFloat(a[7]) : 0f, 0f);
            } catch (NumberFormatException e) { s.sendMessage(plugin.msg("arena.use")); return; }
        } else if (s instanceof Player) {
            at = ((Player) s).getLocation();
            // A player without coordinates uses where he stands, which must be the matches' world.
            if (!isArenaWorld(at.getWorld())) {
                s.sendMessage(plugin.msg("arena.spawn-outside", "map", arena.name));
                return;
            }
        } else { s.sendMessage(plugin.msg("arena.use")); return; }
        // The start must lie within the field's radius.
        if (Math.max(Math.abs(at.getX() - arena.x), Math.abs(at.getZ() - arena.z)) > arena.radius) {
            s.sendMessage(plugin.msg("arena.spawn-far", "map", arena.name, "radius", String.valueOf(arena.radius)));
            return;
        }
        arena.spawn(side, at);
        write();
        s.sendMessage(plugin.msg("arena.spawn-set", "map", arena.name, "team", team(side)));
        // The field is reported ready once both starts are set.
        if (arena.ready()) s.sendMessage(plugin.line("arena.ready", "map", arena.name));
    }

    // =========== Map builder (Blocktown) =================================

    /** Has Blocktown build a map in the field, sizing the field's radius to it. */
    private void map(CommandSender s, Arena arena, String[] a) {
        // Needs a player, the map-building plugin enabled, a word after the field name, the player
        // outside a match, and an empty field.
        if (!(s instanceof Player)) { s.sendMessage(plugin.msg("players-only")); return; }
        Player p = (Player) s;
        Plugin blocktown = Bukkit.getPluginManager().getPlugin("Blocktown");
        if (blocktown == null || !blocktown.isEnabled()) {
            s.sendMessage(plugin.msg("arena.map.none"));
            return;
        }
        if (a.length < 4) { s.sendMessage(plugin.msg("arena.map.use")); return; }
        if (inMatch(p)) { s.sendMessage(plugin.msg("arena.already")); return; }
        if (world() == null) { s.sendMessage(plugin.msg("arena.no-world")); return; }
        Match m = matches.get(arena.name);
        if (m != null && !m.fighters.isEmpty()) {
            s.sendMessage(plugin.msg("arena.delete-busy", "map", arena.name));
            return;
        }
        // A number among the words is the size; without a shape, "flat" is added.
        List<String> rest = new ArrayList<>(Arrays.asList(a).subList(3, a.length));
        // The size defaults to that plugin's "default-size", or 64.
        int size = blocktown.getConfig().getInt("default-size", 64);
        boolean shaped = false;
        for (String word : rest) {
            // Any word of 2 to 4 digits sets the size; the last one wins.
            if (word.matches("\\d{2,4}")) size = Integer.parseInt(word);
            if (word.equalsIgnoreCase("flat") || word.equalsIgnoreCase("island")) shaped = true;
        }
        if (!shaped) rest.add("flat");
        // The radius is half the size plus 6, clamped to 8..600: a size of 100 gives 56.
        arena.radius = Math.max(8, Math.min(600, size / 2 + 6));
        write();
        Block under = world.getBlockAt(arena.x, arena.y - 1, arena.z);
        // A block of smooth stone under the centre gives the player something to stand on.
        if (under.getType() == Material.AIR) under.setType(Material.SMOOTH_STONE, false);
        move(p, arena.center(world));
        String line = "blocktown build " + String.join(" ", rest);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Five ticks after the teleport, the player runs the build command himself.
            if (p.isOnline()) p.performCommand(line);
        }, 5L);
        s.sendMessage(plugin.msg("arena.map.started", "map", arena.name, "radius", String.valueOf(arena.radius)));
        s.sendMessage(plugin.line("arena.map.next", "map", arena.name));
    }

    // =========== Tab completion ============================================

    List<String> names() {
        // A copy, so callers cannot change the fields.
        return new ArrayList<>(arenas.keySet());
    }
}
