/*
 * Turns a loaded config.yml into one Settings object whose plain fields the rest of the plugin
 * reads. Each field starts with a default, and read overwrites every one of them from the
 * configuration. Numbers pass through the clamp helpers or an inline min/max. Keys with a fixed
 * set of words go through choice. Lists are trimmed and case-folded, and blank entries are
 * dropped. Values that cannot be used log a warning on the given Logger and keep the fallback, so
 * read always returns a complete object. Two system properties can override what the file says.
 */
package fyi.coolapps.locknload;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * config.yml read into plain fields.
 */
final class Settings {

    String language = "en";
    boolean banner = true;

    /**
     * Default rule is mode EXCEPT with an empty world list; read always replaces it with the
     * configured mode and the worlds.list entries.
     */
    WorldRule worlds = new WorldRule(WorldRule.Mode.EXCEPT, java.util.Collections.emptyList());

    // keys
    boolean fireLeft = true;
    boolean reloadOnSwap = true;
    boolean switchOnDrop = true;
    boolean aimOnSneak = true;
    boolean autoReload = true;
    /**
     * read clamps this to 4..12, so a configured 2 becomes 4 and 20 becomes 12.
     */
    int triggerTicks = 5;
    /**
     * read clamps this to 1..30.
     */
    int autoClickRounds = 3;
    /**
     * read clamps this to 0..64.
     */
    int holdRange = 64;

    // damage
    boolean hurtPlayers = true;
    boolean hurtMobs = true;
    boolean ignoreCooldown = true;
    boolean headshots = true;
    boolean knockback = false;
    double damageFactor = 1.0;
    double headshotFactor = 4.0;
    /**
     * read clamps this to 0.05..0.5.
     */
    double headZone = 0.25;
    double penetration = 0.3;
    double stomachFactor = 1.25;
    double legsFactor = 0.75;
    boolean deathMessage = true;
    // bullets
    double gravity = 0.02;
    /**
     * Entries are trimmed and upper-cased with Locale.ROOT, and blank ones are dropped, so "
     * stone" is stored as "STONE".
     */
    java.util.List<String> breakBlocks = java.util.Collections.emptyList();
    boolean wallbang = true;
    // announcer
    boolean announcer = true;
    double announcerVolume = 1.0;
    double announcerChance = 0.3;
    /**
     * Kept as this default set unless announcer.always is a list; a list replaces it entirely with
     * trimmed, lower-cased entries, and an empty list gives an empty set.
     */
    java.util.Set<String> announcerAlways = new java.util.HashSet<>(java.util.Arrays.asList(
        "headshot", "double_kill", "triple_kill", "rampage", "unstoppable"));
    /**
     * Starts empty and is filled only from the announcer.sounds section, keyed by lower-cased
     * event name with trimmed values.
     */
    java.util.Map<String, String> announcerSounds = new java.util.HashMap<>();
    boolean explosionsBreak = false;
    boolean infiniteAmmo = false;
    boolean craftAmmo = true;
    int giveMagazines = 3;
    double spreadMoving = 1.3;
    double spreadAirborne = 2.0;
    boolean recoil = true;
    double recoilFactor = 1.0;

    // effects
    boolean tracers = true;
    boolean flash = true;
    boolean impacts = true;
    boolean hitSound = true;
    boolean actionBar = true;

    // death
    boolean keepGuns = false;
    boolean keepAmmo = false;

    // pack, modules, updates, licence, telemetry
    boolean pack = true;
    boolean packRequired = false;
    boolean mod = true;
    boolean modHint = true;
    String modLink = "https://mods.example/mod";
    String packUrl = "";
    String packPrompt = "";
    String licenseKey = "";
    boolean telemetry = true;
    boolean updatesCheck = true;
    boolean updatesDownload = true;

