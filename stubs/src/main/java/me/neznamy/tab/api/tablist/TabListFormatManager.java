/* Stand-in for the TAB plug-in's API: TabListFormatManager, a player's name in the tab list (null: TAB's own again). */
package me.neznamy.tab.api.tablist;

import me.neznamy.tab.api.TabPlayer;

public final class TabListFormatManager {

    public void setName(TabPlayer player, String name) {
        player.set("name", name);
    }
}
