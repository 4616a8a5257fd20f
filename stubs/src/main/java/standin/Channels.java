/* Stand-in server: the plugin channels (Messenger), what plug-ins send and listen on. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class Channels implements Messenger {

    private record Sending(Plugin plugin, String channel) {
    }

    private record Hearing(Plugin plugin, String channel, PluginMessageListener listener) {
    }

    private final Logger log;
    private final List<Sending> outgoing = new ArrayList<>();
    private final List<Hearing> incoming = new ArrayList<>();

    Channels(Logger log) {
        this.log = log;
    }

    @Override
    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        Sending o = new Sending(plugin, channel);
        if (!outgoing.contains(o)) outgoing.add(o);
    }

    @Override
    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(new Sending(plugin, channel));
    }

    @Override
    public synchronized void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // Any channel name is accepted, and a repeated registration is silently skipped; Bukkit's
        // messenger validates the channel name and throws IllegalArgumentException when the same
        // registration already exists.
        Hearing i = new Hearing(plugin, channel, listener);
        if (!incoming.contains(i)) incoming.add(i);
    }

    @Override
    public synchronized void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.remove(new Hearing(plugin, channel, listener));
    }

    @Override
    public synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(new Sending(plugin, channel));
    }

    /** Every channel of a plug-in goes when it is disabled. */
    synchronized void unregister(Plugin plugin) {
        outgoing.removeIf(o -> o.plugin == plugin);
        incoming.removeIf(i -> i.plugin == plugin);
    }

    /** A message from the player's client on a channel: every listener on it gets the bytes. */
    public void deliver(Player player, String channel, byte[] message) {
        List<Hearing> to;
        synchronized (this) {
            to = new ArrayList<>(incoming);
        }
        for (Hearing i : to) {
            if (!i.channel.equals(channel) || !i.plugin.isEnabled()) continue;
            try {
                i.listener.onPluginMessageReceived(channel, player, message);
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Could not pass a message on " + channel + " to " + i.plugin.getName(), t);
            }
        }
    }
}