    // arena
    boolean arena = true;
    boolean arenaFriendlyFire = false;
    boolean arenaChooseSide = true;
    boolean arenaBalance = true;
    boolean arenaRegen = false;
    boolean arenaHunger = false;
    boolean arenaHideNames = true;
    boolean arenaUseBlocks = false;
    boolean arenaChatOutside = false;
    // bomb
    boolean bomb = true;
    boolean bombShowTimer = true;
    boolean bombShowSite = false;
    boolean bombLetters = true;
    boolean bombSwap = false;
    int bombTimer = 45;
    int bombRound = 120;
    int bombFreeze = 6;
    int bombBuy = 15;
    int bombRoundsToWin = 8;
    int bombBreak = 5;
    int bombJoin = 20;
    double bombPlant = 3.0;
    double bombDefuse = 10.0;
    double bombBlast = 8.0;
    /**
     * read accepts only 1 to 40 letters, digits, underscores or hyphens; anything else falls back
     * to lockload_arenas.
     */
    String arenaWorld = "lockload_arenas";
    double arenaMinutes = 5.0;
    double arenaVest = 0.3;
    boolean knife = true;
    boolean board = true;
    boolean minimap = true;
    boolean minimapTerrain = true;
    double knifeDamage = 7.0;
    boolean minimapWithoutMod = true;
    int topResetMonths = 3;
    int arenaGroundSeconds = 20;
    int arenaDropLimit = 200;
    boolean arenaSwap = true;
    double arenaSwapRadius = 10.0;
    int arenaSwapCooldown = 60;
    boolean arenaGuardOut = true;
    boolean arenaLockTeams = false;
    boolean arenaAutoMaps = true;
    int arenaLimitTeams = 2;
    int arenaBreak = 20;
    int arenaMinPlayers = 2;
    int arenaProtection = 1;
    int arenaCountdown = 5;
    int arenaWait = 15;
    boolean arenaLeaveInRound = true;
    boolean rotation = true;
    int rotationRounds = 3;
    int rotationBombRounds = 15;
    /**
     * Trimmed, lower-cased, non-blank map names in the configured order.
     */
    java.util.List<String> rotationMaps = java.util.Collections.emptyList();
    /**
     * Trimmed, lower-cased, and stripped of one leading slash, so "/Spawn " is stored as "spawn".
     */
    java.util.List<String> arenaLeaveCommands = java.util.Collections.emptyList();
    java.util.List<String> arenaCommands = java.util.Collections.emptyList();
    /**
     * Copied exactly as configured: no trimming, case change or slash removal, unlike the other
     * command lists.
     */
    java.util.List<String> arenaWinCommands = java.util.Collections.emptyList();
    /**
     * Index 0 is team a and index 1 is team b, as RGB integers; an entry is overwritten only by a
     * valid six-digit hex colour.
     */
    final int[] arenaColor = { 0xB8963E, 0x2E4A7D };
    /**
     * Indexed [team][part], with part 0 the skin value and part 1 its signature; both stay empty
     * strings when not configured.
     */
    final String[][] arenaSkin = { { "", "" }, { "", "" } };

    /** One set of the arena loadout menu, read from arena.sets. */
    static final class ArenaSet {
        String id;
        String name;
        String icon;
        java.util.List<String> guns = new java.util.ArrayList<>();
    }
    /**
     * Only sets with at least one gun end up here, in the order the section lists them.
     */
    java.util.List<ArenaSet> arenaSets = java.util.Collections.emptyList();

