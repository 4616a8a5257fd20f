/* Stand-in for the TAB plug-in's API: HeaderFooterManager, a player's tab-list header (null: TAB's own again). */
package me.neznamy.tab.api.tablist;

import me.neznamy.tab.api.TabPlayer;

public final class HeaderFooterManager {

    public void setHeader(TabPlayer player, String header) {
        player.set("header", header);
    }
}
