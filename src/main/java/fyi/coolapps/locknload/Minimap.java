/*
 * Gives each fighter a filled-map item in the offhand and draws it per viewer. Each arena gets one
 * MapView, made on first use and cached by arena name; its single contextual renderer looks up the
 * viewer's current match on every render, paints the floor (baked terrain or a plain color), and
 * adds pointer cursors for the viewer's living teammates. second runs each tick-second to hand out
 * or withdraw the item, marking it with a persistent-data key that isMap and forget recognise.
 * Baked terrain stays cached until changed drops it.
 */
package fyi.coolapps.locknload;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapCursor;
import org.bukkit.map.MapCursorCollection;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;

/** The in-match minimap: a filled map in the fighter's offhand, drawn per viewer with the arena floor
 *  (when minimap terrain is on) and cursors for the own team. An occupied offhand is left untouched,
 *  and the map is only handed out while no other inventory is open. */
final class Minimap {

    /**
     * The map canvas is 128 by 128 pixels, and both terrain arrays are indexed as pz * SIZE + px.
     */
    private static final int SIZE = 128;

    private final LockNLoad plugin;
    private final Arenas arenas;
    /**
     * The key marks our map items, so a player's other maps are never touched.
     */
    private final NamespacedKey key;
    /** One map view per arena. */
    private final Map<String, MapView> views = new HashMap<>();
    /** Baked terrain colors per arena, so the world is not read again on every render. */
    private final Map<String, byte[]> terrain = new HashMap<>();

    Minimap(LockNLoad plugin, Arenas arenas) {
        this.plugin = plugin;
        this.arenas = arenas;
        this.key = new NamespacedKey(plugin, "minimap");
    }

