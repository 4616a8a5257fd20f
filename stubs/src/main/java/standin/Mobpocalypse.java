/* Stand-in for the Mobpocalypse plug-in: only its presence; its run mark (mobpocalypse:run) is set by the `mob ... mark` line. */
package standin;

import org.bukkit.plugin.java.JavaPlugin;

public final class Mobpocalypse extends JavaPlugin {
}
