/* Stand-in for the Bukkit API: the meta of a filled map. */
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    MapView getMapView();
    void setMapView(MapView view);
}
