/* Stand-in for the Bukkit API: a boss bar, which the stand-in server implements. */
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void setTitle(String title);
    void setProgress(double progress);
    BarColor getColor();
    void setColor(BarColor color);
    void addPlayer(Player player);
    void removePlayer(Player player);
    void removeAll();
}