    /** Read config.yml. User errors become warnings and the default is used. */
    static Settings read(YamlConfiguration c, java.util.logging.Logger log) {
        Settings s = new Settings();

        s.language = c.getString("language", "en");
        s.banner = c.getBoolean("banner", true);

        // The raw object is fetched with get rather than getString, so an absent key can be told
        // apart from a bad one; absent means EXCEPT with no warning.
        WorldRule.Mode mode = WorldRule.Mode.EXCEPT;
        Object rawWorldMode = c.get("worlds.mode");
        if (rawWorldMode != null) {
            WorldRule.Mode parsed = WorldRule.mode(String.valueOf(rawWorldMode));
            // WorldRule.mode returned null, so a value such as "both" logs a warning and the rule
            // stays EXCEPT.
            if (parsed == null) {
                log.warning("worlds.mode: \"" + rawWorldMode
                    + "\" is neither except nor only; using except.");
            } else mode = parsed;
        }
        s.worlds = new WorldRule(mode, c.getStringList("worlds.list"));

        // choice returns the matched lower-case option or the fallback, so "Right" gives fireLeft
        // false, while "middle" warns and gives true.
        s.fireLeft = choice(c, "keys.fire", "left", log, "left", "right").equals("left");
        s.autoClickRounds = clamp(c.getInt("keys.auto-click-rounds", 3), 1, 30);
        s.holdRange = clamp(c.getInt("keys.hold-range", 64), 0, 64);
        s.reloadOnSwap = choice(c, "keys.reload", "swap", log, "swap", "none").equals("swap");
        s.switchOnDrop = choice(c, "keys.drop", "switch", log, "switch", "drop").equals("switch");
        s.aimOnSneak = choice(c, "keys.aim", "sneak", log, "sneak", "none").equals("sneak");
        s.autoReload = c.getBoolean("keys.auto-reload", true);
        s.triggerTicks = clamp(c.getInt("keys.trigger-ticks", 5), 4, 12);

        s.hurtPlayers = c.getBoolean("damage.players", true);
        s.hurtMobs = c.getBoolean("damage.mobs", true);
        // clamp bounds the value to 0..100 and turns NaN into the minimum.
        s.damageFactor = clamp(c.getDouble("damage.multiplier", 1.0), 0.0, 100.0);
        s.ignoreCooldown = c.getBoolean("damage.ignore-hit-cooldown", true);
        s.knockback = c.getBoolean("damage.knockback", false);
        s.headshots = c.getBoolean("damage.headshots.enabled", true);
        s.headshotFactor = clamp(c.getDouble("damage.headshots.multiplier", 4.0), 1.0, 100.0);
        s.stomachFactor = clamp(c.getDouble("damage.zones.stomach", 1.25), 0.1, 10.0);
        s.legsFactor = clamp(c.getDouble("damage.zones.legs", 0.75), 0.1, 10.0);
        s.deathMessage = c.getBoolean("damage.death-message", true);
        s.headZone = clamp(c.getDouble("damage.headshots.zone", 0.25), 0.05, 0.5);
        s.penetration = clamp(c.getDouble("damage.armor-penetration", 0.3), 0.0, 1.0);

        s.gravity = clamp(c.getDouble("bullets.gravity", 0.02), 0.0, 1.0);
        java.util.List<String> blocks = new java.util.ArrayList<>();
        for (String b : c.getStringList("bullets.break-blocks")) {
            // Trimmed and upper-cased with Locale.ROOT, so locale rules cannot change the letters;
            // blank strings are skipped.
            if (!b.trim().isEmpty()) blocks.add(b.trim().toUpperCase(java.util.Locale.ROOT));
        }
        s.breakBlocks = blocks;
        s.wallbang = c.getBoolean("bullets.wallbang", true);

        s.announcer = c.getBoolean("announcer.enabled", true);
        // Clamped inline to 0..4; the next line clamps the chance to 0..1.
        s.announcerVolume = Math.max(0.0, Math.min(4.0, c.getDouble("announcer.volume", 1.0)));
        s.announcerChance = Math.max(0.0, Math.min(1.0, c.getDouble("announcer.chance", 0.3)));
        // A system property, when set to a number, overrides the configured chance.
        String chanceOverride = System.getProperty("locknload.announcerChance");
        // A property value that does not parse as a double is ignored, and the configured chance
        // stays.
        if (chanceOverride != null) {
            try { s.announcerChance = Double.parseDouble(chanceOverride); } catch (NumberFormatException ignored) { }
        }
        // isList guards the replacement, so a missing key, or one holding a single string, keeps
        // the default set.
        if (c.isList("announcer.always")) {
            s.announcerAlways = new java.util.HashSet<>();
            for (String e : c.getStringList("announcer.always")) s.announcerAlways.add(e.trim().toLowerCase(java.util.Locale.ROOT));
        }
        org.bukkit.configuration.ConfigurationSection sounds =
            c.getConfigurationSection("announcer.sounds");
        // Only direct children of announcer.sounds are read; with no such section the map stays
        // empty.
        if (sounds != null) for (String event : sounds.getKeys(false)) {
            s.announcerSounds.put(event.toLowerCase(java.util.Locale.ROOT),
                String.valueOf(sounds.getString(event, "")).trim());
        }
        s.explosionsBreak = c.getBoolean("explosions.break-blocks", false);

        s.infiniteAmmo = c.getBoolean("ammo.infinite", false);
        s.craftAmmo = c.getBoolean("ammo.craft", true);
        s.giveMagazines = clamp(c.getInt("ammo.give-magazines", 3), 0, 64);
        s.spreadMoving = clamp(c.getDouble("spread.moving", 1.3), 0.0, 10.0);
        s.spreadAirborne = clamp(c.getDouble("spread.airborne", 2.0), 0.0, 10.0);
        s.recoil = c.getBoolean("recoil.enabled", true);
        s.recoilFactor = clamp(c.getDouble("recoil.multiplier", 1.0), 0.0, 10.0);

        s.tracers = c.getBoolean("effects.tracers", true);
        s.flash = c.getBoolean("effects.muzzle-flash", true);
        s.impacts = c.getBoolean("effects.impacts", true);
        s.hitSound = c.getBoolean("effects.hit-sound", true);
        s.actionBar = c.getBoolean("effects.action-bar", true);

        s.keepGuns = c.getBoolean("death.keep-guns", false);
        s.keepAmmo = c.getBoolean("death.keep-ammo", false);

        s.pack = c.getBoolean("pack.enabled", true);
        s.mod = c.getBoolean("mod.enabled", true);
        s.modHint = c.getBoolean("mod.hint", true);
        s.modLink = c.getString("mod.link", "https://mods.example/mod").trim();
        if (!s.modLink.isEmpty() && !s.modLink.startsWith("https://") && !s.modLink.startsWith("http://")) {
            log.warning("config.yml: mod.link must be a web address (https://...): players are not told about the mod.");
            s.modLink = "";
        }
        s.packRequired = c.getBoolean("pack.required", false);
        s.packUrl = c.getString("pack.url", "").trim();
        s.packPrompt = c.getString("pack.prompt", "");

        s.arena = c.getBoolean("arena.enabled", true);
        s.arenaWorld = c.getString("arena.world", "lockload_arenas").trim();
        // The name is trimmed first; "my world" fails because of the space and falls back with a
        // warning.
        if (!s.arenaWorld.matches("[A-Za-z0-9_\\-]{1,40}")) {
            log.warning("arena.world: \"" + s.arenaWorld
                + "\" is not a name a world's folder can have (letters, digits, _ and -); using lockload_arenas.");
            s.arenaWorld = "lockload_arenas";
        }
        // Bounds are 0.25 to 240 minutes.
        s.arenaMinutes = clamp(c.getDouble("arena.minutes", 5.0), 0.25, 240.0);
        s.arenaBreak = clamp(c.getInt("arena.break-seconds", 20), 3, 600);
        s.arenaCountdown = clamp(c.getInt("arena.countdown-seconds", 5), 0, 60);
        s.arenaWait = clamp(c.getInt("arena.wait-seconds", 15), 0, 3600);
        s.arenaLeaveInRound = c.getBoolean("arena.leave-in-round", true);
        s.rotation = c.getBoolean("arena.rotation.enabled", true);
        s.rotationRounds = clamp(c.getInt("arena.rotation.rounds", 3), 1, 100);
        s.rotationBombRounds = clamp(c.getInt("arena.rotation.bomb-rounds", 15), 1, 99);
        java.util.List<String> rotationMaps = new java.util.ArrayList<>();
        for (String name : c.getStringList("arena.rotation.maps")) {
            if (!name.trim().isEmpty()) rotationMaps.add(name.trim().toLowerCase(java.util.Locale.ROOT));
        }
        s.rotationMaps = rotationMaps;
        java.util.List<String> leaveCommands = new java.util.ArrayList<>();
        for (String command : c.getStringList("arena.leave-commands")) {
            if (!command.trim().isEmpty())
                leaveCommands.add(command.trim().toLowerCase(java.util.Locale.ROOT).replaceFirst("^/", ""));
        }
        s.arenaLeaveCommands = leaveCommands;
        // The lower bound is 2, so a configured 0 or 1 becomes 2.
        s.arenaMinPlayers = clamp(c.getInt("arena.min-players", 2), 2, 100);
        s.arenaProtection = clamp(c.getInt("arena.spawn-protection", 1), 0, 30);
        s.arenaFriendlyFire = c.getBoolean("arena.friendly-fire", false);
        s.arenaChooseSide = c.getBoolean("arena.choose-side", true);
        s.arenaBalance = c.getBoolean("arena.balance", true);
        s.arenaLimitTeams = clamp(c.getInt("arena.limit-teams", 2), 0, 20);
        s.arenaLockTeams = c.getBoolean("arena.lock-teams", false);
        s.arenaVest = clamp(c.getDouble("arena.vest", 0.30), 0.0, 0.95);
        s.arenaRegen = c.getBoolean("arena.regeneration", false);
        s.arenaHunger = c.getBoolean("arena.hunger", false);
        s.arenaHideNames = c.getBoolean("arena.hide-names", true);
        s.knife = c.getBoolean("arena.knife.enabled", true);
        s.knifeDamage = clamp(c.getDouble("arena.knife.damage", 7.0), 0.0, 100.0);
        s.board = c.getBoolean("arena.scoreboard.enabled", true);
        s.topResetMonths = clamp(c.getInt("arena.scoreboard.top-reset-months", 3), 0, 120);
        s.minimap = c.getBoolean("arena.minimap.enabled", true);
        s.minimapTerrain = c.getBoolean("arena.minimap.terrain", true);
        s.minimapWithoutMod = c.getBoolean("arena.minimap.without-mod", true);
        s.arenaChatOutside = c.getBoolean("arena.chat-outside", false);
        s.arenaUseBlocks = c.getBoolean("arena.use-blocks", false);
        s.arenaGroundSeconds = clamp(c.getInt("arena.ground-seconds", 20), 1, 3600);
        s.arenaDropLimit = clamp(c.getInt("arena.drop-limit", 200), 0, 2000);
        s.arenaSwap = c.getBoolean("arena.spawn-swap.enabled", true);
        s.arenaSwapRadius = clamp(c.getDouble("arena.spawn-swap.radius", 10.0), 2.0, 64.0);
        s.arenaSwapCooldown = clamp(c.getInt("arena.spawn-swap.cooldown", 60), 1, 600);
        s.arenaGuardOut = c.getBoolean("arena.gankguard-out", true);
        // Both must agree: the config key must be true and the system property must not be exactly
        // "false"; any other property value, or none, leaves the config in charge.
        s.arenaAutoMaps = c.getBoolean("arena.auto-maps", true)
            && !"false".equals(System.getProperty("locknload.autoMaps"));
        s.bomb = c.getBoolean("arena.bomb.enabled", true);
        // The bomb values are read as doubles, clamped inline, then truncated by the int cast, so
        // 45.9 gives 45, 2 gives 5 and 700 gives 600.
        s.bombTimer = (int) Math.max(5, Math.min(600, c.getDouble("arena.bomb.timer", 45)));
        s.bombPlant = Math.max(0.5, Math.min(30.0, c.getDouble("arena.bomb.plant-seconds", 3.0)));
        s.bombDefuse = Math.max(0.5, Math.min(60.0, c.getDouble("arena.bomb.defuse-seconds", 10.0)));
        s.bombRound = (int) Math.max(10, Math.min(3600, c.getDouble("arena.bomb.round-seconds", 120)));
        s.bombFreeze = (int) Math.max(0, Math.min(60, c.getDouble("arena.bomb.freeze-seconds", 6)));
        s.bombBuy = (int) Math.max(0, Math.min(3600, c.getDouble("arena.bomb.menu-seconds", 15)));
        s.bombRoundsToWin = (int) Math.max(1, Math.min(99, c.getDouble("arena.bomb.rounds-to-win", 8)));
        s.bombBreak = (int) Math.max(1, Math.min(60, c.getDouble("arena.bomb.round-break", 5)));
        s.bombBlast = Math.max(0.0, Math.min(64.0, c.getDouble("arena.bomb.blast", 8.0)));
        s.bombSwap = c.getBoolean("arena.bomb.swap-sides", false);
        s.bombJoin = clamp(c.getInt("arena.bomb.join-seconds", 20), 0, 600);
        s.bombShowTimer = c.getBoolean("arena.bomb.show-timer", true);
        s.bombShowSite = c.getBoolean("arena.bomb.show-site", false);
        s.bombLetters = c.getBoolean("arena.bomb.letters", true);
        java.util.List<String> allowed = new java.util.ArrayList<>();
        for (String command : c.getStringList("arena.commands")) {
            if (!command.trim().isEmpty())
                allowed.add(command.trim().toLowerCase(java.util.Locale.ROOT).replaceFirst("^/", ""));
        }
        s.arenaCommands = allowed;
        // A new ArrayList copy holding the exact strings from arena.rewards.win.
        s.arenaWinCommands = new java.util.ArrayList<String>(c.getStringList("arena.rewards.win"));

        // Side "a" maps to index 0 and side "b" to index 1 of both arenaColor and arenaSkin.
        String[] sides = { "a", "b" };
        for (int i = 0; i < 2; i++) {
            // One leading "#" is removed, so "#12abCD" becomes "12abCD" and parses as hex
            // 0x12ABCD.
            String color = c.getString("arena.teams." + sides[i] + ".color", "").trim().replaceFirst("^#", "");
            // An empty value keeps the default colour silently; any other non-matching value warns
            // and also keeps the default.
            if (color.matches("[0-9a-fA-F]{6}")) s.arenaColor[i] = Integer.parseInt(color, 16);
            else if (!color.isEmpty()) log.warning("arena.teams." + sides[i] + ".color: \""
                + color + "\" is not a colour like \"#2E4A7D\"; using the default.");
            s.arenaSkin[i][0] = c.getString("arena.teams." + sides[i] + ".skin.value", "").trim();
            s.arenaSkin[i][1] = c.getString("arena.teams." + sides[i] + ".skin.signature", "").trim();
        }
        java.util.List<ArenaSet> sets = new java.util.ArrayList<>();
        // isSet ignores defaults, so when arena.sets is missing from the file, the defaults'
        // section is used if defaults are attached; with neither, menu is null and no sets are
        // read.
        org.bukkit.configuration.ConfigurationSection menu =
            c.isSet("arena.sets") ? c.getConfigurationSection("arena.sets")
                : (c.getDefaults() == null ? null
                    : c.getDefaults().getConfigurationSection("arena.sets"));
        if (menu != null) {
            for (String id : menu.getKeys(false)) {
                org.bukkit.configuration.ConfigurationSection one = menu.getConfigurationSection(id);
                // Entries under arena.sets that are plain values rather than sections are skipped
                // without a warning.
                if (one == null) continue;
                ArenaSet set = new ArenaSet();
                set.id = id.toLowerCase(java.util.Locale.ROOT);
                set.name = one.getString("name", id);
                for (String gun : one.getStringList("guns")) {
                    if (!gun.trim().isEmpty()) set.guns.add(gun.trim().toLowerCase(java.util.Locale.ROOT));
                }
                // The default icon depends on the guns just read, so this must stay after the guns
                // loop; the icon is trimmed and lower-cased like the gun names.
                set.icon = one.getString("icon", set.guns.isEmpty() ? "" : set.guns.get(0))
                    .trim().toLowerCase(java.util.Locale.ROOT);
                // A set with no guns warns and is dropped, even though its name and icon were
                // already read.
                if (set.guns.isEmpty()) { log.warning("arena.sets." + id + ": no guns; the menu leaves it out."); continue; }
                sets.add(set);
            }
        }
        s.arenaSets = sets;

        // Normalised at read time.
        s.licenseKey = License.normalize(c.getString("license.key", ""));

        s.telemetry = c.getBoolean("telemetry.enabled", true);
        s.updatesCheck = c.getBoolean("updates.check", true);
        s.updatesDownload = c.getBoolean("updates.download", true);

        return s;
    }

    /** A value from a fixed set of options, or the fallback with a warning when it is not one of them. */
    private static String choice(YamlConfiguration c, String key, String fallback,
                                 java.util.logging.Logger log, String... options) {
        // get(key, fallback) yields the fallback when the key is absent; the value is then trimmed
        // and lower-cased, so " Sneak" matches "sneak".
        String v = String.valueOf(c.get(key, fallback)).trim().toLowerCase(java.util.Locale.ROOT);
        for (String o : options) if (o.equals(v)) return v;
        // The warning shows the raw configured value rather than the normalised one.
        log.warning(key + ": \"" + c.get(key) + "\" is not one of " + java.util.Arrays.asList(options)
            + "; using " + fallback + ".");
        return fallback;
    }

    /**
     * Bounds v to min..max inclusive; for example clamp(50, 4, 12) gives 12 and clamp(-3, 0, 64)
     * gives 0.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static double clamp(double v, double min, double max) {
        // NaN is mapped to min, because Math.min and Math.max would pass a NaN through unchanged.
        return Double.isNaN(v) ? min : Math.max(min, Math.min(max, v));
    }
}
