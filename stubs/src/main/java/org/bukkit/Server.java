/* Stand-in for the Bukkit API: the server, which the stand-in server implements. */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Recipe;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Declares only a subset of the methods of Bukkit's Server interface, which has many more, so code
 * written against this stub can call nothing beyond the ones listed here.
 */
public interface Server {
    String getName();
    String getVersion();
    String getBukkitVersion();
    int getPort();
    int getMaxPlayers();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    World getWorld(String name);
    List<World> getWorlds();
    World createWorld(WorldCreator creator);
    File getWorldContainer();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Messenger getMessenger();
    ScoreboardManager getScoreboardManager();
    ItemFactory getItemFactory();
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    boolean addRecipe(Recipe recipe);
    boolean removeRecipe(NamespacedKey key);
    Inventory createInventory(InventoryHolder owner, int size, String title);
    BossBar createBossBar(String title, BarColor color, BarStyle style);
    MapView createMap(World world);
    WorldBorder createWorldBorder();
}
