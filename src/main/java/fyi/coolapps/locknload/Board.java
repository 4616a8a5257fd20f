/*
 * Builds a two-team scoreboard for a match, writes it into each fighter's player list header and
 * colours their list names by side. draw collects a heading row per team and one row per fighter,
 * lay measures every column with Font, and line pads each cell in pixels so the number columns
 * right-align. show installs the result, and the header and list name a player had before their
 * first show stay in before until clear puts them back. clear restores anything only after draw
 * has reached that player.
 */
package fyi.coolapps.locknload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * The scoreboard for a match, drawn into the player list header.
 */
final class Board {

    private final LockNLoad plugin;
    private final TabNames tab;
    /**
     * Per player, the header and the list name from before the board was first shown, in that
     * order; an entry lasts from the first show until clear.
     */
    private final Map<UUID, String[]> before = new HashMap<>();

    Board(LockNLoad plugin, TabNames tab) {
        this.plugin = plugin;
        this.tab = tab;
    }

    /** One row of the board, exactly as it is printed. */
    static final class Row {
        final String name;
        final String colour;
        final String dead;
        final String score;
        final String deaths;
        final String ping;
        /**
         * True for a team's heading row, which gets a blank line above it (except the first) and a
         * rule in its colour beneath it in lay.
         */
        final boolean heading;

        Row(boolean heading, String colour, String name, String dead, String score, String deaths, String ping) {
            this.heading = heading; this.colour = colour; this.name = name;
            this.dead = dead; this.score = score; this.deaths = deaths; this.ping = ping;
        }
    }

    private static final String GOLD = org.bukkit.ChatColor.GOLD.toString();
    /** The colours of the two sides. */
    private static final String RED = hex("#FF5050");
    private static final String BLUE = hex("#99CCFF");

    /** Turns "#RRGGBB" into a §x colour code. */
    private static String hex(String rgb) {
        // The code is §x followed by six §-prefixed characters; the loop starts at index 1 to skip
        // the '#', so rgb must be at least seven characters long.
        StringBuilder s = new StringBuilder("§x");
        for (int i = 1; i < 7; i++) s.append('§').append(rgb.charAt(i));
        return s.toString();
    }

    /**
     * All rows but the title are shifted right by INDENT pixels, and GAP pixels separate
     * neighbouring columns.
     */
    private static final int INDENT = 16;
    private static final int GAP = 12;
    private static final String RESET = "§r";

    /**
     * Lays the table out in pixels: every column is sized to the widest entry in it,
     * header included.
     */
    String[] lay(String title, List<Row> rows, String[] cols) {
        // cols[0] is never read; the number columns start at their header widths so a header
        // longer than every value still fits.
        int nameWidth = 0, deadWidth = 0, scoreWidth = Font.width(cols[1]), deathsWidth = Font.width(cols[2]),
                pingWidth = Font.width(cols[3]);
        for (Row r : rows) {
            nameWidth = Math.max(nameWidth, Font.width(r.name));
            deadWidth = Math.max(deadWidth, Font.width(r.dead));
            scoreWidth = Math.max(scoreWidth, Font.width(r.score));
            deathsWidth = Math.max(deathsWidth, Font.width(r.deaths));
            pingWidth = Math.max(pingWidth, Font.width(r.ping));
        }
        /* The name column is never narrower than the title. */
        nameWidth = Math.max(nameWidth + INDENT, Font.width(title));
        // deadWidth stays 0 when no row carries a dead mark, and line then leaves that column out
        // altogether.
        if (deadWidth > 0) deadWidth = Math.max(deadWidth, Font.width(plugin.line("board.dead")));

        List<String> out = new ArrayList<>();
        out.add(line(GOLD, title, 0, "", cols[1], cols[2], cols[3], nameWidth, deadWidth, scoreWidth, deathsWidth,
                pingWidth));
        // full is the title line's pixel width and sets the length of the rules under team rows.
        int full = Font.width(out.get(0));
        for (Row r : rows) {
            /* A blank line before every team but the first. */
            if (r.heading && out.size() > 1) out.add("");
            // Team headings and fighters are both indented by INDENT, which is why INDENT was
            // added to the name width; only the title starts at the left edge.
            out.add(line(r.colour, r.name, INDENT, r.dead, r.score, r.deaths, r.ping, nameWidth, deadWidth, scoreWidth,
                    deathsWidth, pingWidth));
            /* A rule in the team's colour under each team row. */
            if (r.heading) out.add(r.colour + "§m" + Font.pad(full, r.colour + "§m"));
        }
        return out.toArray(new String[0]);
    }

