/* Stand-in for the Bukkit API: JavaPlugin, the base class of a plug-in's main class. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private String resourceBase = "";
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /**
     * Called once by the stand-in server before onLoad. A plug-in from a jar has its own class
     * loader and reads resources from the jar alone; a built-in one reads them from the stand-in's
     * class path under {@code resourceBase}. The commands of plugin.yml are made here.
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder,
                           ClassLoader loader, String resourceBase, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.resourceBase = resourceBase;
        this.logger = logger;
        for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
            Map<String, Object> yml = e.getValue();
            PluginCommand c = new PluginCommand(e.getKey(), this);
            Object aliases = yml.get("aliases");
            if (aliases instanceof List<?> list) {
                List<String> names = new ArrayList<>();
                for (Object a : list) names.add(String.valueOf(a));
                c.setAliases(names);
            } else if (aliases != null) {
                c.setAliases(List.of(String.valueOf(aliases)));
            }
            if (yml.get("usage") != null) c.setUsage(String.valueOf(yml.get("usage")));
            if (yml.get("permission") != null) c.setPermission(String.valueOf(yml.get("permission")));
            if (yml.get("permission-message") != null) c.setPermissionMessage(String.valueOf(yml.get("permission-message")));
            commands.put(e.getKey().toLowerCase(Locale.ROOT), c);
        }
    }

    /** Called by the stand-in server: turns the plug-in on (onEnable) or off (onDisable). */
    public final void setEnabled(boolean on) {
        if (enabled == on) return;
        enabled = on;
        if (on) onEnable(); else onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public InputStream getResource(String filename) {
        URL url = loader instanceof URLClassLoader jar ? jar.findResource(filename) : loader.getResource(resourceBase + filename);
        if (url == null) return null;
        try {
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, path);
        // Leaves an existing file silently in this stub, unlike Bukkit, which logs a warning.
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("No resource " + path + " in " + getName());
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out, e);
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the one in the jar as its defaults. */
    @Override
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in == null) return;
            YamlConfiguration defaults = new YamlConfiguration();
            defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            config.setDefaults(defaults);
        } catch (IOException | InvalidConfigurationException e) {
            logger.log(Level.SEVERE, "Could not read the default config.yml", e);
        }
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** The command of that name (or alias) from this plug-in's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        // Looks only in this plug-in's own table in this stub, unlike Bukkit, which asks the
        // server and also accepts the plugin:command form.
        String key = name.toLowerCase(Locale.ROOT);
        PluginCommand c = commands.get(key);
        if (c != null) return c;
        for (PluginCommand other : commands.values()) {
            for (String alias : other.getAliases()) if (alias.equalsIgnoreCase(key)) return other;
        }
        return null;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return null;
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
