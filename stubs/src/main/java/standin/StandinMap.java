/* Stand-in server: a map view made by Server.createMap, with its renderers and the canvas they draw on. */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapCursor;
import org.bukkit.map.MapCursorCollection;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public class StandinMap implements MapView {

    private static int made;

    private final int id;
    private final World world;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private Scale scale = Scale.FAR;
    private int centerX, centerZ;
    private boolean tracking = true, unlimited;
    /** What the renderers drew last for each viewer (by name): 128 × 128 colour bytes and the cursors. */
    private final Map<String, Canvas> canvases = new HashMap<>();

    public StandinMap(World world) {
        this.id = made++;
        this.world = world;
    }

    public int getId() {
        return id;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public List<MapRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }

    @Override
    public void addRenderer(MapRenderer renderer) {
        if (!renderers.contains(renderer)) renderers.add(renderer);
    }

    @Override
    public boolean removeRenderer(MapRenderer renderer) {
        return renderers.remove(renderer);
    }

    public Scale getScale() {
        return scale;
    }

    @Override
    public void setScale(Scale scale) {
        this.scale = scale;
    }

    public int getCenterX() {
        return centerX;
    }

    @Override
    public void setCenterX(int x) {
        centerX = x;
    }

    public int getCenterZ() {
        return centerZ;
    }

    @Override
    public void setCenterZ(int z) {
        centerZ = z;
    }

    public boolean isTrackingPosition() {
        return tracking;
    }

    @Override
    public void setTrackingPosition(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isUnlimitedTracking() {
        return unlimited;
    }

    @Override
    public void setUnlimitedTracking(boolean unlimited) {
        this.unlimited = unlimited;
    }

    /** Each renderer draws for the player who is shown the map, on his own canvas. */
    void render(Player viewer) {
        Canvas canvas = canvases.computeIfAbsent(viewer.getName(), name -> new Canvas());
        for (MapRenderer r : getRenderers()) r.render(this, canvas, viewer);
    }

    /** What was drawn last for the viewer; null when nothing was. */
    public Canvas canvas(String viewer) {
        return canvases.get(viewer);
    }

    /** `map N drawn for Name: TYPE x y, ...` (his cursors), or `map N not drawn for Name`. */
    String drawn(String viewer) {
        Canvas canvas = canvases.get(viewer);
        if (canvas == null) return "map " + id + " not drawn for " + viewer;
        StringBuilder b = new StringBuilder("map " + id + " drawn for " + viewer + ":");
        for (int i = 0; i < canvas.getCursors().size(); i++) {
            MapCursor c = canvas.getCursors().getCursor(i);
            b.append(i == 0 ? " " : ", ").append(c.getType()).append(' ').append(c.getX()).append(' ').append(c.getY());
        }
        return b.toString();
    }

    /** The map's pixels and cursors. */
    public static class Canvas implements MapCanvas {

        private final byte[] pixels = new byte[128 * 128];
        private MapCursorCollection cursors = new MapCursorCollection();

        @Override
        public void setPixel(int x, int y, byte color) {
            if (x >= 0 && x < 128 && y >= 0 && y < 128) pixels[y * 128 + x] = color;
        }

        public byte getPixel(int x, int y) {
            return pixels[y * 128 + x];
        }

        @Override
        public void setCursors(MapCursorCollection cursors) {
            this.cursors = cursors;
        }

        public MapCursorCollection getCursors() {
            return cursors;
        }
    }
}