    /** An item carrying the PDC mark is our minimap. */
    boolean isMap(ItemStack item) {
        // Only the presence of the byte under the key is checked, not its value.
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.BYTE);
    }

    /** Hands the minimap to every fighter with an empty offhand, or takes it away where it is not allowed. */
    void second(Arenas.Match m) {
        if (!plugin.settings().minimap) return;
        World w = arenas.arenaWorld();
        if (w == null) return;
        for (Arenas.Fighter f : m.fighters.values()) {
            Player p = Bukkit.getPlayer(f.id);
            // Offline, dead or other-world fighters are skipped this second and tried again on the
            // next.
            if (p == null || p.getWorld() != w || p.isDead()) continue;
            ItemStack off = p.getInventory().getItemInOffHand();
            // The mod check comes before the offhand checks, so a map already held is taken away
            // as soon as it is no longer allowed.
            if (!plugin.settings().minimapWithoutMod && !plugin.mod().has(p)) {
                if (isMap(off)) p.getInventory().setItemInOffHand(null);   // without the mod the map is not allowed
                continue;
            }
            // An offhand that is null or AIR counts as free; anything else, our map included, is
            // left in place.
            if (isMap(off) || (off != null && off.getType() != Material.AIR)) continue;   // ours, or someone else's: leave it be
            // CRAFTING is the type the player's own inventory view reports, so a chest or other
            // open container blocks the hand-out until it is closed.
            if (p.getOpenInventory().getType() != InventoryType.CRAFTING) continue;       // only while no other inventory is open
            ItemStack item = item(m, w);
            // With no map view available nothing is handed out, and the attempt is repeated next
            // second.
            if (item == null) continue;
            p.getInventory().setItemInOffHand(item);
            // updateInventory resends the inventory so the client shows the new offhand item.
            p.updateInventory();
        }
    }

    /** Takes our map out of the player's offhand. */
    void forget(Player p) {
        if (isMap(p.getInventory().getItemInOffHand())) p.getInventory().setItemInOffHand(null);
    }

    private ItemStack item(Arenas.Match m, World w) {
        MapView view = view(m, w);
        if (view == null) return null;
        ItemStack item = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) item.getItemMeta();
        if (meta == null) return null;
        meta.setMapView(view);
        meta.setDisplayName(ChatColor.WHITE + plugin.line("arena.minimap"));
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        // Every item flag is added at once.
        meta.addItemFlags(ItemFlag.values());   // hide the extra tooltip lines
        item.setItemMeta(meta);
        return item;
    }

    /** The arena's map view, made once and centred on the arena; only our renderer draws on it. */
    private MapView view(Arenas.Match m, World w) {
        MapView view = views.get(m.arena.name);
        if (view != null) return view;
        try {
            // A failure is not cached, so the next call tries to create the map again.
            view = Bukkit.createMap(w);
        } catch (Throwable t) {
            return null;    // no map could be made: this minimap stays off
        }
        for (MapRenderer r : view.getRenderers()) view.removeRenderer(r);
        // Turning tracking off stops vanilla position markers, leaving only the cursors the
        // renderer sets.
        view.setTrackingPosition(false);    // cursors from our renderer, not tracked dots
        view.setUnlimitedTracking(false);
        view.setScale(MapView.Scale.CLOSEST);
        view.setCenterX(m.arena.x);
        view.setCenterZ(m.arena.z);
        String name = m.arena.name;
        // The true flag makes the renderer contextual, so render runs per viewing player and each
        // viewer can get their own team's cursors.
        view.addRenderer(new MapRenderer(true) {
            @Override public void render(MapView v, MapCanvas canvas, Player player) {
                Arenas.Match now = arenas.matchOf(player);   // only drawn for a viewer in a match on this arena
                // A viewer whose match is on another arena, or who is in no match, gets null and
                // the canvas is left unchanged.
                draw(name, (now != null && now.arena.name.equals(name)) ? now : null, canvas, player);
            }
        });
        views.put(m.arena.name, view);
        return view;
    }

    /** Draws the canvas for one viewer (m = the viewer's match on this arena, or null). */
    private void draw(String name, Arenas.Match m, MapCanvas canvas, Player viewer) {
        if (m == null) return;   // not in a match on this arena: leave the canvas as it is
        Arena a = m.arena;
        byte[] picture = plugin.settings().minimapTerrain ? terrain(a) : null;
        // This color fills the whole canvas when minimap terrain is off.
        byte plain = MapPalette.matchColor(new Color(36, 38, 42));
        for (int px = 0; px < SIZE; px++)
            for (int pz = 0; pz < SIZE; pz++)
                canvas.setPixel(px, pz, picture == null ? plain : picture[pz * SIZE + px]);
        Arenas.Fighter me = m.fighters.get(viewer.getUniqueId());
        MapCursorCollection cursors = new MapCursorCollection();
        // A viewer who is not a fighter in this match gets an empty cursor set, which clears any
        // earlier cursors.
        if (me != null) for (Arenas.Fighter f : m.fighters.values()) {
            if (f.side != me.side || f.dead) continue;
            Player p = Bukkit.getPlayer(f.id);
            if (p == null || p.getWorld() != viewer.getWorld()) continue;
            Location at = p.getLocation();
            // scale is pixels per block; for example, with a radius of 64 it is 1, so a teammate
            // 10 blocks east of the centre gets a cx of 20 in cursor units.
            double scale = SIZE / (2.0 * a.radius);
            int cx = (int) Math.round((at.getX() - a.x) * scale * 2);   // cursor space is twice the pixel grid
            int cz = (int) Math.round((at.getZ() - a.z) * scale * 2);
            // Cursor coordinates must fit in a signed byte, so teammates outside the drawn square
            // get no cursor.
            if (cx < -128 || cx > 127 || cz < -128 || cz > 127) continue;
            // Yaw is rounded to one of 16 steps of 22.5 degrees; for example, a yaw of 90 gives 4,
            // and -45 gives -2, which floorMod wraps to 14.
            byte dir = (byte) Math.floorMod(Math.round(at.getYaw() / 22.5f), 16);
            // The viewer is always green; teammates are red on side 0 and blue on any other side.
            MapCursor.Type type = f == me ? MapCursor.Type.GREEN_POINTER
                    : (me.side == 0 ? MapCursor.Type.RED_POINTER : MapCursor.Type.BLUE_POINTER);
            cursors.addCursor(new MapCursor((byte) cx, (byte) cz, dir, type, true));
        }
        canvas.setCursors(cursors);
    }

    /** The arena's floor as map colors, baked once: per pixel the topmost solid block between 12 below
     *  and 40 above the arena counts, columns without one are void; edges (a neighbour missing or 2+
     *  lower) are dark and blocks more than one above the arena level are raised. */
    private byte[] terrain(Arena a) {
        byte[] done = terrain.get(a.name);
        if (done != null) return done;
        World w = arenas.arenaWorld();
        if (w == null) return null;
        int[] top = new int[SIZE * SIZE];
        // step is blocks per pixel; for example, a radius of 32 gives 0.5, so each block spans two
        // pixels.
        double step = 2.0 * a.radius / SIZE;
        int low = a.y - 12, high = a.y + 40;
        for (int pz = 0; pz < SIZE; pz++) for (int px = 0; px < SIZE; px++) {
            // Each pixel samples the block under its centre, hence the + 0.5.
            int bx = (int) Math.floor(a.x - a.radius + (px + 0.5) * step);
            int bz = (int) Math.floor(a.z - a.radius + (pz + 0.5) * step);
            int y = Integer.MIN_VALUE;
            // loadChunk with false loads only an existing chunk without generating one; a column
            // that cannot be loaded stays void.
            if (w.isChunkLoaded(bx >> 4, bz >> 4) || w.loadChunk(bx >> 4, bz >> 4, false)) {
                for (int h = high; h >= low; h--) {
                    Material t = w.getBlockAt(bx, h, bz).getType();
                    // Barriers and non-solid blocks are skipped like air, so the scan finds the
                    // topmost solid block beneath them.
                    if (t == Material.AIR || t == Material.CAVE_AIR || t == Material.VOID_AIR
                            || t == Material.BARRIER || !t.isSolid()) continue;
                    y = h;
                    break;
                }
            }
            // Integer.MIN_VALUE marks a column with no solid block in range.
            top[pz * SIZE + px] = y;
        }
        byte voidC = MapPalette.matchColor(new Color(12, 12, 14));
        byte floor = MapPalette.matchColor(new Color(176, 168, 150));
        byte raised = MapPalette.matchColor(new Color(128, 122, 110));
        byte wall = MapPalette.matchColor(new Color(52, 50, 48));
        byte[] out = new byte[SIZE * SIZE];
        for (int pz = 0; pz < SIZE; pz++) for (int px = 0; px < SIZE; px++) {
            int y = top[pz * SIZE + px];
            if (y == Integer.MIN_VALUE) { out[pz * SIZE + px] = voidC; continue; }
            boolean edge = false;
            // Neighbours outside the 128 by 128 grid are ignored, so the border pixels are not
            // forced to be edges.
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = px + d[0], nz = pz + d[1];
                if (nx < 0 || nz < 0 || nx >= SIZE || nz >= SIZE) continue;
                int ny = top[nz * SIZE + nx];
                // For example, a top at 65 beside one at 63 or lower, or beside a void column,
                // makes this pixel an edge.
                if (ny == Integer.MIN_VALUE || y - ny >= 2) edge = true;
            }
            // With the arena at y 64, a top at 66 or higher is drawn raised, while 65 and below
            // count as floor.
            out[pz * SIZE + px] = edge ? wall : (y > a.y + 1 ? raised : floor);
        }
        // The result is cached by arena name until changed removes it.
        terrain.put(a.name, out);
        return out;
    }

    /** Drops the baked terrain of a map so it is read again. */
    void changed(String map) {
        // The next render with terrain on bakes the arena again from the world.
        terrain.remove(map);
    }
}
