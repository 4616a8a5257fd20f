/* Stand-in for the Bukkit API: CommandSender, who sends commands and reads the answers. */
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {

    void sendMessage(String message);

    String getName();

    Server getServer();

    boolean hasPermission(String name);

    boolean isOp();
}
