/* Stand-in server: the game's own commands (execute ... run fill|setblock and the like). */
package standin;

import java.util.Arrays;
import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class Vanilla {

    private Vanilla() {
    }

    /** Where a command runs: a world and a position (what `execute in` and `positioned` change). */
    private record Place(StandinWorld world, double x, double y, double z) {
    }

    /** A command's answer that ends it: a wrong argument, an unknown block ... */
    private static final class Refused extends RuntimeException {
        Refused(String message) {
            super(message, null, false, false);
        }
    }

    /**
     * Runs a command of the game itself; false when there is no such command, so the server
     * answers "Unknown command". There are `execute [in DIM] [positioned X Y Z] run ...`, `gamemode`, `give`, and
     * `fill` and `setblock` with ~ coordinates; the answer goes to the sender, as in the game.
     */
    static boolean run(StandinServer server, CommandSender sender, String label, String[] args) {
        if (!Arrays.asList("execute", "fill", "setblock", "gamemode", "give").contains(label)) return false;
        try {
            run(server, sender, label, args, origin(server, sender));
        } catch (Refused | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            sender.sendMessage(e instanceof Refused ? e.getMessage() : "Incorrect argument for command");
        }
        return true;
    }

    /** An entity runs commands where it stands; the console at the main world's spawn. */
    private static Place origin(StandinServer server, CommandSender sender) {
        Location at = sender instanceof Entity e ? e.getLocation() : server.getWorlds().get(0).getSpawnLocation();
        return new Place((StandinWorld) at.getWorld(), at.getX(), at.getY(), at.getZ());
    }

    private static void run(StandinServer server, CommandSender sender, String label, String[] args, Place at) {
        switch (label) {
            case "execute" -> execute(server, sender, args, at);
            case "fill" -> fill(sender, args, at);
            case "setblock" -> setblock(sender, args, at);
            case "gamemode" -> gamemode(server, sender, args);
            case "give" -> give(server, sender, args);
            default -> {
                // Another command after `run`: it runs as typed, where the sender is.
                String line = label + (args.length > 0 ? " " + String.join(" ", args) : "");
                server.dispatchCommand(sender, line);
            }
        }
    }

    /** `execute` with `in <dimension>` and `positioned <x> <y> <z>`, any number, then `run <command>`. */
    private static void execute(StandinServer server, CommandSender sender, String[] args, Place at) {
        for (int i = 0; i < args.length; ) {
            switch (args[i]) {
                case "in" -> {
                    StandinWorld w = dimension(server, args[i + 1]);
                    if (w == null) throw new Refused("Unknown dimension '" + args[i + 1] + "'");
                    at = new Place(w, at.x, at.y, at.z);
                    i += 2;
                }
                case "positioned" -> {
                    // As in the game, a whole x or z without ~ means the middle of that block.
                    at = new Place(at.world, coordinate(args[i + 1], at.x) + middle(args[i + 1]), coordinate(args[i + 2], at.y),
                        coordinate(args[i + 3], at.z) + middle(args[i + 3]));
                    i += 4;
                }
                case "run" -> {
                    if (i + 1 >= args.length) throw new Refused("Incorrect argument for command");
                    run(server, sender, args[i + 1].toLowerCase(Locale.ROOT), Arrays.copyOfRange(args, i + 2, args.length), at);
                    return;
                }
                default -> throw new Refused("Incorrect argument for command: execute ... " + args[i]);
            }
        }
        throw new Refused("Incorrect argument for command");
    }

    /** minecraft:overworld is the main world; else a world by its key or its name. */
    private static StandinWorld dimension(StandinServer server, String name) {
        for (World w : server.getWorlds()) {
            if (w.getKey().toString().equals(name) || w.getName().equals(name)) return (StandinWorld) w;
        }
        return null;
    }

    /** `~`, `~n` from the base; otherwise the number itself. */
    private static double coordinate(String word, double base) {
        if (word.startsWith("^")) throw new Refused("Local coordinates (^) are not supported here");
        if (word.startsWith("~")) return base + (word.length() > 1 ? Double.parseDouble(word.substring(1)) : 0);
        return Double.parseDouble(word);
    }

    /** 0.5 for a whole number written without ~ or a point, else 0. */
    private static double middle(String word) {
        return word.startsWith("~") || word.contains(".") ? 0 : 0.5;
    }

    /** A block coordinate: a whole number stays, ~ ones are taken from the place and floored. */
    private static int block(String word, double base) {
        return (int) Math.floor(coordinate(word, base));
    }

    /** A block id (minecraft:stone, stone, oak_stairs[facing=east]); its states are not kept. */
    private static Material material(String id) {
        String name = id;
        int cut = name.indexOf('[');
        if (cut >= 0) name = name.substring(0, cut);
        cut = name.indexOf('{');
        if (cut >= 0) name = name.substring(0, cut);
        Material type = name.startsWith("#") ? null : Material.matchMaterial(name);
        if (type == null || !type.isBlock()) throw new Refused("Unknown block type '" + id + "'");
        return type;
    }

    /** `fill x1 y1 z1 x2 y2 z2 block [replace [filter]|destroy|keep|hollow|outline]`, at most 32768 blocks. */
    private static void fill(CommandSender sender, String[] a, Place at) {
        int x1 = block(a[0], at.x), y1 = block(a[1], at.y), z1 = block(a[2], at.z);
        int x2 = block(a[3], at.x), y2 = block(a[4], at.y), z2 = block(a[5], at.z);
        Material type = material(a[6]);
        String mode = a.length > 7 ? a[7] : "replace";
        Material filter = mode.equals("replace") && a.length > 8 ? material(a[8]) : null;
        if (!Arrays.asList("replace", "destroy", "keep", "hollow", "outline").contains(mode)) {
            throw new Refused("Incorrect argument for command: fill ... " + mode);
        }
        int minX = Math.min(x1, x2), minY = Math.min(y1, y2), minZ = Math.min(z1, z2);
        int maxX = Math.max(x1, x2), maxY = Math.max(y1, y2), maxZ = Math.max(z1, z2);
        long count = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (count > StandinWorld.FILL_LIMIT) {
            throw new Refused("Too many blocks in the specified area (maximum " + StandinWorld.FILL_LIMIT + ", specified " + count + ")");
        }
        StandinWorld w = at.world;
        int changed = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    boolean shell = x == minX || x == maxX || y == minY || y == maxY || z == minZ || z == maxZ;
                    Material put = type;
                    if (mode.equals("keep") && !w.type(x, y, z).isAir()) continue;
                    if (filter != null && w.type(x, y, z) != filter) continue;
                    if (!shell && mode.equals("outline")) continue;
                    if (!shell && mode.equals("hollow")) put = Material.AIR;
                    if (w.setType(x, y, z, put)) changed++;
                }
            }
        }
        if (changed == 0) throw new Refused("No blocks were filled");
        sender.sendMessage("Successfully filled " + changed + " block(s)");
    }

    /** `gamemode survival|creative|adventure|spectator [player]` (ops and the console). */
    private static void gamemode(StandinServer server, CommandSender sender, String[] a) {
        if (!sender.isOp()) throw new Refused("Unknown command");
        Player p = a.length > 1 ? server.getPlayerExact(a[1]) : sender instanceof Player s ? s : null;
        if (p == null) throw new Refused("No player was found");
        try {
            p.setGameMode(GameMode.valueOf(a[0].toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            throw new Refused("Unknown game mode: " + a[0]);
        }
        sender.sendMessage("Set " + p.getName() + "'s game mode to " + p.getGameMode());
    }

    /** `give <player> <item> [count]` (ops and the console): what does not fit falls at his feet. */
    private static void give(StandinServer server, CommandSender sender, String[] a) {
        if (!sender.isOp()) throw new Refused("Unknown command");
        Player p = server.getPlayerExact(a[0]);
        if (p == null) throw new Refused("No player was found");
        Material type = Material.matchMaterial(a[1]);
        if (type == null || !type.isItem()) throw new Refused("Unknown item '" + a[1] + "'");
        int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
        for (ItemStack left : p.getInventory().addItem(new ItemStack(type, count)).values()) {
            p.getWorld().dropItemNaturally(p.getLocation(), left);
        }
        sender.sendMessage("Gave " + count + " [" + type.name().toLowerCase(Locale.ROOT) + "] to " + p.getName());
    }

    /** `setblock x y z block [replace|destroy|keep]`. */
    private static void setblock(CommandSender sender, String[] a, Place at) {
        int x = block(a[0], at.x), y = block(a[1], at.y), z = block(a[2], at.z);
        Material type = material(a[3]);
        String mode = a.length > 4 ? a[4] : "replace";
        if (!Arrays.asList("replace", "destroy", "keep").contains(mode)) {
            throw new Refused("Incorrect argument for command: setblock ... " + mode);
        }
        if (mode.equals("keep") && !at.world.type(x, y, z).isAir() || !at.world.setType(x, y, z, type)) {
            throw new Refused("Could not set the block");
        }
        sender.sendMessage("Changed the block at " + x + ", " + y + ", " + z);
    }
}
