/*
 * The plugin itself: reads config.yml, guns.yml and the language file, makes every part and
 * joins them, and routes the /lockload commands to the parts that do the work.
 */
package fyi.coolapps.locknload;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** Lock n Load: guns, and team matches with bomb rounds. */
public final class LockNLoad extends JavaPlugin implements Listener {

    /**
     * Permission node checked in onCommand before any of give, arena, nextmap, reload, status or
     * telemetry runs; senders without it get no-permission and nothing else happens.
     */
    private static final String ADMIN = "lockload.admin";
    /**
     * First-word candidates for tab completion; top15 is absent because onCommand reaches it
     * through its own command name, not through a first argument.
     */
    private static final List<String> SUBS = Arrays.asList(
            "give", "join", "leave", "side", "nextmap", "arena", "pack", "reload", "status", "telemetry");

    /**
     * Every part below is null until onEnable builds it, which is why onDisable and onTabComplete
     * test for null before using them.
     */
    private Settings settings;
    private Guns guns;
    private YamlConfiguration lang;
    private Arenas arenas;
    private Shooter shooter;
    private Ballistics ballistics;
    private Announcer announcer;
    private ModLink mod;
    /**
     * Pack.load may give null, so every use of pack checks for null first.
     */
    private Pack pack;
    private Death death;
    private Telemetry telemetry;
    /** Stays false: only a licence the licence server accepted makes it true. */
    private boolean pro;

    @Override
    public void onEnable() {
        // Copies the jar's config.yml and guns.yml into the data folder only when the file is
        // missing, so a server's edited copies are never overwritten.
        for (String name : new String[] {"config.yml", "guns.yml"})
            if (!new File(getDataFolder(), name).isFile()) saveResource(name, false);
        // Guns must exist before read(), which loads guns.yml into it.
        guns = new Guns(this);
        read();
        String version = getDescription().getVersion();
        // The tier printed here is always free: pro only turns true later, when the asynchronous
        // answer from license() arrives.
        if (settings.banner) {
            getLogger().info(Banner.art(version, licenseTier()));
            getLogger().info(Banner.line(version, licenseTier(), Banner.consoleIsUtf8()));
        }
        ballistics = new Ballistics(this);
        shooter = new Shooter(this);
        announcer = new Announcer(this);
        mod = new ModLink(this);
        pack = Pack.load(this);
        death = new Death(this);
        telemetry = new Telemetry(this, getDataFolder());
        // Arenas is made after the parts it may reach through the plugin's getters, and its
        // rounds() listener is registered with the others below.
        arenas = new Arenas(this);
        // Null entries, such as a pack that failed to load, are skipped rather than registered.
        for (Listener l : new Listener[] {this, arenas, arenas.rounds(), ballistics, shooter, death, pack, telemetry})
            if (l != null) getServer().getPluginManager().registerEvents(l, this);
        // Runs every tick from the first tick on, shooter before ballistics on each pass.
        Bukkit.getScheduler().runTaskTimer(this, () -> { shooter.tick(); ballistics.tick(); }, 1L, 1L);
        mod.apply(settings.mod);
        telemetry.setEnabled(settings.telemetry);
        license();
        if (pack != null) pack.export(getDataFolder());
        // Started last, once every listener is registered and the pack is exported.
        arenas.start();
    }

    @Override
    public void onDisable() {
        // Each part is tested for null because onDisable can run after an onEnable that stopped
        // before making it.
        if (arenas != null) arenas.stop();
        if (shooter != null) shooter.releaseAll();
        if (guns != null) guns.clearRecipes();
        if (ballistics != null) ballistics.clear();
        if (telemetry != null) telemetry.stop();
    }

