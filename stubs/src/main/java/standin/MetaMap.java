/* Stand-in server side of the Bukkit API: the meta of a filled map, with its view (not saved). */
package standin;

import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

public class MetaMap extends MetaItem implements MapMeta {
    private MapView view;

    @Override public MapView getMapView() { return view; }
    @Override public void setMapView(MapView view) { this.view = view; }

    @Override public boolean isEmpty() { return view == null && super.isEmpty(); }
    @Override public boolean equals(Object o) { return super.equals(o) && ((MetaMap) o).view == view; }
    @Override public int hashCode() { return super.hashCode() * 31 + (view == null ? 0 : view.hashCode()); }

    @Override public MetaMap clone() { return (MetaMap) super.clone(); }
}
