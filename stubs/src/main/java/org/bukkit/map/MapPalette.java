/* Stand-in for the Bukkit API: map colours; here a small plain palette, four shades per base colour. */
package org.bukkit.map;

import java.awt.Color;

public final class MapPalette {
    /** Base colours; colour byte = base index * 4 + shade, shade 2 being the colour itself. */
    private static final int[] BASE = {0x000000, 0x7FB238, 0xF7E9A3, 0xC7C7C7, 0xFF0000, 0xA0A0FF, 0xA7A7A7, 0x007C00,
            0xFFFFFF, 0xA4A8B8, 0x976D4D, 0x707070, 0x4040FF, 0x8F7748, 0xFFFCF5, 0xD87F33, 0xB24CD8, 0x6699D8,
            0xE5E533, 0x7FCC19, 0xF27FA5, 0x4C4C4C, 0x999999, 0x4C7F99, 0x7F3FB2, 0x334CB2, 0x664C33, 0x667F33,
            0x993333, 0x191919};
    private static final double[] SHADE = {180 / 255.0, 220 / 255.0, 1.0, 135 / 255.0};

    private MapPalette() {}

    /** The map colour byte nearest to this colour. */
    public static byte matchColor(Color c) {
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 4; i < BASE.length * 4; i++) {
            Color p = getColor((byte) i);
            double dr = p.getRed() - c.getRed(), dg = p.getGreen() - c.getGreen(), db = p.getBlue() - c.getBlue();
            double d = dr * dr + dg * dg + db * db;
            if (d < bestDistance) { bestDistance = d; best = i; }
        }
        return (byte) best;
    }

    /** The colour of a map colour byte. */
    public static Color getColor(byte index) {
        int i = index & 0xFF;
        int rgb = BASE[Math.min(i / 4, BASE.length - 1)];
        double s = SHADE[i % 4];
        return new Color((int) ((rgb >> 16 & 0xFF) * s), (int) ((rgb >> 8 & 0xFF) * s), (int) ((rgb & 0xFF) * s));
    }
}
