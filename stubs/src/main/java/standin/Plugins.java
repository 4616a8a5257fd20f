/* Stand-in server: the plug-ins (PluginManager), their loading, events and permissions. */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Plugins implements PluginManager {

    /**
     * The other stand-in plug-ins, loaded with `--with NAME`. Each reads its plugin.yml and
     * config.yml from the class path under standin/name-in-lower-case/.
     */
    static final Map<String, Class<? extends JavaPlugin>> BUILT_IN = new LinkedHashMap<>();

    static {
        BUILT_IN.put("GankGuard", GankGuard.class);
        BUILT_IN.put("Blocktown", Blocktown.class);
        BUILT_IN.put("Mobpocalypse", Mobpocalypse.class);
        BUILT_IN.put("TAB", Tab.class);
    }

    /** One @EventHandler method of a listener. */
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler how) {
    }

    private final StandinServer server;
    private final Logger log;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    /** plugin.yml permissions: name to its entries (default, children). */
    private final Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();

    Plugins(StandinServer server, Logger log) {
        this.server = server;
        this.log = log;
    }

    // ------------------------------------------------------------------ loading

    /** Loads the plug-in of a jar or a classes folder: plugin.yml, its main class in a loader of its own, onLoad. */
    JavaPlugin loadJar(File jar) throws Exception {
        Map<String, Object> yml;
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Plugins.class.getClassLoader());
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yml);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
            .getDeclaredConstructor().newInstance();
        return load(plugin, description, loader, "");
    }

    /** Loads a built-in stand-in plug-in by name; false when there is none of that name. */
    boolean loadBuiltIn(String name) throws Exception {
        Class<? extends JavaPlugin> type = null;
        for (Map.Entry<String, Class<? extends JavaPlugin>> e : BUILT_IN.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) type = e.getValue();
        }
        if (type == null) return false;
        String base = "standin/" + name.toLowerCase(Locale.ROOT) + "/";
        ClassLoader loader = Plugins.class.getClassLoader();
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream(base + "plugin.yml")) {
            description = in != null ? new PluginDescriptionFile(new Yaml().<Map<String, Object>>load(in))
                : new PluginDescriptionFile(name, "1.0", type.getName());
        }
        load(type.getDeclaredConstructor().newInstance(), description, loader, base);
        return true;
    }

    @SuppressWarnings("unchecked")
    private JavaPlugin load(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader, String base) {
        String name = description.getName();
        File folder = new File(server.getWorldContainer(), "plugins/" + name);
        plugin.init(server, description, folder, loader, base, Out.logger("plugin." + name, "[" + name + "] "));
        for (String command : description.getCommands().keySet()) server.register(plugin.getCommand(command));
        for (Map.Entry<String, Map<String, Object>> p : description.getPermissions().entrySet()) {
            permissions.put(p.getKey().toLowerCase(Locale.ROOT), p.getValue());
        }
        plugins.add(plugin);
        plugin.getLogger().info("Loading " + description.getFullName());
        plugin.onLoad();
        return plugin;
    }

    /** Enables a loaded plug-in; one that throws is logged and disabled again. */
    void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), t);
            disable(plugin);
        }
    }

    /** Disables a plug-in: onDisable, then its tasks, listeners and channels go. */
    void disable(JavaPlugin plugin) {
        if (plugin.isEnabled()) plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        synchronized (handlers) {
            handlers.removeIf(h -> h.plugin == plugin);
        }
        server.channels().unregister(plugin);
    }

    /** Every plug-in, disabled in the reverse of the load order. */
    void disableAll() {
        for (int i = plugins.size() - 1; i >= 0; i--) disable(plugins.get(i));
    }

    List<JavaPlugin> all() {
        return plugins;
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin p : plugins) if (p.getName().equals(name)) return p;
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    // ------------------------------------------------------------------ events

    /** Collects the listener's @EventHandler methods (its own and its superclasses'). */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        List<Handler> found = new ArrayList<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler how = m.getAnnotation(EventHandler.class);
                if (how == null || m.isBridge() || m.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                found.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], how));
            }
        }
        synchronized (handlers) {
            handlers.addAll(found);
            // A stable sort: within one priority, handlers keep the order they were registered in.
            handlers.sort(Comparator.comparingInt(h -> h.how.priority().ordinal()));
        }
    }

    /**
     * Calls every handler whose parameter takes this event, LOWEST to MONITOR; ignoreCancelled
     * handlers are skipped while the event is cancelled. A handler's exception is logged.
     */
    @Override
    public void callEvent(Event event) {
        List<Handler> now;
        synchronized (handlers) {
            now = new ArrayList<>(handlers);
        }
        for (Handler h : now) {
            if (owner(h.type) != owner(event.getClass()) || !h.type.isInstance(event) || !h.plugin.isEnabled()) continue;
            if (h.how.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                log.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                    + h.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                log.log(Level.SEVERE, "Could not call " + h.method, e);
            }
        }
    }

    /** The nearest class that declares its own getHandlerList: whose listeners an event reaches. */
    private static Class<?> owner(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                c.getDeclaredMethod("getHandlerList");
                return c;
            } catch (NoSuchMethodException e) {
                // a subclass without its own list goes to its parent's
            }
        }
        return type;
    }

    // ------------------------------------------------------------------ permissions

    /**
     * Reads permissions.yml in the server folder, when there is one: entries of plugin.yml's form,
     * registered after the plug-ins' own; a name a plug-in already has is left to it.
     */
    @SuppressWarnings("unchecked")
    void loadPermissionsFile() throws IOException {
        File file = new File(server.getWorldContainer(), "permissions.yml");
        if (!file.isFile()) return;
        Map<String, Object> yml;
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            yml = new Yaml().load(in);
        }
        if (yml == null) return;
        for (Map.Entry<String, Object> p : yml.entrySet()) {
            Map<String, Object> entries = p.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            if (permissions.putIfAbsent(p.getKey().toLowerCase(Locale.ROOT), entries) != null) {
                log.warning("Permission " + p.getKey() + " in permissions.yml is already defined");
            }
        }
    }

    /**
     * Whether a player has a permission, as the game works it out: each permission whose default
     * applies to him (true, "op" for an op, "not op" for anyone else) sets itself true and its
     * children to their values, a later one over an earlier; a permission none of them sets is
     * false, or an op's alone when nothing registers it.
     */
    boolean permitted(String permission, boolean op) {
        String name = permission.toLowerCase(Locale.ROOT);
        Boolean set = null;
        for (Map.Entry<String, Map<String, Object>> p : permissions.entrySet()) {
            if (!granted(p.getValue().get("default"), op)) continue;
            if (p.getKey().equals(name)) set = true;
            if (p.getValue().get("children") instanceof Map<?, ?> children) {
                for (Map.Entry<?, ?> c : children.entrySet()) {
                    if (String.valueOf(c.getKey()).equalsIgnoreCase(name)) set = Boolean.TRUE.equals(c.getValue());
                }
            }
        }
        return set != null ? set : op && !permissions.containsKey(name);
    }

    /** Whether a default (true, false, op, not op; none is op) applies to an op or to anyone else. */
    private static boolean granted(Object fallback, boolean op) {
        String d = String.valueOf(fallback == null ? "op" : fallback).toLowerCase(Locale.ROOT);
        return d.equals("true") || (op ? d.equals("op") : d.equals("not op") || d.equals("notop") || d.equals("!op"));
    }
}
