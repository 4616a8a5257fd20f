/* Stand-in for the Blocktown plug-in: `blocktown build` lays a flat floor where the player stands. */
package standin;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class Blocktown extends JavaPlugin {

    @Override
    public void onEnable() {
        saveDefaultConfig();
    }

    /**
     * `blocktown build [size] [flat|island] [material] [at <x> <y> <z>]`, the words in any order:
     * a floor size blocks wide (default-size without a number), square (flat) or round (island),
     * of stone or the material named, one block below where the player stands or below x y z
     * (the console needs `at`; it builds in the first world).
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0 || !args[0].equalsIgnoreCase("build")) return false;
        int size = getConfig().getInt("default-size", 64);
        boolean round = false;
        Material material = Material.STONE;
        Location at = sender instanceof Player p ? p.getLocation() : null;
        World world = sender instanceof Player p ? p.getWorld() : Bukkit.getWorlds().get(0);
        for (int i = 1; i < args.length; i++) {
            String word = args[i].toLowerCase(Locale.ROOT);
            Material named = Material.matchMaterial(word);
            if (word.equals("at") && i + 3 < args.length) {
                at = new Location(world, Double.parseDouble(args[i + 1]), Double.parseDouble(args[i + 2]),
                    Double.parseDouble(args[i + 3]));
                i += 3;
            } else if (word.matches("\\d+")) {
                size = Integer.parseInt(word);
            } else if (word.equals("flat") || word.equals("island")) {
                round = word.equals("island");
            } else if (named != null && named.isBlock()) {
                material = named;
            } else {
                sender.sendMessage("[Blocktown] Unknown word: " + args[i]);
                return false;
            }
        }
        if (at == null) {
            sender.sendMessage("[Blocktown] Where? From the console: blocktown build ... at <x> <y> <z>");
            return true;
        }
        int cx = at.getBlockX();
        int y = at.getBlockY() - 1;
        int cz = at.getBlockZ();
        int from = -(size / 2);
        int to = from + size - 1;
        double r = size / 2.0;
        int laid = 0;
        for (int dx = from; dx <= to; dx++) {
            for (int dz = from; dz <= to; dz++) {
                if (round && (dx + 0.5) * (dx + 0.5) + (dz + 0.5) * (dz + 0.5) > r * r) continue;
                world.getBlockAt(cx + dx, y, cz + dz).setType(material, false);
                laid++;
            }
        }
        sender.sendMessage("[Blocktown] Built a " + (round ? "round" : "square") + " floor " + size + " wide of "
            + material + " at y=" + y + " around " + cx + ", " + cz + " in " + world.getName() + " (" + laid + " blocks).");
        return true;
    }
}
