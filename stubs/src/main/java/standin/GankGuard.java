/* Stand-in for the GankGuard plug-in: its worlds rule (worlds.mode, worlds.list) and `gankguard world add|remove <world>`. */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class GankGuard extends JavaPlugin {

    @Override
    public void onEnable() {
        saveDefaultConfig();
    }

    /** `gankguard world add|remove <world>`: edits worlds.list and saves config.yml at once. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 3 || !args[0].equalsIgnoreCase("world")) return false;
        boolean add = args[1].equalsIgnoreCase("add");
        if (!add && !args[1].equalsIgnoreCase("remove")) return false;
        String world = args[2];
        List<String> list = new ArrayList<>(getConfig().getStringList("worlds.list"));
        boolean had = list.removeIf(w -> w.equalsIgnoreCase(world));
        if (add) list.add(world);
        getConfig().set("worlds.list", list);
        saveConfig();
        String mode = getConfig().getString("worlds.mode", "except");
        String done = add ? (had ? "is already on" : "added to") : (had ? "removed from" : "was not on");
        sender.sendMessage("[GankGuard] " + world + " " + done + " the worlds list (mode " + mode + "): " + list);
        return true;
    }
}
