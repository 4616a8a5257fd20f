/*
 * Finds the TAB API once, on first use, through reflection, and caches the instance and its
 * methods in fields so later calls only invoke them. Hiding and showing name tags need the core
 * lookups. Header and tab-list names also need the optional managers, and they report false when
 * those managers are missing. Every call looks up the TabPlayer again from the UUID, and a player
 * TAB does not know is treated as nothing to do.
 */
package fyi.coolapps.locknload;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Reaches TAB (the name and tab-list manager), softly by name and reflection: without
 *  TAB present nothing is called and the matches behave as before. */
final class TabNames {

    /**
     * Set on the first ready call, so a failed lookup is never tried again and a TAB that loads
     * later is not picked up.
     */
    private boolean read;
    private Object api;
    private Method getPlayer;
    private Method getNameTagManager;
    private Method hide;
    private Method show;
    private Method getHeaderFooterManager;
    private Method setHeader;
    private Method getTabListFormatManager;
    private Method setName;

    private boolean ready() {
        if (read) return api != null;
        read = true;
        // The plugin check comes first, so the class lookups never run without TAB installed.
        if (Bukkit.getPluginManager().getPlugin("TAB") == null) return false;
        try {
            Class<?> tab = Class.forName("me.neznamy.tab.api.TabAPI");
            api = tab.getMethod("getInstance").invoke(null);
            getPlayer = tab.getMethod("getPlayer", UUID.class);
            getNameTagManager = tab.getMethod("getNameTagManager");
            Class<?> manager = Class.forName("me.neznamy.tab.api.nametag.NameTagManager");
            Class<?> player = Class.forName("me.neznamy.tab.api.TabPlayer");
            hide = manager.getMethod("hideNameTag", player);
            show = manager.getMethod("showNameTag", player);
            // The tab-list managers are optional: the name tags work without them.
            try {
                getHeaderFooterManager = tab.getMethod("getHeaderFooterManager");
                setHeader = Class.forName("me.neznamy.tab.api.tablist.HeaderFooterManager").getMethod("setHeader", player, String.class);
                getTabListFormatManager = tab.getMethod("getTabListFormatManager");
                setName = Class.forName("me.neznamy.tab.api.tablist.TabListFormatManager").getMethod("setName", player, String.class);
            } catch (Throwable ignored) { getHeaderFooterManager = null; getTabListFormatManager = null; }
        } catch (Throwable t) { api = null; }
        return api != null;
    }

    boolean on() { return ready(); }

    void hide(Player p) { call(p, true); }

    void show(Player p) { call(p, false); }

    /** Sets the tab-list header above the player list; ready() runs first, so the managers are looked up. */
    boolean header(Player p, String text) { return ready() && through(p, getHeaderFooterManager, setHeader, text); }

    /** Sets the name shown in the tab list. */
    boolean listName(Player p, String name) { return ready() && through(p, getTabListFormatManager, setName, name); }

    /**
     * Called after ready(), which looked up the getter. Returns true even when TAB does not know
     * the player yet; it returns false only when the feature is unavailable or a reflective call
     * throws.
     */
    private boolean through(Player p, Method getter, Method set, String text) {
        if (getter == null) return false;
        try {
            Object manager = getter.invoke(api);
            Object who = getPlayer.invoke(api, p.getUniqueId());
            if (manager == null) return false; // the feature is off in TAB
            if (who == null) return true; // TAB does not know the player (yet)
            set.invoke(manager, who, text);
            return true;
        } catch (Throwable t) { return false; }
    }

    /**
     * Every exception is swallowed, so a failed hide or show leaves the name tag as it was.
     */
    private void call(Player p, boolean hidden) {
        if (!ready()) return;
        try {
            Object manager = getNameTagManager.invoke(api);
            Object who = getPlayer.invoke(api, p.getUniqueId());
            // TAB does not know the player (yet): nothing to do.
            if (manager == null || who == null) return;
            (hidden ? hide : show).invoke(manager, who);
        } catch (Throwable ignored) {}
    }
}
