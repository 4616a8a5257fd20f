/*
 * Static helpers over the map resources bundled under maps/ in the plugin jar: a fixed name list
 * with two subsets, a CRC32 version string of a map's gzipped block file, its properties file, and
 * the kept command lines from that block file. numbers parses comma-separated property values and
 * reports failures as IOException, like the resource readers do. liquid checks a single command
 * line for water or lava placement.
 */
package fyi.coolapps.locknload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

/** The bundled maps: their names and the maps/ files in the jar, read in one place. */
final class Maps {

    /** The bundled maps. */
    static final String[] NAMES = {"zoco", "ribera", "escarcha", "cantera"};

    /**
     * There are no instances; every member is static.
     */
    private Maps() {}

    /** escarcha and cantera. */
    static boolean quick(String name) {
        return "escarcha".equals(name) || "cantera".equals(name);
    }

    /** zoco and the quick maps. */
    static boolean free(String name) {
        return "zoco".equals(name) || quick(name);
    }

    /** A CRC32 of the map's bundled block file in hex, or "" when it cannot be read. */
    static String version(LockNLoad plugin, String name) {
        // try-with-resources closes the stream; a resource missing from the jar yields "" rather
        // than an exception.
        try (InputStream in = plugin.getResource("maps/" + name + ".txt.gz")) {
            if (in == null) return "";
            CRC32 crc = new CRC32();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) crc.update(buf, 0, n);
            // toHexString drops leading zeros, so the string can be shorter than 8 characters.
            return Long.toHexString(crc.getValue());
        } catch (IOException e) {
            return "";
        }
    }

    /** Whether the name is one of the bundled maps. */
    static boolean has(String name) {
        for (String known : NAMES) if (known.equals(name)) return true;
        return false;
    }

    static String names() {
        StringBuilder all = new StringBuilder();
        // The separator goes only before the second and later names, giving for example "zoco,
        // ribera, escarcha, cantera".
        for (String known : NAMES) all.append(all.length() == 0 ? "" : ", ").append(known);
        return all.toString();
    }

    /** The map's maps/<name>.properties from the jar. */
    static Properties facts(LockNLoad plugin, String name) throws IOException {
        Properties facts = new Properties();
        try (InputStream in = plugin.getResource("maps/" + name + ".properties")) {
            if (in == null) throw new IOException("maps/" + name + ".properties is not in the jar");
            // Reading through a UTF-8 reader means values are decoded as UTF-8 rather than with
            // the byte-stream default of Properties.
            facts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return facts;
    }

    /** The map's commands, read from the jar in order; only relative fill and setblock lines are kept,
     *  every other line is skipped. */
    static List<String> commands(LockNLoad plugin, String name) throws IOException {
        List<String> lines = new ArrayList<>();
        try (InputStream in = plugin.getResource("maps/" + name + ".txt.gz")) {
            if (in == null) throw new IOException("maps/" + name + ".txt.gz is not in the jar");
            // The block file is gzip-compressed text and is decompressed as it is read.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(in), StandardCharsets.UTF_8));
            // A line such as "setblock ~1 ~ ~2 stone" is kept, while an absolute "setblock 5 64 5
            // stone" or a comment line is dropped.
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                if (line.startsWith("fill ~") || line.startsWith("setblock ~")) lines.add(line);
        }
        return lines;
    }

    /** The first {@code count} values of a comma-separated fact. */
    static double[] numbers(String text, int count) throws IOException {
        // Null text gives zero parts, so it fails the length check whenever count is above 0.
        String[] parts = text == null ? new String[0] : text.split(",");
        // Extra parts are ignored; for example, "1, 2, 3" with a count of 2 gives [1.0, 2.0].
        if (parts.length < count) throw new IOException("a map's facts are incomplete: " + text);
        double[] out = new double[count];
        try {
            for (int i = 0; i < count; i++) out[i] = Double.parseDouble(parts[i].trim());
        } catch (NumberFormatException e) {
            throw new IOException("a map's facts are not numbers: " + text.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /** Whether a command line places water or lava, a waterlogged block or a filled cauldron. */
    static boolean liquid(String line) {
        String l = line.toLowerCase(Locale.ROOT);
        // Lowercasing first makes the match case-insensitive; the regex needs water or lava as a
        // whole word after whitespace, with an optional minecraft: prefix and block states, so
        // "fill ~ ~ ~ ~2 ~ ~2 minecraft:water" and "water[level=0]" match but "water_cauldron"
        // needs its own contains check.
        return l.matches(".*\\s(minecraft:)?(water|lava)(\\s.*|\\[.*|$)") || l.contains("waterlogged=true")
                || l.contains("water_cauldron") || l.contains("lava_cauldron");
    }
}
