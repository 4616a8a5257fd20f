/* Stand-in for the Bukkit API: Command, a named command with aliases, permission and usage. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {

    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String usage;
    private String permission;
    private String permissionMessage;

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getUsage() {
        return usage;
    }

    public Command setUsage(String usage) {
        // A null usage gives "/name" here, where Bukkit gives an empty usage.
        this.usage = usage == null ? "/" + name : usage;
        return this;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getPermissionMessage() {
        return permissionMessage;
    }

    public Command setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }

    /** True when the sender may run this command: no permission set, or the sender has it. */
    public boolean testPermissionSilent(CommandSender target) {
        // The permission is tested whole here; Bukkit splits it at semicolons and passes on any
        // one part.
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }
}
