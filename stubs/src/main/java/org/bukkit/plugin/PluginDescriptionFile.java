/* Stand-in for the Bukkit API: PluginDescriptionFile, what plugin.yml says about a plug-in. */
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    /** Reads the map that plugin.yml holds: name, version, main, commands, permissions. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Map<String, Object> yml) {
        this.name = String.valueOf(yml.get("name"));
        this.version = String.valueOf(yml.getOrDefault("version", ""));
        this.main = String.valueOf(yml.getOrDefault("main", ""));
        this.commands = sections((Map<String, Object>) yml.get("commands"));
        this.permissions = sections((Map<String, Object>) yml.get("permissions"));
    }

    /** For a plug-in built into the stand-in server: a name and version, no commands. */
    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.commands = new LinkedHashMap<>();
        this.permissions = new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> sections(Map<String, Object> in) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (in == null) return out;
        for (Map.Entry<String, Object> e : in.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>());
        }
        return out;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    /** Each command's name with its entries (aliases, permission, usage ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Each permission's name with its entries (default, children ...). */
    public Map<String, Map<String, Object>> getPermissions() {
        return permissions;
    }
}
