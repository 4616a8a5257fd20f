/* Stand-in for the Bukkit API: a map's view of the world, which the stand-in server implements. */
package org.bukkit.map;

import java.util.List;

public interface MapView {
    enum Scale { CLOSEST, CLOSE, NORMAL, FAR, FARTHEST }

    List<MapRenderer> getRenderers();
    void addRenderer(MapRenderer renderer);
    boolean removeRenderer(MapRenderer renderer);
    void setScale(Scale scale);
    void setCenterX(int x);
    void setCenterZ(int z);
    void setTrackingPosition(boolean tracking);
    void setUnlimitedTracking(boolean unlimited);
}