    /**
     * One row, with the columns padded in pixels.
     */
    private static String line(String colour, String name, int indent, String dead, String score, String deaths,
            String ping, int nameWidth, int deadWidth, int scoreWidth, int deathsWidth, int pingWidth) {
        StringBuilder o = new StringBuilder();
        if (indent > 0) o.append(Font.pad(indent));
        o.append(colour).append(name);
        // x is the pixel position reached so far; each cell is padded from x to the edge it has to
        // reach.
        int x = indent + Font.width(name);
        /* Pad to where the column ends; numbers are right-aligned. */
        int col = nameWidth + GAP;
        /* The dead column only exists when anyone is dead. */
        if (deadWidth > 0) {
            if (!dead.isEmpty()) {
                // The dead mark is left-aligned at col. RESET comes first so earlier formatting
                // cannot change the width of the spaces, and pad gets the row colour to restore
                // after any bold run.
                o.append(RESET).append(Font.pad(col - x, colour)).append(colour).append(dead);
                x = col + Font.width(dead);
            }
            // The column end moves on even when this row has no dead mark, so later columns stay
            // aligned.
            col += deadWidth + GAP;
        }
        // Example: nameWidth of 60, no dead column and scoreWidth of 30 put the score's right edge at
        // 60+12+30 = 102. A 12-pixel score after a name ending at x = 40 then gets 102-12-40 = 50 pixels
        // of padding.
        col += scoreWidth;
        if (!score.isEmpty()) {
            o.append(RESET).append(Font.pad(col - Font.width(score) - x, colour)).append(colour).append(score);
            x = col;
        }
        col += GAP + deathsWidth;
        if (!deaths.isEmpty()) {
            o.append(RESET).append(Font.pad(col - Font.width(deaths) - x, colour)).append(colour).append(deaths);
            x = col;
        }
        col += GAP + pingWidth;
        if (!ping.isEmpty()) {
            o.append(RESET).append(Font.pad(col - Font.width(ping) - x, colour)).append(colour).append(ping);
            x = col;
        }
        // Empty trailing cells are made up here, so every row ends at the same pixel column.
        if (col > x) o.append(RESET).append(Font.pad(col - x));
        return o.toString();
    }

    /** The column headers. */
    String[] heads() {
        // Index 0 is a placeholder for the name column.
        return new String[] { "", plugin.line("board.score"), plugin.line("board.deaths"),
            plugin.line("board.latency") };
    }

    /**
     * Puts the board for a match into the player list of everyone in it.
     */
    void draw(Arenas.Match match, String map, String[] teams, int[] score) {
        // With the board turned off nothing is drawn and nothing is saved in before.
        if (!plugin.settings().board) return;

        /* Every row first: every column is sized by everything in it. */
        List<Row> rows = new ArrayList<>();
        // Side 0 is drawn red and side 1 blue; teams and score need at least two entries.
        for (int side : new int[] { 0, 1 }) {
            List<Arenas.Fighter> squad = new ArrayList<>();
            for (Arenas.Fighter f : match.fighters.values()) if (f.side == side) squad.add(f);
            // Most kills first; for equal kills, fewer deaths first.
            squad.sort((x, y) -> x.kills != y.kills ? y.kills - x.kills : x.deaths - y.deaths);

            String c = side == 0 ? RED : BLUE;
            // The team name is stripped of colour so it takes the side colour, and the singular
            // key is used for exactly one player.
            String head = ChatColor.stripColor(teams[side]) + "   -   " + plugin.line(squad.size() == 1 ? "board.player-one" : "board.players", "players", String.valueOf(squad.size()));
            // A team row carries only the team score; its other cells are empty.
            rows.add(new Row(true, c, head, "", String.valueOf(score[side]), "", ""));
            for (Arenas.Fighter f : squad) {
                Player p = Bukkit.getPlayer(f.id);
                /* An offline fighter's ping is shown as a dash. */
                int ms = p == null ? -1 : Compat.ping(p);
                // Any negative ping, not only an offline fighter's, is shown as "-".
                rows.add(new Row(
                    false, c, f.name,
                    f.dead ? plugin.line("board.dead") : "",
                    String.valueOf(f.kills),
                    String.valueOf(f.deaths),
                    ms < 0 ? "-" : String.valueOf(ms)));
            }
        }

        // lay gets both teams at once, so they share the same column widths.
        String[] lines = lay(plugin.line("board.title", "map", map), rows, heads());
        int w = 0;
        for (String l : lines) w = Math.max(w, Font.width(l));
        // The board sits two newlines down. Every line is padded to the widest width w, because
        // the list header centres each line and unequal widths would shift the columns.
        StringBuilder header = new StringBuilder("\n\n");
        for (String l : lines) header.append(l).append(RESET).append(Font.pad(w - Font.width(l))).append('\n');
        String h = header.toString();

        for (Arenas.Fighter f : match.fighters.values()) {
            Player p = Bukkit.getPlayer(f.id);
            // Offline fighters get no header, though their rows still appear on everyone else's
            // board.
            if (p == null) continue;
            /* The list name is coloured by side. */
            show(p, h, (f.side == 0 ? RED : BLUE) + p.getName());
        }
    }

    /** Put the board up for one player, remembering what was there. */
    private void show(Player p, String header, String name) {
        // The original is saved only the first time, so a redraw cannot overwrite it with the
        // board itself.
        if (!before.containsKey(p.getUniqueId())) {
            before.put(p.getUniqueId(), new String[] { Compat.header(p), p.getPlayerListName() });
        }
        // tab is tried first, and when it reports false the header goes through Compat instead;
        // the list name falls back to setPlayerListName the same way.
        if (!tab.header(p, header)) Compat.header(p, header);
        if (!tab.listName(p, name)) p.setPlayerListName(name);
    }

    /** Take the board back down and restore what was there. */
    void clear(Player p) {
        String[] was = before.remove(p.getUniqueId());
        // A player never shown the board has nothing to restore.
        if (was == null) return;
        // tab is passed null to take the board down; a saved null header is restored as an empty
        // string.
        if (!tab.header(p, null)) Compat.header(p, was[0] == null ? "" : was[0]);
        if (!tab.listName(p, null)) p.setPlayerListName(was[1]);
    }
}
