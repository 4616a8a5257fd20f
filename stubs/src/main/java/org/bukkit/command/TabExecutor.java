/* Stand-in for the Bukkit API: TabExecutor, an executor that also completes. */
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
