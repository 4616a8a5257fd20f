/* Stand-in server: what each console line about players, mobs and worlds does (one method each). */
package standin;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * The player-free lines (wait, stop, console commands) are in Console. The methods here are the
 * hooks for the lines that need players, worlds and entities; those still marked "hook" only
 * say that they are not there yet.
 */
class Lines {

    final StandinServer server;

    Lines(StandinServer server) {
        this.server = server;
    }

    /** Hook: the line's part is not there yet. */
    void missing(String what) {
        Out.line("(stand-in: " + what + " is not there yet)");
    }

    // ------------------------------------------------------------------ without a player

    /** `connect <name> [op]`: the player joins (PlayerJoinEvent) in the main world. Hook. */
    void connect(String name, boolean op) {
        missing("connect");
    }

    /** `quit <name>`: the player leaves (PlayerQuitEvent). Hook. */
    void quit(Player p) {
        missing("quit");
    }

    /**
     * `mob <type> <x> <y> <z> [world] [mark]`: a mob spawns (CreatureSpawnEvent, reason COMMAND)
     * and `spawned <TYPE> <first 8 of its UUID>` is printed. `mark` puts Mobpocalypse's run mark
     * on it: the string "run" under the persistent data key mobpocalypse:run.
     */
    void mob(String[] args) {
        if (args.length < 4) {
            Out.line("Usage: mob <type> <x> <y> <z> [world] [mark]");
            return;
        }
        org.bukkit.entity.EntityType type;
        try {
            type = org.bukkit.entity.EntityType.valueOf(args[0].toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            Out.line("No mob type " + args[0]);
            return;
        }
        switch (type) {
            case PLAYER, ITEM, TEXT_DISPLAY, ARROW, PAINTING, ITEM_FRAME -> {
                Out.line("Not a mob: " + type);
                return;
            }
            default -> {
            }
        }
        boolean mark = args[args.length - 1].equalsIgnoreCase("mark");
        String worldName = args.length > 4 && !(mark && args.length == 5) ? args[4] : null;
        org.bukkit.World world = worldName == null ? server.getWorlds().get(0) : server.getWorld(worldName);
        if (world == null) {
            Out.line("No world " + worldName);
            return;
        }
        org.bukkit.Location at = new org.bukkit.Location(world, Double.parseDouble(args[1]), Double.parseDouble(args[2]),
            Double.parseDouble(args[3]));
        org.bukkit.entity.LivingEntity mob = ((StandinWorld) world).spawnMob(at, type,
            org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.COMMAND);
        if (mob == null) {
            Out.line("spawn of " + type + " cancelled");
            return;
        }
        if (mark) {
            mob.getPersistentDataContainer().set(new org.bukkit.NamespacedKey("mobpocalypse", "run"),
                org.bukkit.persistence.PersistentDataType.STRING, "run");
        }
        Out.line("spawned " + type + " " + StandinWorld.shortId(mob.getUniqueId()));
    }

    // ------------------------------------------------------------------ a player's lines

    /** `<name> /<command line>`: PlayerCommandPreprocessEvent, then the command unless cancelled. */
    void command(Player p, String line) {
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, "/" + line);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        server.dispatchCommand(p, e.getMessage());
    }

    /** `<name> left`: a left click in the air. Hook. */
    void left(Player p) {
        missing("left");
    }

    /** `<name> right`: a right click in the air. Hook. */
    void right(Player p) {
        missing("right");
    }

    /** `<name> swap`: the swap-hands key. Hook. */
    void swap(Player p) {
        missing("swap");
    }

    /** `<name> drop`: the drop key with the held item. Hook. */
    void drop(Player p) {
        missing("drop");
    }

    /** `<name> sneak` / `<name> unsneak`. Hook. */
    void sneak(Player p, boolean on) {
        missing("sneak");
    }

    /** `<name> use`: holding the use key (right click on a block). Hook. */
    void use(Player p) {
        missing("use");
    }

    /** `<name> respawn`: the dead player respawns. Hook. */
    void respawn(Player p) {
        missing("respawn");
    }

    /** `<name> inv`: prints his items with names, lore and amounts. Hook. */
    void inv(Player p) {
        missing("inv");
    }

    /** `<name> state`: prints place, world, health, game mode, slot, open inventory, tab header and name. Hook. */
    void state(Player p) {
        missing("state");
    }

    /** `<name> slot <0-8>`: the held slot changes. Hook. */
    void slot(Player p, int slot) {
        missing("slot");
    }

    /** `<name> look <yaw> <pitch>`. Hook. */
    void look(Player p, float yaw, float pitch) {
        missing("look");
    }

    /** `<name> move <x> <y> <z> [world]`: a move (PlayerMoveEvent, or a teleport to another world). Hook. */
    void move(Player p, double x, double y, double z, String world) {
        missing("move");
    }

    /** `<name> click <slot> [key <n>]`: a click in the open inventory, with a number key when given. Hook. */
    void click(Player p, int slot, int key) {
        missing("click");
    }

    /** `<name> listen <channel>`: his client listens on the channel. Hook. */
    void listen(Player p, String channel) {
        missing("listen");
    }

    /** `<name> send <channel> <bytes>`: his client sends bytes (hex, e.g. `01 ff`) to the plug-ins. */
    void send(Player p, String channel, byte[] bytes) {
        server.channels().deliver(p, channel, bytes);
    }

    /** `<name> pack <status>`: his answer to the resource pack (PlayerResourcePackStatusEvent). Hook. */
    void pack(Player p, String status) {
        missing("pack");
    }
}
