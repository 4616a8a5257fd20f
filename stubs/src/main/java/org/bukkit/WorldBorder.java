/* Stand-in for the Bukkit API: a world border (here only the per-player kind). */
package org.bukkit;

public interface WorldBorder {
    void setCenter(double x, double z);
    void setSize(double size);
    void setWarningDistance(int distance);
    void setDamageAmount(double damage);
}
