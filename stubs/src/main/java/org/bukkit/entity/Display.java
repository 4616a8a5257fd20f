/* Stand-in for the Bukkit API: a display entity (looked up by Compat through reflection). */
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    /** Block and sky light, 0-15 each. */
    class Brightness {
        private final int blockLight, skyLight;

        public Brightness(int blockLight, int skyLight) { this.blockLight = blockLight; this.skyLight = skyLight; }

        public int getBlockLight() { return blockLight; }
        public int getSkyLight() { return skyLight; }
    }

    void setBillboard(Billboard billboard);
    void setBrightness(Brightness brightness);
    void setTransformation(Transformation transformation);
}
