/* Stand-in server: what each console line about players, mobs and worlds does (one method each). */
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * The player-free lines (wait, stop, console commands) are in Console. The methods here are the
 * lines that need players, worlds and entities; most hand the work to the player (StandinPlayer).
 */
class Lines {

    final StandinServer server;
    /** Players who left, by lower-case name: they come back as they were. */
    private final Map<String, StandinPlayer> offline = new HashMap<>();

    Lines(StandinServer server) {
        this.server = server;
    }

    // ------------------------------------------------------------------ without a player

    /** `connect <name> [op]`: the player joins (PlayerJoinEvent) at the main world's spawn; one who was here before (also before a restart) comes back as he left. */
    void connect(String name, boolean op) {
        if (server.getPlayerExact(name) != null) {
            Out.line(name + " is already online");
            return;
        }
        StandinPlayer p = offline.remove(name.toLowerCase(Locale.ROOT));
        if (p == null) p = PlayerFiles.load(server, name);
        if (p == null) p = new StandinPlayer(server, name, server.getWorlds().get(0).getSpawnLocation());
        p.join(op);
        PlayerJoinEvent e = new PlayerJoinEvent(p, ChatColor.YELLOW + name + " joined the game");
        server.getPluginManager().callEvent(e);
        tellAll(e.getJoinMessage());
    }

    /** `quit <name>`: the player leaves (PlayerQuitEvent), and the others are told. */
    void quit(Player p) {
        StandinPlayer sp = (StandinPlayer) p;
        sp.stopUsing();
        sp.closeInventory();
        PlayerQuitEvent e = new PlayerQuitEvent(p, ChatColor.YELLOW + p.getName() + " left the game");
        server.getPluginManager().callEvent(e);
        sp.leave();
        PlayerFiles.save(server, p);
        offline.put(p.getName().toLowerCase(Locale.ROOT), sp);
        tellAll(e.getQuitMessage());
    }

