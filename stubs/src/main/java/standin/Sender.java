/* Stand-in server: the console as a command sender, and quiet senders whose answers go elsewhere. */
package standin;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

/**
 * Any permission check gives true here, even for permissions that Bukkit defaults to false.
 */
final class Sender implements ConsoleCommandSender {

    private final Server server;
    private final String name;
    private final Consumer<Object> to;

    Sender(Server server, String name, Consumer<Object> to) {
        this.server = server;
        this.name = name;
        this.to = to;
    }

    @Override
    public void sendMessage(String message) {
        to.accept(message);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
