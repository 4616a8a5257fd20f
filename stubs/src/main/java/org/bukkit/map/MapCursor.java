/* Stand-in for the Bukkit API: a marker on a map. */
package org.bukkit.map;

public final class MapCursor {
    public enum Type { WHITE_POINTER, GREEN_POINTER, RED_POINTER, BLUE_POINTER }

    private final byte x, y, direction;
    private final Type type;
    private final boolean visible;

    public MapCursor(byte x, byte y, byte direction, Type type, boolean visible) {
        // Keeps any direction in this stub, unlike Bukkit, which throws outside 0 to 15.
        this.x = x; this.y = y; this.direction = direction; this.type = type; this.visible = visible;
    }

    public byte getX() { return x; }
    public byte getY() { return y; }
    public byte getDirection() { return direction; }
    public Type getType() { return type; }
    public boolean isVisible() { return visible; }
}
