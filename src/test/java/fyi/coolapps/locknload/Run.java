package fyi.coolapps.locknload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The stand-in server with the plug-in of this build, started as the README's command starts it,
 * fed console lines one batch at a time; each batch gives back what the server printed for it.
 */
final class Run implements AutoCloseable {

    final File dir;
    private final PipedOutputStream feed = new PipedOutputStream();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream was = System.out;
    private final Thread server;
    private Throwable failed;

    Run(String... options) throws IOException {
        this(Files.createTempDirectory("lnl").toFile(), options);
    }

    /** Starts the server in this folder; options such as "--with", "TAB" come before the plug-in. */
    Run(File dir, String... options) throws IOException {
        this.dir = dir;
        System.setIn(new PipedInputStream(feed, 1 << 16));
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--dir";
        args[options.length + 1] = dir.getPath();
        args[options.length + 2] = new File("classes").getAbsolutePath();
        server = new Thread(() -> {
            try { standin.Main.run(args); } catch (Throwable e) { failed = e; }
        });
        server.start();
    }

    /** The data folder of the plug-in. */
    Path data(String name) { return dir.toPath().resolve("plugins/LockNLoad").resolve(name); }

    /** Writes guns.yml (unless null) and edits config.yml (from, to pairs) in the data folder, then /lnl reload; gives what came back. */
    String set(String guns, String... config) throws Exception {
        type();
        if (guns != null) Files.writeString(data("guns.yml"), guns);
        String text = Files.readString(data("config.yml"));
        for (int i = 0; i + 1 < config.length; i += 2) text = text.replace(config[i], config[i + 1]);
        Files.writeString(data("config.yml"), text);
        return type("lnl reload");
    }

    /** Types the lines and gives what the server printed until they were all carried out. */
    String type(String... lines) throws Exception {
        int from = text().length();
        for (String line : lines) feed.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        feed.write("wait 0\n".getBytes(StandardCharsets.UTF_8));
        feed.flush();
        long end = System.currentTimeMillis() + 60_000;
        while (!text().substring(from).contains("> wait 0")) {
            if (System.currentTimeMillis() > end || !server.isAlive()) throw new AssertionError("no answer: " + text().substring(from), failed);
            Thread.sleep(5);
        }
        return text().substring(from);
    }

    /** Everything printed so far. */
    String text() {
        synchronized (System.out) { return out.toString(StandardCharsets.UTF_8); }
    }

    /** Types stop and gives what the server printed while stopping. */
    String stop() throws Exception {
        int from = text().length();
        feed.write("stop\n".getBytes(StandardCharsets.UTF_8));
        feed.flush();
        server.join(60_000);
        return text().substring(from);
    }

    @Override
    public void close() throws Exception {
        if (server.isAlive()) stop();
        System.setOut(was);
        if (failed != null) throw new AssertionError("the server failed", failed);
    }
}
