/* Stand-in server: the entry point. java standin.Main [--dir run] [--with Name,...] plugin.jar */
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        run(args);
        System.exit(0);
    }

    /** Starts the server, carries out the console lines of standard input until stop or their end, and stops it. */
    public static void run(String[] args) throws Exception {
        File dir = new File("run");
        List<String> with = new ArrayList<>();
        File jar = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = new File(args[++i]);
                case "--with" -> {
                    for (String name : args[++i].split(",")) if (!name.isBlank()) with.add(name.trim());
                }
                default -> jar = new File(args[i]);
            }
        }
        if (jar == null) {
            System.err.println("Usage: java standin.Main [--dir run] [--with GankGuard,...] plugin.jar");
            System.exit(2);
        }
        // The loopback telemetry collector and licence server; the plug-in reads their addresses.
        Loopback.start();
        StandinServer server = new StandinServer(dir.getAbsoluteFile());
        Plugins plugins = server.plugins();
        // The other stand-in plug-ins come first, so the plug-in finds them when it starts.
        for (String name : with) {
            if (!plugins.loadBuiltIn(name)) server.getLogger().warning("No stand-in plug-in named " + name);
        }
        try {
            plugins.loadJar(jar);
        } catch (Exception e) {
            server.getLogger().log(Level.SEVERE, "Could not load " + jar, e);
        }
        for (JavaPlugin p : new ArrayList<>(plugins.all())) plugins.enable(p);
        plugins.loadPermissionsFile();
        server.scheduler().awaitAsync(10_000);
        server.getLogger().info("Done: the server is ready");
        new Console(server, new Lines(server)).run();
        plugins.disableAll();
        for (org.bukkit.entity.Player p : server.getOnlinePlayers()) PlayerFiles.save(server, p);
        server.scheduler().awaitAsync(10_000);
        for (org.bukkit.World w : server.getWorlds()) ((StandinWorld) w).save();
        server.getLogger().info("Stopped");
    }
}
