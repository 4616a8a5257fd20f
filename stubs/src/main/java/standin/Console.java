/* Stand-in server: reads console lines from standard input and carries them out. */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import org.bukkit.entity.Player;

final class Console {

    private final StandinServer server;
    private final Lines lines;
    /** A player's line: the word after his name to what it does with the words after it. */
    private final Map<String, BiConsumer<Player, String[]>> verbs = new LinkedHashMap<>();

    Console(StandinServer server, Lines lines) {
        this.server = server;
        this.lines = lines;
        verbs.put("left", (p, a) -> lines.left(p));
        verbs.put("right", (p, a) -> lines.right(p));
        verbs.put("swap", (p, a) -> lines.swap(p));
        verbs.put("drop", (p, a) -> lines.drop(p));
        verbs.put("sneak", (p, a) -> lines.sneak(p, true));
        verbs.put("unsneak", (p, a) -> lines.sneak(p, false));
        verbs.put("use", (p, a) -> lines.use(p));
        verbs.put("respawn", (p, a) -> lines.respawn(p));
        verbs.put("inv", (p, a) -> lines.inv(p));
        verbs.put("state", (p, a) -> lines.state(p));
        verbs.put("near", (p, a) -> lines.near(p, a.length > 0 ? Double.parseDouble(a[0]) : 8));
        verbs.put("slot", (p, a) -> lines.slot(p, Integer.parseInt(a[0])));
        verbs.put("look", (p, a) -> lines.look(p, Float.parseFloat(a[0]), Float.parseFloat(a[1])));
        verbs.put("move", (p, a) -> lines.move(p, Double.parseDouble(a[0]), Double.parseDouble(a[1]),
            Double.parseDouble(a[2]), a.length > 3 ? a[3] : null));
        verbs.put("click", (p, a) -> lines.click(p, Integer.parseInt(a[0]),
            a.length > 2 && a[1].equals("key") ? Integer.parseInt(a[2]) : -1));
        verbs.put("listen", (p, a) -> lines.listen(p, a[0]));
        verbs.put("send", (p, a) -> lines.send(p, a[0], bytes(Arrays.copyOfRange(a, 1, a.length))));
        verbs.put("pack", (p, a) -> lines.pack(p, a[0]));
    }

    private static byte[] bytes(String[] hex) {
        byte[] out = new byte[hex.length];
        for (int i = 0; i < hex.length; i++) out[i] = (byte) Integer.parseInt(hex[i], 16);
        return out;
    }

    /** Reads lines until `stop` or the end of the input; either way the server stops after. */
    void run() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String raw; (raw = in.readLine()) != null; ) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            Out.line("> " + line);
            if (line.equals("stop")) return;
            try {
                line(line);
            } catch (RuntimeException e) {
                server.getLogger().log(Level.SEVERE, "Line failed: " + line, e);
            }
            // Whatever the line started on other threads ends before the next line is read.
            server.scheduler().awaitAsync(10_000);
        }
    }

    /** One line that is not `stop`. */
    void line(String line) {
        String[] w = line.split("\\s+");
        String[] rest = Arrays.copyOfRange(w, 1, w.length);
        switch (w[0]) {
            case "wait" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) server.tick();
            }
            case "connect" -> lines.connect(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
            case "quit" -> {
                Player p = server.getPlayerExact(w[1]);
                if (p == null) Out.line("No player " + w[1] + " online");
                else lines.quit(p);
            }
            case "mob" -> lines.mob(rest);
            default -> {
                // A player's name first makes a player's line; so does a slash or a verb second,
                // unless the first word is a command (`lnl pack`).
                boolean named = server.getPlayerExact(w[0]) != null;
                boolean shaped = w.length > 1 && (w[1].startsWith("/") || verbs.containsKey(w[1]));
                if (w.length > 1 && (named || shaped && !server.isCommand(w[0]))) player(w[0], line, rest);
                else server.dispatchCommand(server.getConsoleSender(), line);
            }
        }
    }

    /** `<name> /command ...` or `<name> verb args...`. */
    private void player(String name, String line, String[] rest) {
        Player p = server.getPlayerExact(name);
        if (p == null) {
            Out.line("No player " + name + " online");
            return;
        }
        if (!rest[0].startsWith("/") && !verbs.containsKey(rest[0])) {
            Out.line("Unknown line for a player: " + line);
            return;
        }
        if (rest[0].startsWith("/")) {
            // The command line as typed, from after the slash.
            lines.command(p, line.substring(line.indexOf('/') + 1));
            return;
        }
        verbs.get(rest[0]).accept(p, Arrays.copyOfRange(rest, 1, rest.length));
    }
}
