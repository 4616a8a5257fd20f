/* Stand-in for the TAB plug-in: the plug-in named TAB; its API is me.neznamy.tab.api.TabAPI. */
package standin;

import org.bukkit.plugin.java.JavaPlugin;

public final class Tab extends JavaPlugin {
}
