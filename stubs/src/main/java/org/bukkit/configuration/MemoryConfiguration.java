/* Stand-in for the Bukkit API: a configuration held in memory, with optional defaults. */
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;
    private ConfigurationOptions options;

    public MemoryConfiguration() {
    }

    public MemoryConfiguration(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    @Override
    public void setDefaults(Configuration defaults) {
        // A null is accepted here; Bukkit rejects null defaults.
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationOptions options() {
        if (options == null) options = new ConfigurationOptions();
        return options;
    }
}
