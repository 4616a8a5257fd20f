/* Stand-in server: the Server the plug-in talks to; worlds and players are kept here. */
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class StandinServer implements Server {

    private final File dir;
    private final Logger log = Out.logger("server", "");
    private final Scheduler scheduler = new Scheduler(log);
    private final Channels channels = new Channels(log);
    private final Plugins plugins;
    private final Sender console;
    /** Command labels and aliases (lower case) to their commands. */
    private final Map<String, Command> commands = new LinkedHashMap<>();
    /** Worlds by name, in the order they were made. */
    final Map<String, World> worlds = new LinkedHashMap<>();
    /** Players online, by UUID, in the order they came. */
    final Map<UUID, Player> players = new LinkedHashMap<>();
    private final StandinScoreboard scoreboard = new StandinScoreboard();
    private final StandinItemFactory itemFactory = new StandinItemFactory();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();

    public StandinServer(File dir) {
        this.dir = dir;
        this.plugins = new Plugins(this, log);
        this.console = new Sender(this, "CONSOLE", said -> Out.line(String.valueOf(said)));
        dir.mkdirs();
        Bukkit.setServer(this);
        createWorld(new WorldCreator("world"));
    }

    public Logger getLogger() {
        return log;
    }

    Plugins plugins() {
        return plugins;
    }

    Channels channels() {
        return channels;
    }

    /** Whether a non-op or op player has a permission, from the plug-ins' plugin.yml. */
    public boolean permitted(String permission, boolean op) {
        return plugins.permitted(permission, op);
    }

    /** One tick of the server: the scheduler's tasks, then the worlds. */
    void tick() {
        scheduler.tick();
        tickWorlds();
    }

    /** Each world's tick: its entities, and items picked up. */
    void tickWorlds() {
        for (World w : new ArrayList<>(worlds.values())) ((StandinWorld) w).tick();
    }

    // ------------------------------------------------------------------ commands

    /** Registers a plug-in's command under its name, its aliases and plugin:name; the first keeps a label. */
    void register(org.bukkit.command.PluginCommand command) {
        if (command == null) return;
        String name = command.getName().toLowerCase(Locale.ROOT);
        commands.putIfAbsent(name, command);
        commands.putIfAbsent(command.getPlugin().getName().toLowerCase(Locale.ROOT) + ":" + name, command);
        for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
    }

    /** Whether a plug-in command has this label or alias. */
    boolean isCommand(String label) {
        return commands.containsKey(label.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs a command line (a leading / is dropped): a plug-in's command by label or alias, else a
     * command of the game (Vanilla), else the sender is told "Unknown command".
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        Command command = commands.get(label);
        if (command == null) {
            if (Vanilla.run(this, sender, label, args)) return true;
            sender.sendMessage("Unknown command");
            return false;
        }
        try {
            return command.execute(sender, label, args);
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Unhandled exception executing '" + line + "'", t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** A sender whose answers go to the consumer (looked up by reflection for quiet command runs). */
    public CommandSender createCommandSender(Consumer<Object> feedback) {
        return new Sender(this, "Sender", feedback);
    }

    // ------------------------------------------------------------------ about

    @Override
    public String getName() {
        return "Standin";
    }

    @Override
    public String getVersion() {
        return "standin-1.0 (MC: 1.21.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public int getPort() {
        return 25565;
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public File getWorldContainer() {
        return dir;
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    Scheduler scheduler() {
        return scheduler;
    }

    @Override
    public Messenger getMessenger() {
        return channels;
    }

    // ------------------------------------------------------------------ players

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<>(players.values()));
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    /** The player of that name, else the only one whose name starts with it. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        Player found = null;
        for (Player p : players.values()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) {
                if (found != null) return null;
                found = p;
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    // ------------------------------------------------------------------ worlds (hooks for the world part)

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /** The world of that name, made (with the creator's generator) when missing; the first one made is the main world. */
    @Override
    public World createWorld(WorldCreator creator) {
        World known = worlds.get(creator.name());
        if (known != null) return known;
        StandinWorld made = new StandinWorld(creator.name(), worlds.isEmpty(), creator.generator());
        worlds.put(made.getName(), made);
        return made;
    }

    /** A border for one player. */
    @Override
    public WorldBorder createWorldBorder() {
        return new StandinBorder();
    }

    // ------------------------------------------------------------------ things

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboard;
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    /** Kept by key; false when the key is taken. */
    @Override
    public boolean addRecipe(Recipe recipe) {
        NamespacedKey key = ((ShapelessRecipe) recipe).getKey();
        return recipes.putIfAbsent(key, recipe) == null;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    /** The recipes kept, by key. */
    public Map<NamespacedKey, Recipe> recipes() {
        return new LinkedHashMap<>(recipes);
    }

    /** A chest-like inventory: 9 to 54 slots in rows of 9, as in Bukkit. */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StandinInventory(size, title, owner, InventoryType.CHEST);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return new StandinBossBar(title, color, style);
    }

    @Override
    public MapView createMap(World world) {
        return new StandinMap(world);
    }
}
