/*
 * Serves the bundled guns resource pack to players. load reads the zip out of the jar and finds
 * the resource-pack methods by reflection. The constructor hashes the bytes with SHA-1, which
 * gives a content-based file name and a UUID that stays the same across runs. offer, withdraw,
 * onQuit and onStatus share the states map, keyed by player UUID, which tracks each player's
 * answer; being a ConcurrentHashMap, it can take calls from more than one thread. Any failure
 * while loading makes load return null, so callers must cope with having no Pack. export writes
 * the same bytes to the plugin folder for self-hosting.
 */
package fyi.coolapps.locknload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/**
 * The guns' resource pack, bundled in the jar and offered to players by URL. The resource-pack
 * methods are looked up by reflection, so a server without them turns the feature off.
 */
final class Pack implements Listener {

    /** Default base URL; the pack's file name is appended. */
    static final String HOME = "https://downloads.example/plugins/locknload/packs/";

    /**
     * ASKED covers both an open offer and the intermediate ACCEPTED and DOWNLOADED statuses.
     */
    enum State {ASKED, LOADED, DECLINED, REFUSED}

    private final LockNLoad plugin;
    private final byte[] bytes;
    private final byte[] sha1;
    private final String name;
    private final UUID id;
    /**
     * add is invoked as (player, id, url, sha1, prompt, required); remove takes the pack UUID;
     * statusId reads the pack UUID from a status event.
     */
    private final Method add, remove, statusId;
    private final Map<UUID, State> states = new ConcurrentHashMap<>();

    /** Reads the bundle out of the jar, or gives up with null (feature off, plugin still on). */
    static Pack load(LockNLoad plugin) {
        try (InputStream in = Pack.class.getResourceAsStream("/pack/pack.zip")) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(256 * 1024);
            byte[] buffer = new byte[8192];
            // read on a non-empty buffer returns -1 at the end of the stream, which ends the copy.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            // Missing on older servers: the whole feature turns off for this run.
            Method add = Player.class.getMethod(
                    "addResourcePack", UUID.class, String.class, byte[].class, String.class, boolean.class);
            Method remove = Player.class.getMethod("removeResourcePack", UUID.class);
            Method statusId = PlayerResourcePackStatusEvent.class.getMethod("getID");
            return new Pack(plugin, out.toByteArray(), add, remove, statusId);
        } catch (Throwable olderServer) {
            return null;
        }
    }

    private Pack(LockNLoad plugin, byte[] bytes, Method add,
            Method remove, Method statusId) throws Exception {
        this.plugin = plugin;
        this.bytes = bytes;
        // SHA-1 gives 20 bytes, which become the 40 hex characters of the name.
        this.sha1 = MessageDigest.getInstance("SHA-1").digest(bytes);
        // The file name is the bundle's SHA-1, so a changed pack gets a new name.
        StringBuilder hex = new StringBuilder(40);
        for (byte b : sha1) {
            // Shifting before masking drops sign extension, so byte 0xAB (negative in Java) still
            // gives the digits a then b.
            hex.append(Character.forDigit(b >> 4 & 0xF, 16))
               .append(Character.forDigit(b & 0xF, 16));
        }
        this.name = hex + ".zip";
        // Name-based uuid: the same pack has the same uuid on every run.
        this.id = UUID.nameUUIDFromBytes(("locknload:" + hex).getBytes(StandardCharsets.UTF_8));
        this.add = add;
        this.remove = remove;
        this.statusId = statusId;
    }

    /** The file name the hosted URL is expected to serve. */
    String name() {
        return name;
    }

    /** Where the file lives: the locknload.packBase system property, then the config, then HOME. */
    String url(Settings settings) {
        String base = System.getProperty("locknload.packBase");
        if (base != null && !base.isEmpty()) {
            // A slash is added only when the base lacks one, so bases given with or without a
            // trailing slash yield the same URL.
            return base + (base.endsWith("/") ? "" : "/") + name;
        }
        // A configured packUrl is used exactly as written, without the file name appended.
        return settings.packUrl.isEmpty() ? HOME + name : settings.packUrl;
    }

    /**
     * Sends the pack unless it was already offered; with again, the earlier answer is
     * forgotten and the player is asked anew.
     */
    void offer(Player player, Settings settings, boolean again) {
        if (again) {
            states.remove(player.getUniqueId());
        }
        // putIfAbsent checks and claims in one step, so an offer goes out only when no state is
        // recorded for the player.
        if (states.putIfAbsent(player.getUniqueId(), State.ASKED) != null) {
            return;
        }
        try {
            String prompt = settings.packPrompt.isEmpty()
                    ? plugin.line("pack.prompt") : Compat.color(settings.packPrompt);
            // The SHA-1 lets the client verify the download, and packRequired is passed as the
            // last, boolean argument.
            add.invoke(player, id, url(settings), sha1, prompt, settings.packRequired);
        } catch (Throwable t) {
            // Could not be sent: mark it refused so it is not offered again.
            states.put(player.getUniqueId(), State.REFUSED);
            plugin.getLogger().warning("The guns' pack could not be sent to " + player.getName()
                    + " (" + t + "): they see their guns as crossbows.");
        }
    }

    /** Takes the offer back, if one was made. */
    void withdraw(Player player) {
        // remove is invoked only when an offer was recorded; any failure from it is ignored.
        if (states.remove(player.getUniqueId()) == null) {
            return;
        }
        try {
            remove.invoke(player, id);
        } catch (Throwable ignored) {
        }
    }

    /** This player's answer to the offer (null: not offered). */
    State state(UUID player) {
        return states.get(player);
    }

    /** How many players are in the given state. */
    int count(State wanted) {
        int count = 0;
        for (State state : states.values()) {
            if (state == wanted) {
                count++;
            }
        }
        return count;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Dropping the state on quit means a returning player is offered the pack again.
        states.remove(e.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onStatus(PlayerResourcePackStatusEvent event) {
        Object which;
        try {
            // If the event's pack id cannot be read, the event is ignored.
            which = statusId.invoke(event);
        } catch (Throwable t) {
            return;
        }
        if (!id.equals(which)) {
            return; // someone else's pack, not ours
        }
        String status = event.getStatus().name();
        // Once declined or refused, the state stays until the pack is offered again.
        State now = status.equals("SUCCESSFULLY_LOADED") ? State.LOADED
                : (status.equals("ACCEPTED") || status.equals("DOWNLOADED"))
                        ? State.ASKED // intermediate: still waiting
                        : status.equals("DECLINED") ? State.DECLINED : State.REFUSED;
        // computeIfPresent never adds an entry, so statuses arriving after withdraw or quit leave
        // the map unchanged.
        states.computeIfPresent(event.getPlayer().getUniqueId(), (u, prior) ->
                prior == State.ASKED || prior == State.LOADED ? now : prior);
        // Boolean.getBoolean is true only when the system property locknload.debug equals "true",
        // ignoring case.
        if (Boolean.getBoolean("locknload.debug")) {
            plugin.getLogger().info("pack status of " + event.getPlayer().getName() + ": " + status);
        }
    }

    /** Writes guns-pack.zip (self-hosting aid), skipping the write when the file is current. */
    void export(File folder) {
        File file = new File(folder, "guns-pack.zip");
        try {
            // The cheap length check comes first, so the file is read only when its size matches.
            if (file.isFile() && file.length() == bytes.length
                    && Arrays.equals(Files.readAllBytes(file.toPath()), bytes)) {
                return; // already the current bundle
            }
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            plugin.getLogger().warning("guns-pack.zip could not be written to the plugin's folder ("
                    + e + "). It is only needed to host the pack yourself.");
        }
    }
}
