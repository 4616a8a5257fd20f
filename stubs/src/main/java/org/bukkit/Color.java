/* Stand-in for the Bukkit API: an ARGB colour. */
package org.bukkit;

public final class Color {
    private final int alpha, red, green, blue;

    private Color(int alpha, int red, int green, int blue) {
        // Out-of-range parts are cut to their low eight bits here, while Bukkit's factories throw
        // IllegalArgumentException instead.
        this.alpha = alpha & 0xFF; this.red = red & 0xFF; this.green = green & 0xFF; this.blue = blue & 0xFF;
    }

    public static Color fromRGB(int rgb) { return new Color(255, rgb >> 16, rgb >> 8, rgb); }
    public static Color fromRGB(int red, int green, int blue) { return new Color(255, red, green, blue); }
    public static Color fromARGB(int alpha, int red, int green, int blue) { return new Color(alpha, red, green, blue); }

    public int asRGB() { return red << 16 | green << 8 | blue; }
    public int asARGB() { return alpha << 24 | asRGB(); }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.asARGB() == asARGB(); }
    @Override public int hashCode() { return asARGB(); }
    @Override public String toString() { return "Color:[argb0x" + Integer.toHexString(asARGB()).toUpperCase() + "]"; }
}