    /** config.yml over the jar's, the language file, and guns.yml over the jar's (its lore needs the language). */
    private void read() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        // Keys missing from the server's config.yml fall back to the jar's copy.
        config.setDefaults(jar("config.yml"));
        settings = Settings.read(config, getLogger());
        // Language files come only from the jar; an unknown language name gives an empty
        // configuration from jar(), which the next check detects by its lack of top-level keys.
        lang = jar("lang/" + settings.language + ".yml");
        if (lang.getKeys(false).isEmpty()) {
            getLogger().warning("language: no file for \"" + settings.language + "\"; using en.");
            lang = jar("lang/en.yml");
        }
        // The server's guns.yml is loaded with the jar's copy passed alongside it.
        guns.load(YamlConfiguration.loadConfiguration(new File(getDataFolder(), "guns.yml")), jar("guns.yml"));
    }

    /** A YAML file out of the jar; empty when missing. */
    private YamlConfiguration jar(String path) {
        YamlConfiguration y = new YamlConfiguration();
        // A missing resource leaves y empty; a read error is logged and whatever was parsed so far
        // is returned, so callers never get null.
        try (InputStream in = getResource(path)) {
            if (in != null) y.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            getLogger().warning(path + " in the jar could not be read: " + e.getMessage());
        }
        return y;
    }

    /** The pack is offered on joining. */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // The join offer passes false as the last argument, where /lockload pack passes true.
        if (pack != null && settings.pack) pack.offer(e.getPlayer(), settings, false);
    }

    Settings settings() { return settings; }
    Guns guns() { return guns; }
    Arenas arenas() { return arenas; }
    Shooter shooter() { return shooter; }
    Ballistics ballistics() { return ballistics; }
    Announcer announcer() { return announcer; }
    ModLink mod() { return mod; }
    Pack pack() { return pack; }
    boolean pro() { return pro; }
    String licenseTier() { return pro ? "pro" : "free"; }
    String language() { return settings.language; }

    /** The language's text for a key, uncoloured; the key itself when the language lacks it. */
    String raw(String key) {
        return lang.getString(key, key);
    }

    /** A bare line: placeholders {name} filled from name, value pairs, colour codes applied. */
    String line(String key, String... pairs) {
        String text = raw(key);
        // Pairs are taken two at a time and a trailing odd value is ignored; line("give.given",
        // "gun", "AK-47", "player", "Bo") turns {gun} and {player} into those values. Colours are
        // applied after the filling, so colour codes inside values take effect too.
        for (int i = 0; i + 1 < pairs.length; i += 2) text = text.replace("{" + pairs[i] + "}", pairs[i + 1]);
        return Compat.color(text);
    }

    /** A chat message: the prefix and the line. */
    String msg(String key, String... pairs) {
        // The prefix is coloured on its own, and an empty prefix is used when the language has
        // none.
        return Compat.color(lang.getString("prefix", "")) + line(key, pairs);
    }

    /** The gun's ammunition for this many rounds, in full stacks and the rest. */
    List<ItemStack> makeRounds(String gunId, int rounds) {
        GunDef g = guns.def(gunId);
        // An unknown gun or a gun whose ammo id has no entry gives an empty list.
        Guns.Ammo a = g == null ? null : guns.ammo().get(g.ammo);
        List<ItemStack> stacks = new ArrayList<>();
        if (a == null) return stacks;
        // Each pass builds one stack for the rounds still owed and subtracts its real amount, so a
        // count of zero or below gives an empty list.
        while (rounds > 0) {
            ItemStack one = guns.ammoItem(a, rounds);
            stacks.add(one);
            rounds -= one.getAmount();
        }
        return stacks;
    }

    @Override
    public boolean onCommand(CommandSender s, Command command, String label, String[] a) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        // The leave and top15 commands act as their own subcommand; otherwise the first argument
        // is taken, lower-cased, so "/lockload JOIN f1" gives "join", and no arguments give "" and
        // then the usage text.
        String sub = name.equals("leave") ? "leave" : name.equals("top15") ? "top15"
                : a.length == 0 ? "" : a[0].toLowerCase(Locale.ROOT);
        // The permission check runs before the player check, so a console sender without the
        // permission is told about the permission first.
        if (Arrays.asList("give", "arena", "nextmap", "reload", "status", "telemetry").contains(sub) && !s.hasPermission(ADMIN)) {
            s.sendMessage(msg("no-permission"));
            return true;
        }
        // give needs a player sender only when no target name follows, because it then gives to
        // the sender.
        if ((Arrays.asList("join", "leave", "side", "pack").contains(sub) || sub.equals("give") && a.length < 3)
                && !(s instanceof Player)) {
            s.sendMessage(msg("players-only"));
            return true;
        }
        String arg = a.length > 1 ? a[1] : null;
        switch (sub) {
            case "top15": arenas.top.show(s, arenas.board()); break;
            case "join": arenas.join((Player) s, arg, a.length > 2 ? a[2] : null); break;
            case "leave": arenas.quit((Player) s); break;
            case "side": arenas.side((Player) s, arg); break;
            case "nextmap": arenas.nextMap(s, arg); break;
            case "arena": arenas.command(s, a); break;
            case "give": give(s, a); break;
            case "pack":
                if (pack != null && settings.pack) pack.offer((Player) s, settings, true);
                else s.sendMessage(msg("pack.off"));
                break;
            case "telemetry": telemetry(s); break;
            case "reload": reload(s); break;
            case "status": status(s); break;
            // Empty or unknown subcommands end here.
            default: s.sendMessage(msg("usage"));
        }
        // Always true, so Bukkit never adds its own usage line.
        return true;
    }

    /** config.yml, guns.yml and the language read again; the parts follow the new settings. */
    private void reload(CommandSender s) {
        // The files are read before the parts are told, so arenas, mod and telemetry see the new
        // settings.
        read();
        arenas.reloaded();
        mod.apply(settings.mod);
        telemetry.setEnabled(settings.telemetry);
        // Online players are offered the pack when it is on and have it withdrawn when it is off.
        if (pack != null) for (Player p : Bukkit.getOnlinePlayers()) {
            if (settings.pack) pack.offer(p, settings, false);
            else pack.withdraw(p);
        }
        license();
        s.sendMessage(msg("reloaded"));
    }

    /** Asks the licence server about the key, off the main thread; only a key it accepts makes the tier pro. */
    private void license() {
        // The key is captured now, so a reload during the request does not change what is sent.
        String key = settings.licenseKey;
        // No key: free at once, with no request.
        if (key.isEmpty()) { pro = false; return; }
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            boolean accepted = License.check(key);
            // The answer is applied on the main thread; pro keeps its old value until then, and
            // arenas hear of a change only when the tier really moves.
            Bukkit.getScheduler().runTask(this, () -> {
                getLogger().info(accepted ? "The licence server accepted the key: pro."
                        : "The licence server did not accept the key: the free tier stays.");
                if (accepted == pro) return;
                pro = accepted;
                arenas.tierChanged();
            });
        });
    }

    /** /lnl give gun [player] [mobs]: a full gun and its magazines. */
    private void give(CommandSender s, String[] a) {
        if (a.length < 2) { s.sendMessage(msg("give.use")); return; }
        GunDef g = guns.def(a[1]);
        if (g == null) { s.sendMessage(msg("give.no-gun", "gun", a[1])); return; }
        // With no third word the sender is the target, and onCommand has already made sure it is a
        // player.
        Player to = a.length < 3 ? (Player) s : Bukkit.getPlayerExact(a[2]);
        if (to == null) { s.sendMessage(msg("give.not-online", "player", a[2])); return; }
        to.getInventory().addItem(guns.make(g, a.length < 4 ? null : a[3]));
        // giveMagazines times the gun's magazine size, in stacks from makeRounds; 3 magazines of
        // 30 give 90 rounds.
        for (ItemStack rounds : makeRounds(g.id, settings.giveMagazines * g.magazine)) to.getInventory().addItem(rounds);
        s.sendMessage(msg("give.given", "gun", Compat.color(g.name), "player", to.getName()));
    }

    /** /lnl telemetry: the id, the endpoint, the next time and the last report. */
    private void telemetry(CommandSender s) {
        // The endpoint shows "-" when there is none, and the next time shows "-" unless telemetry
        // is running.
        s.sendMessage(msg("telemetry.info", "id", telemetry.id(), "endpoint", telemetry.endpoint() == null ? "-" : telemetry.endpoint().toString(),
                "next", telemetry.running() ? new java.util.Date(telemetry.nextAt()).toString() : "-"));
        Telemetry.Last last = telemetry.last();
        s.sendMessage(last == null ? line("telemetry.none") : line("telemetry.last", "result", last.result.name(),
                "status", String.valueOf(last.status), "at", new java.util.Date(last.at).toString(), "json", last.json));
    }

    /** The figures the parts keep. */
    private void status(CommandSender s) {
        s.sendMessage(msg("status.version", "version", getDescription().getVersion(), "tier", licenseTier()));
        s.sendMessage(line("status.guns", "guns", String.valueOf(guns.all().size()),
                "holding", String.valueOf(shooter.holding()), "flying", String.valueOf(ballistics.flying()),
                "shooters", String.valueOf(ballistics.shooters().size())));
        s.sendMessage(line("status.arenas", "maps", String.valueOf(arenas.maps()),
                "players", String.valueOf(arenas.playing())));
        StringBuilder answers = new StringBuilder();
        // One name and count per pack state, lower-cased and space-separated; trim removes the
        // leading space.
        if (pack != null) for (Pack.State st : Pack.State.values())
            answers.append(' ').append(st.name().toLowerCase(Locale.ROOT)).append(' ').append(pack.count(st));
        s.sendMessage(line("status.services", "pack", pack == null ? "-" : answers.toString().trim(),
                "mod", String.valueOf(mod.count()), "kept", String.valueOf(death.waiting()),
                "turn", String.valueOf(Compat.canRotate()) + (Compat.turnsByDelta() == null ? "" : " (by delta " + Compat.turnsByDelta() + ")")));
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command command, String label, String[] a) {
        // Only the lockload command completes, and nothing before arenas exists.
        if (!command.getName().equalsIgnoreCase("lockload") || arenas == null) return Collections.emptyList();
        // First word: subcommands; second after join or nextmap: field names; third after arena:
        // field names; second after give: gun ids; anything else: nothing.
        List<String> from = a.length == 1 ? SUBS
                : a.length == 2 && Arrays.asList("join", "nextmap").contains(a[0].toLowerCase(Locale.ROOT)) ? arenas.names()
                : a.length == 3 && a[0].equalsIgnoreCase("arena") ? arenas.names()
                : a.length == 2 && a[0].equalsIgnoreCase("give") ? new ArrayList<>(guns.all().keySet())
                : Collections.emptyList();
        List<String> out = new ArrayList<>();
        // Keeps candidates starting with the last word typed, lower-cased, so "jo" offers "join".
        for (String w : from) if (w.startsWith(a[a.length - 1].toLowerCase(Locale.ROOT))) out.add(w);
        return out;
    }
}
