/* Stand-in for the Bukkit API: PluginCommand, a command from a plug-in's plugin.yml. */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    /** Runs the executor (the plug-in itself when none is set); false prints the usage. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Returns false for a disabled plug-in; Bukkit throws a CommandException.
        if (!owner.isEnabled()) return false;
        if (!testPermissionSilent(sender)) {
            String refused = getPermissionMessage();
            sender.sendMessage(refused != null ? refused : "You may not use this command.");
            return true;
        }
        CommandExecutor run = executor != null ? executor : owner;
        // Exceptions from the executor pass straight through here; Bukkit wraps them in a
        // CommandException.
        boolean done = run.onCommand(sender, this, label, args);
        if (!done && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return done;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
