/* Stand-in for the Bukkit API: CommandExecutor, runs a plug-in command. */
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
