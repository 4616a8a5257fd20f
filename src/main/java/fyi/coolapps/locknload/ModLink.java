/*
 * Carries plugin messages between the server and clients that run the companion mod. Outgoing
 * traffic uses ANIM: fixed five-byte animation packets, plus variable-length kill-feed packets.
 * Incoming one-byte key codes arrive on KEY. apply registers or unregisters both channels, and
 * every sender first checks has(), which needs the link to be on and the client to listen on ANIM.
 * Two per-player sets, hinted and feeds, hold session state that left must clear when a player
 * quits. A KEY_HELLO from a client is what makes feed deliver to it, while the other key codes are
 * handed to the shooter or the arenas.
 */
package fyi.coolapps.locknload;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * The link to the optional companion mod: animation packets out on ANIM, key presses in on KEY.
 */
final class ModLink implements PluginMessageListener {

    static final String ANIM = "lockload:anim", KEY = "lockload:key";
    /**
     * Packet ids, always the first byte of an ANIM message; act sends any of them with a tick
     * count, for example PLANT, DEFUSE or STOP.
     */
    static final byte SHOT = 1, RELOAD = 2, PLANT = 3, DEFUSE = 4, STOP = 5, SILENCER = 6, FEED = 7;
    /**
     * Codes carried in the first byte of a KEY message from the client.
     */
    static final byte KEY_RELOAD = 1, KEY_TEAM = 2, KEY_DROP = 3, KEY_HELLO = 4;

    private final LockNLoad plugin;
    /**
     * Mirrors whether the channels are registered; it starts false, so the first apply(true)
     * registers them.
     */
    private boolean on;

    ModLink(LockNLoad plugin) {
        this.plugin = plugin;
    }

    /** Registers or unregisters both channels to match the setting. */
    void apply(boolean enabled) {
        // Unchanged settings return early, so channels are never registered twice or unregistered
        // without having been registered.
        if (enabled == on) {
            return;
        }
        on = enabled;
        Messenger messenger = plugin.getServer().getMessenger();
        if (enabled) {
            messenger.registerOutgoingPluginChannel(plugin, ANIM);
            messenger.registerIncomingPluginChannel(plugin, KEY, this);
        } else {
            messenger.unregisterOutgoingPluginChannel(plugin, ANIM);
            messenger.unregisterIncomingPluginChannel(plugin, KEY, this);
        }
    }

    boolean on() {
        return on;
    }

    // Players already shown the hint: each sees it at most once until they leave.
    private final Set<UUID> hinted = new HashSet<>();

    /** Once per player session, links players without the mod to the mod's page. */
    void hint(Player player) {
        Settings s = plugin.settings();
        // hinted.add comes last so a player is recorded only when the hint is really sent; a
        // non-null Compat.clientIssue also suppresses it.
        if (!on || !s.modHint || s.modLink.isEmpty() || has(player) || Compat.clientIssue(player) != null
                || !hinted.add(player.getUniqueId())) {
            return;
        }
        BaseComponent[] line = TextComponent.fromLegacyText(plugin.msg("mod-hint", "link", s.modLink));
        ClickEvent open = new ClickEvent(ClickEvent.Action.OPEN_URL, s.modLink);
        // fromLegacyText can split coloured text into several components, so each one gets the
        // click event and the whole line opens the link.
        for (BaseComponent part : line) {
            part.setClickEvent(open);
        }
        player.spigot().sendMessage(line);
    }

    /**
     * Must run when a player quits, or they could never be hinted again in a later session and
     * their feed subscription would linger.
     */
    void left(Player player) {
        hinted.remove(player.getUniqueId());
        feeds.remove(player.getUniqueId());
    }

    /** Whether this player's client listens on the animation channel, i.e. runs the mod. */
    boolean has(Player player) {
        return on && player.getListeningPluginChannels().contains(ANIM);
    }

