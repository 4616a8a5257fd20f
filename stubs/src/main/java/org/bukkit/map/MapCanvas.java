/* Stand-in for the Bukkit API: the pixels and cursors a renderer draws; the stand-in server implements it. */
package org.bukkit.map;

public interface MapCanvas {
    void setPixel(int x, int y, byte color);
    void setCursors(MapCursorCollection cursors);
}
