/*
 * Keeps per-player points and deaths across matches in memory. The board is loaded from top.yml at
 * construction and written back by save only when something changed. kill updates both sides of a
 * kill and marks the board dirty. due clears the board once the configured period since its start
 * has passed, and it runs on load and before every show. show sorts the board, takes the first
 * fifteen and hands rows to Board for layout.
 */
package fyi.coolapps.locknload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** The all-time board of the matches, kept in top.yml and shown with /top15. It starts
 *  again every {@code topResetMonths} months, unless that is 0 or less. */
final class Top {

    private final LockNLoad plugin;
    private final File file;

    /**
     * Mutable record held in players under the UUID; name follows the latest name passed to kill.
     */
    static final class Entry {
        String name;
        int score; // kills plus what was stolen, minus what was lost
        int deaths;
    }

    /**
     * Insertion order is kept, so players with equal points and deaths stay in this order after
     * the stable sort in best.
     */
    private final Map<UUID, Entry> players = new LinkedHashMap<>();
    private long since; // when the board began
    /**
     * True while memory differs from top.yml; save does nothing otherwise.
     */
    private boolean dirty;

    Top(LockNLoad plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "top.yml");
        load();
    }

    private void load() {
        players.clear();
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        since = y.getLong("since", 0);
        // A missing file or start time begins a fresh board now and marks it dirty, so the next
        // save creates the file.
        if (since <= 0) { since = System.currentTimeMillis(); dirty = true; }
        ConfigurationSection s = y.getConfigurationSection("players");
        if (s != null) for (String key : s.getKeys(false)) {
            try {
                Entry e = new Entry();
                e.name = s.getString(key + ".name", "?");
                e.score = s.getInt(key + ".score");
                e.deaths = s.getInt(key + ".deaths");
                players.put(UUID.fromString(key), e);
            } catch (IllegalArgumentException ignored) {}
        }
        due();
    }

    /** Resets the board when {@code topResetMonths} months are over since its start. */
    void due() {
        int months = plugin.settings().topResetMonths;
        if (months <= 0) return;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(since);
        // Adds calendar months, so a start on the 31st plus one month lands on the last day of a
        // shorter month.
        c.add(Calendar.MONTH, months);
        // The reset happens at the first check after the period ends, not at a fixed moment, and
        // it is written only by the next save.
        if (System.currentTimeMillis() < c.getTimeInMillis()) return;
        players.clear();
        since = System.currentTimeMillis();
        dirty = true;
        plugin.getLogger().info("The all-time board of the matches (/top15) starts again: " + months + " months are over.");
    }

    /** Entry of this player, creating it if needed. */
    private Entry of(UUID id, String name) {
        Entry e = players.get(id);
        if (e == null) { e = new Entry(); players.put(id, e); }
        e.name = name;
        return e;
    }

    /** The killer, if any, scores one point plus what was stolen; the victim gets a
     *  death and loses what was stolen. */
    void kill(UUID killer, String killerName, UUID victim, String victimName, int stolen) {
        // With stolen 3, the killer gains 4 points and the victim loses 3; a negative stolen
        // counts as 0 on both sides. A null killer only touches the victim.
        if (killer != null) of(killer, killerName).score += 1 + Math.max(0, stolen);
        Entry v = of(victim, victimName);
        v.deaths++;
        if (stolen > 0) v.score -= stolen;
        dirty = true;
    }

    void save() {
        if (!dirty) return;
        YamlConfiguration y = new YamlConfiguration();
        y.options().header("Lock n Load: the all-time board of the matches (/top15). "
                + "Deleting this file starts it again.");
        y.set("since", since);
        for (Map.Entry<UUID, Entry> e : players.entrySet()) {
            String k = "players." + e.getKey();
            y.set(k + ".name", e.getValue().name);
            y.set(k + ".score", e.getValue().score);
            y.set(k + ".deaths", e.getValue().deaths);
        }
        // dirty is cleared only after a successful write, so a failed save is tried again at the
        // next call.
        try { y.save(file); dirty = false; }
        catch (IOException e) { plugin.getLogger().warning("Could not save top.yml: " + e.getMessage()); }
    }

    /** The top of the board: by points, with the fewest deaths first on equal points. */
    List<Map.Entry<UUID, Entry>> best(int n) {
        List<Map.Entry<UUID, Entry>> all = new ArrayList<>(players.entrySet());
        // Higher score first, then fewer deaths: 10 points with 2 deaths ranks above 10 points
        // with 5 deaths.
        Collections.sort(all, (a, b) -> a.getValue().score != b.getValue().score
                ? b.getValue().score - a.getValue().score
                : a.getValue().deaths - b.getValue().deaths);
        // The sublist is a view of this sorted copy, never of players itself.
        return all.size() > n ? all.subList(0, n) : all;
    }

    void show(CommandSender to, Board board) {
        // due runs first, so an expired board shows as empty instead of stale.
        due();
        List<Map.Entry<UUID, Entry>> best = best(15);
        if (best.isEmpty()) { to.sendMessage(plugin.msg("board.top-empty")); return; }
        List<Board.Row> rows = new ArrayList<>();
        int place = 0;
        String gold = ChatColor.GOLD.toString(), white = ChatColor.WHITE.toString();
        for (Map.Entry<UUID, Entry> e : best) {
            place++;
            // The first three places are gold; the columns are place and name, empty, score,
            // deaths, empty.
            rows.add(new Board.Row(false, place <= 3 ? gold : white,
                    place + ". " + e.getValue().name, "",
                    String.valueOf(e.getValue().score), String.valueOf(e.getValue().deaths), ""));
        }
        String[] heads = board.heads();
        heads[3] = ""; // this column stays empty on the all-time board
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(since);
        // Calendar months start at zero, hence the +1; the date uses the server's default time
        // zone.
        String date = String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        for (String line : board.lay(plugin.line("board.top-title", "since", date), rows, heads))
            to.sendMessage(line);
    }
}
