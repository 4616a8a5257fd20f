/* Stand-in for the Bukkit API: a floating text entity (looked up by Compat through reflection). */
package org.bukkit.entity;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    void setText(String text);
    void setShadowed(boolean shadowed);
    void setSeeThrough(boolean seeThrough);
    void setDefaultBackground(boolean defaultBackground);
    void setBackgroundColor(Color color);
}