    /** How many online players carry the mod. */
    int count() {
        int n = 0;
        if (on) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getListeningPluginChannels().contains(ANIM)) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * @param kick      recoil strength, sent in hundredths and clamped to 0..300
     * @param silenced  whether the shot was silenced
     * @param side      negative for left, positive for right, zero for neither
     */
    void shot(Player player, double kick, boolean silenced, int side) {
        if (has(player)) {
            // Kick is scaled to hundredths and clamped: 1.234 gives 123, 5 gives 300, a negative
            // value gives 0.
            int k = (int) Math.round(Math.max(0, Math.min(300, kick * 100)));
            // Flags: 1 silenced, 2 left, 4 right.
            int flags = (silenced ? 1 : 0) | (side < 0 ? 2 : 0) | (side > 0 ? 4 : 0);
            send(player, SHOT, k, flags);
        }
    }

    void reload(Player player, int ticks) {
        if (has(player)) {
            send(player, RELOAD, ticks, 0);
        }
    }

    /** Tells a player's client that the silencer is being fitted or removed. */
    void silencer(Player player, int ticks, boolean fitting) {
        if (has(player)) {
            send(player, SILENCER, ticks, fitting ? 1 : 0);
        }
    }

    void act(Player player, byte what, int ticks) {
        if (has(player)) {
            send(player, what, ticks, 0);
        }
    }

    // Players whose client said hello on the key channel: only they receive the kill feed.
    private final Set<UUID> feeds = new HashSet<>();

    boolean feeds(Player player) {
        return has(player) && feeds.contains(player.getUniqueId());
    }

    /**
     * Pushes one kill to a subscribed client's feed: the killer's side, the victim's, the
     * weapon's icon character and whether it was a headshot.
     * Layout: [id][flags u16][icon u16][killer len][killer][victim len][victim] (strings are
     * VarInt-prefixed UTF-8).
     */
    void feed(Player player, String killer, int killerSide, String victim, int victimSide,
            char icon, boolean head) {
        if (!feeds(player)) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each side keeps only its low two bits: killerSide 1, victimSide 2 and a headshot give 1
        // | 8 | 16 = 25, so the high byte is always 0.
        int flags = (killerSide & 0x3) | ((victimSide & 0x3) << 2) | (head ? 0x10 : 0);
        out.write(FEED);
        // write(int) keeps only the low eight bits, so writing value >> 8 and then the value
        // itself gives a big-endian u16.
        out.write(flags >> 8);
        out.write(flags);
        out.write(icon >> 8);
        out.write(icon);
        utf(out, killer);
        utf(out, victim);
        player.sendPluginMessage(plugin, ANIM, out.toByteArray());
    }

    /**
     * A null text is written as an empty string with length 0.
     */
    private static void utf(ByteArrayOutputStream out, String text) {
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        int n = bytes.length;
        // VarInt length: seven bits per byte, low group first, high bit set on every byte but the
        // last; 300 bytes become 0xAC 0x02.
        while ((n & ~0x7F) != 0) {
            out.write((n & 0x7F) | 0x80);
            n >>>= 7;
        }
        out.write(n);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Five bytes: id, then first and second as big-endian u16; only the low 16 bits of each int
     * are sent.
     */
    private void send(Player player, byte what, int first, int second) {
        player.sendPluginMessage(plugin, ANIM, new byte[] {
            what, (byte) (first >> 8), (byte) first, (byte) (second >> 8), (byte) second});
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] data) {
        // Messages arriving while the link is off, on another channel or with no bytes are
        // ignored.
        if (!on || !KEY.equals(channel) || data.length < 1) {
            return;
        }
        if (data[0] == KEY_HELLO) {
            feeds.add(player.getUniqueId());
        } else if (data[0] == KEY_RELOAD) {
            plugin.shooter().reloadKey(player);
        } else if (data[0] == KEY_DROP) {
            plugin.arenas().dropKey(player);
        } else if (data[0] == KEY_TEAM && plugin.arenas().inMatch(player)) {
            plugin.arenas().openTeams(player);
        }
    }
}
