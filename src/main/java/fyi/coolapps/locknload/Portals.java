/*
 * Reads portal style dimensions from a properties resource and turns them into Style objects. It
 * also loads each style's per-rotation build commands and computes positions after quarter turns
 * around +Y. styles rereads the resource on every call, and style filters that list by lowercased
 * name. commands reads one text file per style and rotation, keeping only relative fill and
 * setblock lines. box rotates a style's extent with block, and turn applies the same rotation
 * inside a unit cell.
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

import org.bukkit.Material;

/**
 * The portal styles read from portals/portals.properties, their build commands, and the
 * rotations applied to object-local coordinates.
 */
final class Portals {

    static final class Style {
        final String name;
        /**
         * Filled from the first, second, third, fourth and sixth values of the style's entry.
         */
        final int width, height, lift, tall, front;
        /** minX, maxX, minY, maxY, minZ, maxZ, object-local. */
        final int[] extent;

        Style(String name, int width, int height, int lift, int tall, int front, int[] extent) {
            this.name = name;
            this.width = width;
            this.height = height;
            this.lift = lift;
            this.tall = tall;
            this.front = front;
            this.extent = extent;
        }
    }

    private Portals() {}

    static List<Style> styles(LockNLoad plugin) {
        List<Style> out = new ArrayList<>();
        Properties facts = new Properties();
        try (InputStream in = plugin.getResource("portals/portals.properties")) {
            if (in == null) {
                return out;
            }
            facts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return out;
        }
        // Only these four names are looked up, in this order, so the list keeps that order; other
        // keys in the file are ignored.
        for (String name : new String[] {"arco", "anillo", "ruinas", "templo"}) {
            String text = facts.getProperty(name);
            if (text == null) continue;
            String[] parts = text.split(",");
            try {
                // An entry needs at least twelve integers; fewer throw an index exception and a
                // non-number throws NumberFormatException, both caught below; extra values are
                // ignored.
                int[] values = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    values[i] = Integer.parseInt(parts[i].trim());
                }
                out.add(new Style(name, values[0], values[1], values[2], values[3], values[5],
                        new int[] {values[6], values[7], values[8], values[9], values[10], values[11]}));
            } catch (RuntimeException ignored) {
                // A malformed entry is skipped.
            }
        }
        return out;
    }

    static Style style(LockNLoad plugin, String name) {
        for (Style s : styles(plugin)) {
            if (s.name.equals(name.toLowerCase(Locale.ROOT))) return s;
        }
        return null;
    }

    /**
     * The build commands of one style at one rotation, with relative coordinates kept relative.
     * Where the server knows IRON_CHAIN, chain blocks are written as iron_chain.
     */
    static List<String> commands(LockNLoad plugin, Style style, int turns) throws IOException {
        // getMaterial returns null for a name this server does not know.
        boolean ironChain = Material.getMaterial("IRON_CHAIN") != null;
        List<String> lines = new ArrayList<>();
        try (InputStream in = plugin.getResource(
                "portals/" + style.name + "_" + turns + ".txt")) {
            if (in == null) {
                // A missing rotation file is reported to the caller as an IOException rather than
                // an empty list.
                throw new IOException("portals/" + style.name + "_" + turns + ".txt is not in the jar");
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null;) {
                if (!line.startsWith("fill ~") && !line.startsWith("setblock ~")) {
                    continue; // only the block-placing lines
                }
                // Only chain blocks written with a block state, as " chain[", are renamed.
                lines.add(ironChain ? line.replace(" chain[", " iron_chain[") : line);
            }
        }
        return lines;
    }

    /** The whole extent after turning the object: minX, minY, minZ, maxX, maxY, maxZ. */
    static int[] box(Style style, int turns, int ox, int oy, int oz) {
        int[] e = style.extent;
        // Only the (minX, minZ) and (maxX, maxZ) corners are turned; rotation can swap min and
        // max, so both are recomputed below, and y is unchanged around +Y. Example: x -1..2, z
        // 0..3, one turn gives corners (0,-1) and (-3,2), so x -3..0 and z -1..2.
        int[] a = block(e[0], e[4], turns);
        int[] b = block(e[1], e[5], turns);
        return new int[] {ox + Math.min(a[0], b[0]), oy + e[2], oz + Math.min(a[1], b[1]),
                ox + Math.max(a[0], b[0]), oy + e[3], oz + Math.max(a[1], b[1])};
    }

    /** One object-local (x, z) after turning the object 90 degrees around +Y, n times. */
    static int[] block(int x, int z, int turns) {
        // Each turn maps (x, z) to (-z, x); four turns return to the start, and zero or negative
        // turns change nothing.
        for (int i = 0; i < turns; i++) {
            int nx = -z;
            z = x;
            x = nx;
        }
        return new int[] {x, z};
    }

    /** The same quarter turns for a point in cell units, turning within the unit cell. */
    static double[] turn(double x, double z, int turns) {
        for (int i = 0; i < turns; i++) {
            // Maps (x, z) to (1 - z, x), which keeps the unit square on itself: (0.25, 0) becomes
            // (1, 0.25).
            double nx = 1.0 - z;
            z = x;
            x = nx;
        }
        return new double[] {x, z};
    }
}