    /** A message every player online reads as chat; nothing for null or empty. */
    private void tellAll(String message) {
        if (message == null || message.isEmpty()) return;
        for (Player p : server.getOnlinePlayers()) p.sendMessage(message);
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
        ((StandinPlayer) p).stopUsing();
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, "/" + line);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        server.dispatchCommand(p, e.getMessage());
    }

    /** `<name> left`: the attack key: a hit on what he looks at within 3 blocks, else a click on the block or the air. */
    void left(Player p) {
        StandinPlayer sp = (StandinPlayer) p;
        sp.stopUsing();
        sp.leftClick();
    }

    /** `<name> right`: the use key pressed once, on what he looks at. */
    void right(Player p) {
        StandinPlayer sp = (StandinPlayer) p;
        sp.stopUsing();
        sp.rightClick();
    }

    /** `<name> swap`: the swap-hands key. */
    void swap(Player p) {
        StandinPlayer sp = (StandinPlayer) p;
        sp.stopUsing();
        sp.swapKey();
    }

    /** `<name> drop`: the drop key with the held item. */
    void drop(Player p) {
        StandinPlayer sp = (StandinPlayer) p;
        sp.stopUsing();
        sp.dropKey();
    }

    /** `<name> sneak` / `<name> unsneak`. */
    void sneak(Player p, boolean on) {
        ((StandinPlayer) p).sneakKey(on);
    }

    /**
     * `<name> use`: the use key pressed and held. An item with a use time is used: the hand is
     * raised and PlayerItemConsumeEvent comes after that many ticks (`wait`). Otherwise the click
     * repeats every 4 ticks. The key is let go by his next line that does something else (left,
     * right, swap, drop, slot, click, use, respawn, a command), not by move, look or sneak.
     */
    void use(Player p) {
        ((StandinPlayer) p).startUsing();
    }

    /** `<name> respawn`: the dead player respawns. */
    void respawn(Player p) {
        StandinPlayer sp = (StandinPlayer) p;
        sp.stopUsing();
        if (!sp.respawn()) Out.line(p.getName() + " is not dead");
    }

    /** `<name> inv`: `[Name inv] slot: TYPE xAMOUNT "name" | lore | ...` for each slot with an item (a map: what it showed him last), and the cursor. */
    void inv(Player p) {
        String tag = "[" + p.getName() + " inv] ";
        ItemStack[] items = p.getInventory().getContents();
        boolean any = false;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) continue;
            any = true;
            Out.line(tag + i + ": " + describe(items[i])
                + (items[i].getItemMeta() instanceof MetaMap map && map.getMapView() instanceof StandinMap view ? " (" + view.drawn(p.getName()) + ")" : ""));
        }
        ItemStack cursor = p.getItemOnCursor();
        if (!cursor.getType().isAir()) Out.line(tag + "cursor: " + describe(cursor));
        else if (!any) Out.line(tag + "empty");
    }

    /** TYPE xAMOUNT "name" | lore | ... (worn down: `| damage N` last) */
    static String describe(ItemStack item) {
        StringBuilder b = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        if (item.hasItemMeta() && item.getItemMeta() instanceof MetaItem meta) {
            if (meta.hasDisplayName()) b.append(" \"").append(meta.getDisplayName()).append("\"");
            if (meta.getLore() != null) for (String line : meta.getLore()) b.append(" | ").append(line);
            if (meta.getDamage() != 0) b.append(" | damage ").append(meta.getDamage());
        }
        return b.toString();
    }

    /** `<name> state`: world x y z, look, health, food, game mode, held slot, open inventory, tab header and list name. */
    void state(Player p) {
        Location at = p.getLocation();
        InventoryView view = p.getOpenInventory();
        String header = p.getPlayerListHeader();
        Out.line("[" + p.getName() + " state] " + at.getWorld().getName() + " " + num(at.getX()) + " " + num(at.getY()) + " "
            + num(at.getZ()) + ", look " + num(at.getYaw()) + " " + num(at.getPitch()) + ", health " + num(p.getHealth())
            + ", food " + p.getFoodLevel() + ", mode " + p.getGameMode() + ", slot " + p.getInventory().getHeldItemSlot()
            + ", open: " + (view.getType() == InventoryType.CRAFTING ? "-" : ((StandinView) view).getTitle())
            + ", tab header: " + (header == null ? "-" : oneLine(header))
            + ", list name: " + p.getPlayerListName());
    }

    /** The text's non-blank lines joined by " / ", runs of spaces made one. */
    static String oneLine(String text) {
        StringBuilder b = new StringBuilder();
        for (String line : Out.strip(text).split("\n")) {
            String t = line.trim().replaceAll(" {2,}", " ");
            if (t.isEmpty()) continue;
            if (b.length() > 0) b.append(" / ");
            b.append(t);
        }
        return b.toString();
    }

    /** `<name> near [radius]`: the other entities within the radius (8), a text display with its text. */
    void near(Player p, double radius) {
        boolean any = false;
        for (org.bukkit.entity.Entity e : ((StandinPlayer) p).getNearbyEntities(radius, radius, radius)) {
            Location at = e.getLocation();
            Out.line("[" + p.getName() + " near] " + e.getType() + " " + num(at.getX()) + " " + num(at.getY()) + " " + num(at.getZ())
                + (e instanceof StandinTextDisplay d ? ": " + oneLine(String.valueOf(d.getText())) : ""));
            any = true;
        }
        if (!any) Out.line("[" + p.getName() + " near] nothing");
    }

    /** A number with at most two decimals, without trailing zeros. */
    static String num(double d) {
        return new BigDecimal(d).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /** `<name> slot <0-8>`: the held slot changes (PlayerItemHeldEvent). */
    void slot(Player p, int slot) {
        if (slot < 0 || slot > 8) {
            Out.line("The slot is 0-8");
            return;
        }
        StandinPlayer sp = (StandinPlayer) p;
        sp.stopUsing();
        sp.slotKey(slot);
    }

    /** `<name> look <yaw> <pitch>`: a turn (PlayerMoveEvent); the pitch is kept within ±90. */
    void look(Player p, float yaw, float pitch) {
        Location to = p.getLocation();
        to.setYaw(yaw);
        to.setPitch(Math.max(-90, Math.min(90, pitch)));
        ((StandinPlayer) p).walk(to);
    }

    /** `<name> move <x> <y> <z> [world]`: a walk (PlayerMoveEvent), or a teleport (cause COMMAND) to another world. */
    void move(Player p, double x, double y, double z, String world) {
        World w = world == null ? p.getWorld() : server.getWorld(world);
        if (w == null) {
            Out.line("No world " + world);
            return;
        }
        Location at = p.getLocation();
        Location to = new Location(w, x, y, z, at.getYaw(), at.getPitch());
        if (w != p.getWorld()) ((StandinPlayer) p).teleport(to, PlayerTeleportEvent.TeleportCause.COMMAND);
        else ((StandinPlayer) p).walk(to);
    }

    /**
     * `<name> click <slot> [key <n>]`: a click on a raw slot of the open inventory (his own screen
     * when none is open; -999 is outside the window), with hotbar button n (0-8) when given.
     */
    void click(Player p, int slot, int key) {
        if (key > 8) {
            Out.line("The key is a hotbar button 0-8");
            return;
        }
        StandinPlayer sp = (StandinPlayer) p;
        sp.stopUsing();
        sp.click(slot, key);
    }

    /** `<name> listen <channel>`: his client listens on the channel. */
    void listen(Player p, String channel) {
        ((StandinPlayer) p).listen(channel);
    }

    /** `<name> send <channel> <bytes>`: his client sends bytes (hex, e.g. `01 ff`) to the plug-ins. */
    void send(Player p, String channel, byte[] bytes) {
        server.channels().deliver(p, channel, bytes);
    }

    /** `<name> pack <status>`: his answer to the pack offered last (PlayerResourcePackStatusEvent); accepted, declined, successfully_loaded ... */
    void pack(Player p, String status) {
        PlayerResourcePackStatusEvent.Status answer;
        try {
            answer = PlayerResourcePackStatusEvent.Status.valueOf(status.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            Out.line("No pack status " + status);
            return;
        }
        server.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(p, ((StandinPlayer) p).lastPack(), answer));
    }
}
