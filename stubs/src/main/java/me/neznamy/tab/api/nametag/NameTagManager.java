/* Stand-in for the TAB plug-in's API: NameTagManager, hiding and showing a player's name tag. */
package me.neznamy.tab.api.nametag;

import me.neznamy.tab.api.TabPlayer;

public final class NameTagManager {

    public void hideNameTag(TabPlayer player) {
        player.set("nametag", "hidden");
    }

    public void showNameTag(TabPlayer player) {
        player.set("nametag", "shown");
    }
}
