/*
 * Gathers a flat report of server facts on the main thread from a repeating Bukkit timer, then
 * posts it as JSON from an async thread, keeping only the outcome of the latest attempt. The
 * constructor loads or creates the random installation id and seeds the 24-hour player window.
 * setEnabled must be called to start the timer, and the join listener must be registered to keep
 * the window filled. The endpoint is checked once, at construction, and an address that is
 * rejected keeps the timer off. Server strings pass through text, and every value passes through
 * the local JSON writer.
 */
package fyi.coolapps.locknload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

/** Anonymous usage statistics: plugin, server, Minecraft and Java versions, player
 *  counts and the license tier.
 *
 *  Nothing is sent about players (no names, no UUIDs, no IPs): the player counters are
 *  plain numbers. The identifier is random, created on first start and kept in
 *  identity.properties in the plugin's data folder. Text fields are trimmed, stripped of
 *  control characters and capped at 64 characters. A failed delivery is recorded and
 *  never retried or queued.
 *
 *  The endpoint defaults to the central collector; the system property
 *  locknload.telemetryUrl points elsewhere. https is required (a plain http address is
 *  accepted only for a loopback host).
 *
 *  Turning it off: telemetry.enabled in config.yml, then /lockload reload. */
final class Telemetry implements Listener {

    static final int SCHEMA = 1;
    static final String PLUGIN = "locknload";
    static final String DEFAULT_ENDPOINT = "https://stats.example/api/telemetry";
    /** One minute after start, then once an hour. */
    static final long FIRST_DELAY_TICKS = 20L * 60;
    /**
     * At 20 ticks a second this is 72000 ticks, one hour; setEnabled and tick turn ticks into
     * milliseconds by multiplying by 50.
     */
    static final long INTERVAL_TICKS = 20L * 60 * 60;
    /** "Players in the last 24 hours" is a local sliding window. */
    static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** The complete set of fields that may leave the server (schema 1). */
    static final List<String> FIELDS = Collections.unmodifiableList(Arrays.asList(
            "schema", "id", "plugin", "plugin_version", "server_software", "minecraft_version",
            "java_version", "os_name", "os_arch", "server_port", "players_online", "players_max",
            "players_24h", "language", "license_tier", "license_provider", "license_key_id",
            "uptime_minutes"));

    /**
     * DELIVERED means a 2xx answer, REFUSED any other status, NETWORK an I/O failure while
     * connecting, writing or reading, and SKIPPED that building the report threw.
     */
    enum Result { DELIVERED, REFUSED, NETWORK, SKIPPED }

    /** The most recent attempt, published through a volatile reference. */
    static final class Last {
        /**
         * Milliseconds since the epoch when the attempt ended; status stays 0 unless a response
         * code was read, and json is empty for SKIPPED.
         */
        final long at;
        final Result result;
        final int status;
        final String json;
        Last(long at, Result result, int status, String json) {
            this.at = at;
            this.result = result;
            this.status = status;
            this.json = json;
        }
    }

    private final LockNLoad plugin;
    private final URI endpoint;
    private final Properties identity = new Properties();
    private final File identityFile;
    /**
     * Last join time per UUID, used only for counting and pruning in players24h; the UUIDs
     * themselves never enter the report.
     */
    private final Map<UUID, Long> seen = new ConcurrentHashMap<>();
    private BukkitTask task;
    /**
     * Expected time of the next report in milliseconds, and 0 while stopped; it is computed from
     * ticks times 50, so a lagging server runs later than this.
     */
    private long nextAt;
    /**
     * Written from the async send and read through last(), hence volatile; each Last is immutable
     * once built.
     */
    private volatile Last last;

