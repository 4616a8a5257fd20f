/*
 * Tests of Settings.read on YAML alone, with no server. The logger's handler collects each
 * warning's message, so a test can check which keys were refused and in what order.
 */
package fyi.coolapps.locknload;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SettingsTest {

    /** The warnings read logs. */
    private final List<String> warnings = new ArrayList<>();
    private final Logger log = Logger.getAnonymousLogger();
    {
        // Not passing records to parent handlers keeps the messages out of the console; the list
        // alone sees them.
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { warnings.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    /**
     * Reads a file packed on the test classpath, as it ships.
     */
    static YamlConfiguration shipped(String name) {
        return YamlConfiguration.loadConfiguration(new InputStreamReader(
            SettingsTest.class.getResourceAsStream("/" + name), StandardCharsets.UTF_8));
    }

    @Test
    void shippedConfigGivesTheFallbacks() throws Exception {
        Settings file = Settings.read(shipped("config.yml"), log);
        Settings none = Settings.read(new YamlConfiguration(), log);
        assertEquals(List.of(), warnings);
        // Every field but the kit sets (which only the file has) and the damage (which the file
        // halves) reads as with no file at all.
        for (Field f : Settings.class.getDeclaredFields()) {
            // Static fields and WorldRule fields are skipped; the rule is checked through applies
            // below. deepEquals also compares array fields by their contents.
            if (Modifier.isStatic(f.getModifiers()) || f.getName().matches("arenaSets|damageFactor") || f.getType() == WorldRule.class) continue;
            f.setAccessible(true);
            assertTrue(java.util.Objects.deepEquals(f.get(none), f.get(file)), f.getName());
        }
        assertTrue(file.worlds.applies("world"));
        assertEquals(0.5, file.damageFactor);
        assertEquals(1.0, none.damageFactor);

        // The kit sets name guns of the shipped guns.yml.
        assertEquals(4, file.arenaSets.size());
        YamlConfiguration guns = shipped("guns.yml");
        // Each set's icon, and every id in each choice split on |, must be a gun section of
        // guns.yml.
        for (Settings.ArenaSet set : file.arenaSets) {
            assertTrue(guns.isConfigurationSection("guns." + set.icon), set.id);
            for (String choice : set.guns)
                for (String id : choice.split("\\|")) assertTrue(guns.isConfigurationSection("guns." + id), id);
        }
    }

    @Test
    void numbersAreClamped() {
        YamlConfiguration c = shipped("config.yml");
        c.set("keys.trigger-ticks", 20);
        c.set("keys.hold-range", -3);
        c.set("arena.min-players", 1);
        Settings s = Settings.read(c, log);
        // trigger-ticks is held between 4 and 12, so 20 gives 12 and 2 gives 4. hold-range -3
        // gives 0 and min-players 1 gives 2, all without a warning.
        assertEquals(12, s.triggerTicks);
        assertEquals(0, s.holdRange);
        assertEquals(2, s.arenaMinPlayers);
        c.set("keys.trigger-ticks", 2);
        assertEquals(4, Settings.read(c, log).triggerTicks);
        assertEquals(List.of(), warnings);
    }

    @Test
    void badWordsWarnAndKeepTheFallback() {
        YamlConfiguration c = shipped("config.yml");
        c.set("worlds.mode", "both");
        c.set("worlds.list", List.of("Lobby"));
        c.set("keys.fire", "middle");
        Settings s = Settings.read(c, log);
        assertFalse(s.worlds.applies("lobby"));   // EXCEPT stays
        assertTrue(s.worlds.applies("world"));
        assertTrue(s.fireLeft);
        // "Lobby" in the list still keeps out "lobby" under EXCEPT, so world names match without
        // regard to case. The warnings come in order: worlds.mode first, then keys.fire.
        assertEquals(2, warnings.size(), warnings.toString());
        assertTrue(warnings.get(0).startsWith("worlds.mode"));
        assertTrue(warnings.get(1).startsWith("keys.fire"));

        warnings.clear();
        // Case and surrounding spaces do not matter: "ONLY" and " Right" are read without a
        // warning.
        c.set("worlds.mode", "ONLY");
        c.set("keys.fire", " Right");
        s = Settings.read(c, log);
        assertTrue(s.worlds.applies("lobby"));
        assertFalse(s.worlds.applies("world"));
        assertFalse(s.fireLeft);
        assertEquals(List.of(), warnings);
    }
}
