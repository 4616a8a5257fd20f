/* Stand-in for the TAB plug-in's API: TabAPI, the entry point that TabNames looks up by reflection. */
package me.neznamy.tab.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import me.neznamy.tab.api.nametag.NameTagManager;
import me.neznamy.tab.api.tablist.HeaderFooterManager;
import me.neznamy.tab.api.tablist.TabListFormatManager;

public final class TabAPI {

    private static final TabAPI INSTANCE = new TabAPI();

    private final Map<UUID, TabPlayer> players = new HashMap<>();
    private final NameTagManager nameTags = new NameTagManager();
    private final HeaderFooterManager headers = new HeaderFooterManager();
    private final TabListFormatManager names = new TabListFormatManager();

    private TabAPI() {
    }

    public static TabAPI getInstance() {
        return INSTANCE;
    }

    /** The online player's TAB entry (kept while he stays), or null for one who is not online. */
    public synchronized TabPlayer getPlayer(UUID id) {
        Player p = Bukkit.getPlayer(id);
        if (p == null || !p.isOnline()) {
            players.remove(id);
            return null;
        }
        return players.computeIfAbsent(id, k -> new TabPlayer(id, p.getName()));
    }

    public NameTagManager getNameTagManager() {
        return nameTags;
    }

    public HeaderFooterManager getHeaderFooterManager() {
        return headers;
    }

    public TabListFormatManager getTabListFormatManager() {
        return names;
    }
}