    Telemetry(LockNLoad plugin, File dataFolder) {
        this.plugin = plugin;
        // Read only here, so a changed system property needs a new instance, and an invalid value
        // leaves endpoint null, which stops setEnabled from starting the timer.
        this.endpoint = endpoint(System.getProperty("locknload.telemetryUrl", DEFAULT_ENDPOINT));
        this.identityFile = new File(dataFolder, "identity.properties");
        if (identityFile.exists())
            try (InputStream in = new FileInputStream(identityFile)) { identity.load(in); } catch (IOException ignored) {}
        // Any value that is not a lowercase canonical UUID, including an empty one, is replaced by
        // a fresh random UUID and saved at once, so the same id is reused after restarts.
        if (!UUID_TEXT.matcher(identity.getProperty("telemetry-id", "")).matches()) {
            identity.setProperty("telemetry-id", UUID.randomUUID().toString());
            saveIdentity();
        }
        // Everyone online right now counts as seen: a reload must not look like 24 hours
        // with nobody ever having played.
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) seen.put(p.getUniqueId(), now);
    }

    private static final Pattern UUID_TEXT =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /** The configured endpoint, or null if it may not be used. */
    static URI endpoint(String raw) {
        try {
            URI u = new URI(raw == null ? "" : raw.trim());
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            if (host.isEmpty() || u.getRawUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null)
                return null;
            // Plain http is allowed only for these three loopback spellings; getHost returns IPv6
            // literals in brackets, hence [::1].
            boolean loopback = host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]");
            if (scheme.equals("https") || (scheme.equals("http") && loopback)) return u;
            return null;
        } catch (Exception e) { return null; }
    }

    private void saveIdentity() {
        try {
            // On first start the data folder may not exist yet.
            identityFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(identityFile)) {
                identity.store(out, "Lock n Load: random identifiers of this installation. telemetry-id names the "
                        + "usage report; quote it to have its data deleted.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save identity.properties: " + e.getMessage());
        }
    }

    String id() { return identity.getProperty("telemetry-id"); }

    URI endpoint() { return endpoint; }

    boolean running() { return task != null; }

    long nextAt() { return nextAt; }

    Last last() { return last; }

    /** Starts or stops the transmission. */
    void setEnabled(boolean on) {
        // Turning off, or an unusable endpoint, always ends in stop. A second enable while the
        // timer runs does nothing, so a reload does not stack timers.
        if (!on || endpoint == null) { stop(); return; }
        if (task != null) return;
        // The notice is shown once per installation, before the first report.
        if (!"true".equals(identity.getProperty("telemetry-notice-shown"))) {
            plugin.getLogger().info("Anonymous usage statistics are on: about a minute after start and then "
                    + "once an hour this server sends " + endpoint.getHost() + " a short report (plugin, server, "
                    + "Minecraft and Java versions, player counts, the license tier), never player names, UUIDs "
                    + "or IPs. /lockload telemetry shows it. To turn it off, set telemetry.enabled to false in "
                    + "config.yml and run /lockload reload.");
            // Stored in identity.properties next to the id, so the notice survives restarts and
            // appears again only if that file is deleted.
            identity.setProperty("telemetry-notice-shown", "true");
            saveIdentity();
        }
        // 1200 ticks times 50 ms is 60000 ms, one minute from now, which matches the timer's first
        // delay.
        nextAt = System.currentTimeMillis() + FIRST_DELAY_TICKS * 50L;
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, FIRST_DELAY_TICKS, INTERVAL_TICKS);
    }

    void stop() {
        if (task != null) task.cancel();
        task = null;
        nextAt = 0;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) { seen.put(e.getPlayer().getUniqueId(), System.currentTimeMillis()); }

    /** Number of players seen in the last 24 hours. Expired entries are dropped as they
     *  are counted. */
    int players24h(long now) {
        int n = 0;
        for (Iterator<Long> it = seen.values().iterator(); it.hasNext(); ) {
            // An entry exactly 24 hours old already counts as expired. For example, entries from
            // 23 and 25 hours ago give 1, and the older one is removed from seen.
            if (now - it.next() >= DAY_MILLIS) it.remove(); else n++;
        }
        return n;
    }

    /** One collection per hour. The server facts are read on the main thread, the
     *  request goes out from an async thread. */
    private void tick() {
        // Updated before anything else, so nextAt moves on even when this report is skipped.
        nextAt = System.currentTimeMillis() + INTERVAL_TICKS * 50L;
        String json;
        try {
            json = payload();
        } catch (RuntimeException e) {
            last = new Last(System.currentTimeMillis(), Result.SKIPPED, 0, "");
            return;
        }
        // Only the finished string passes to the async thread, so send reads no server state.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> send(json));
    }

    String payload() {
        Server s = Bukkit.getServer();
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("schema", SCHEMA);
        o.put("id", id());
        o.put("plugin", PLUGIN);
        o.put("plugin_version", "0.1.4");
        o.put("server_software", text(serverSoftware(s)));
        o.put("minecraft_version", text(minecraftVersion(Bukkit.getBukkitVersion())));
        o.put("java_version", text(System.getProperty("java.version", "")));
        o.put("os_name", text(System.getProperty("os.name", "")));
        o.put("os_arch", text(System.getProperty("os.arch", "")));
        // Negative values from the server are clamped to 0.
        o.put("server_port", Math.max(0, s.getPort()));
        o.put("players_online", Bukkit.getOnlinePlayers().size());
        o.put("players_max", Math.max(0, s.getMaxPlayers()));
        o.put("players_24h", players24h(System.currentTimeMillis()));
        o.put("language", plugin.language());
        String tier = plugin.licenseTier();
        o.put("license_tier", tier);
        // A null tier makes equals throw here, and tick records that as SKIPPED; every tier except
        // free reports the same fixed provider.
        o.put("license_provider", tier.equals("free") ? "none" : "polar");
        // Always sent as a JSON null.
        o.put("license_key_id", null);
        // JVM uptime in whole minutes, rounded down: 90000 ms gives 1.
        o.put("uptime_minutes", ManagementFactory.getRuntimeMXBean().getUptime() / 60000L);
        return json(o);
    }

    private void send(String json) {
        int status = 0;
        Result result;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(endpoint.toString()).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "LockNLoad/0.1.4 (stats.example)");
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The length is counted after UTF-8 encoding, so a non-ASCII character counts as
            // several bytes, and the body must match it exactly.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
            status = c.getResponseCode();
            // Integer division groups the status codes: 204 gives 2 and counts as delivered, while
            // redirects and errors count as refused.
            result = status / 100 == 2 ? Result.DELIVERED : Result.REFUSED;
        } catch (IOException e) {
            // No retry, no queue: the next cycle sends a new report anyway.
            result = Result.NETWORK;
        } finally {
            if (c != null) c.disconnect();
        }
        // The sent JSON is kept with the result so the last report can be inspected; after a
        // network failure, status stays 0.
        last = new Last(System.currentTimeMillis(), result, status, json);
    }

    /** The server's name; "CraftBukkit" is reported as "Spigot" when Spigot's classes
     *  are present. */
    static String serverSoftware(Server s) {
        String name;
        try { name = s.getName(); } catch (RuntimeException e) { name = null; }
        boolean spigot;
        try {
            // With initialize set to false, the class is only looked up and its static
            // initialisers do not run; the server's own class loader is searched.
            Class.forName("org.spigotmc.SpigotConfig", false, s.getClass().getClassLoader());
            spigot = true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException e) { spigot = false; }
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) return spigot ? "Spigot" : "";
        // A name of CraftBukkit with Spigot classes present gives Spigot; any other non-empty name
        // is returned trimmed as it is.
        return n.equalsIgnoreCase("CraftBukkit") && spigot ? "Spigot" : n;
    }

    /** "1.21.11-R0.1-SNAPSHOT" -> "1.21.11". */
    static String minecraftVersion(String bukkitVersion) {
        if (bukkitVersion == null) return "";
        int dash = bukkitVersion.indexOf('-');
        // Requiring dash > 0 keeps a string that begins with a dash whole, instead of returning an
        // empty version.
        return dash > 0 ? bukkitVersion.substring(0, dash) : bukkitVersion;
    }

    /** Trimmed and capped at 64 characters; control characters are dropped, so no
     *  server-controlled string can carry terminal control sequences into a report. */
    static String text(String s) {
        StringBuilder b = new StringBuilder();
        String t = s == null ? "" : s.trim();
        // The cap counts only kept characters, so dropped control characters do not use up any of
        // the 64.
        for (int i = 0; i < t.length() && b.length() < 64; i++)
            if (!Character.isISOControl(t.charAt(i))) b.append(t.charAt(i));
        return b.toString();
    }

    /** A minimal serialiser for the flat report: numbers and booleans as they are,
     *  null as null, everything else as a quoted string. */
    static String json(Map<String, Object> o) {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (!first) b.append(',');
            first = false;
            quote(b, e.getKey()).append(':');
            Object v = e.getValue();
            // Fields come out in the map's insertion order, which payload fills in the same order
            // as FIELDS.
            if (v == null) b.append("null");
            else if (v instanceof Number || v instanceof Boolean) b.append(v);
            else quote(b, String.valueOf(v));
        }
        return b.append('}').toString();
    }

    private static StringBuilder quote(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format(Locale.ROOT, "\\u%04x", (int)c));
            else b.append(c);
        }
        return b.append('"');
    }
}
