/* Stand-in server: players' files (playerdata/UUID.yml in the server folder), so what a player has outlasts a restart. */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Written when a player leaves and when the server stops; read when one comes whom this run has not seen. */
final class PlayerFiles {

    private PlayerFiles() {
    }

    private static File file(StandinServer server, UUID id) {
        return new File(server.getWorldContainer(), "playerdata/" + id + ".yml");
    }

    /** His items, place, game mode, health and food. */
    static void save(StandinServer server, Player p) {
        YamlConfiguration y = new YamlConfiguration();
        y.set("items", Arrays.asList(p.getInventory().getContents()));
        Location at = p.getLocation();
        y.set("world", at.getWorld().getName());
        y.set("at", Arrays.asList(at.getX(), at.getY(), at.getZ(), (double) at.getYaw(), (double) at.getPitch()));
        y.set("mode", p.getGameMode().name());
        y.set("health", p.getHealth());
        y.set("food", p.getFoodLevel());
        File f = file(server, p.getUniqueId());
        f.getParentFile().mkdirs();
        try {
            y.save(f);
        } catch (IOException e) {
            server.getLogger().warning("Could not save " + f + ": " + e.getMessage());
        }
    }

    /** The player of that name as his file has him (at the main world's spawn when his world is gone); null without a file. */
    static StandinPlayer load(StandinServer server, String name) {
        File f = file(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        if (!f.isFile()) return null;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        World w = server.getWorld(y.getString("world", ""));
        List<Double> at = y.getDoubleList("at");
        Location where = w == null || at.size() < 5 ? server.getWorlds().get(0).getSpawnLocation()
            : new Location(w, at.get(0), at.get(1), at.get(2), at.get(3).floatValue(), at.get(4).floatValue());
        StandinPlayer p = new StandinPlayer(server, name, where);
        List<?> items = y.getList("items");
        ItemStack[] contents = new ItemStack[p.getInventory().getContents().length];
        for (int i = 0; items != null && i < contents.length && i < items.size(); i++)
            if (items.get(i) instanceof ItemStack item) contents[i] = item;
        p.getInventory().setContents(contents);
        p.setGameMode(GameMode.valueOf(y.getString("mode", "SURVIVAL")));
        // One who left dead comes back alive, at his full health.
        if (y.getDouble("health", 20) > 0) p.setHealth(y.getDouble("health", 20));
        p.setFoodLevel(y.getInt("food", 20));
        return p;
    }
}
