/*
 * Checks how a gun definition is merged from three layers: the data folder's guns.yml, the jar's
 * shipped copy of that gun, and the shipped defaults. The read helper passes all three to
 * GunDef.read for one id, and the tests check which layer each field came from and that every
 * shipped gun is complete.
 */
package fyi.coolapps.locknload;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class GunDefTest {

    private final Logger log = Logger.getAnonymousLogger();
    /**
     * This is the shipped guns.yml; it gives both the per-gun jar layer and the defaults section
     * to every read.
     */
    private final YamlConfiguration jar = SettingsTest.shipped("guns.yml");

    private GunDef read(YamlConfiguration file, String id) {
        return GunDef.read(id, file.getConfigurationSection("guns." + id),
            jar.getConfigurationSection("guns." + id), jar.getConfigurationSection("defaults"), log);
    }

    @Test
    void fileOverJarOverFamily() {
        YamlConfiguration file = new YamlConfiguration();
        file.set("guns.ak47.damage", 15.0);
        // A value of the wrong type does not fail the read: that field falls back to the next
        // layer down.
        file.set("guns.ak47.rpm", "fast");          // not a number: the jar's value
        file.set("guns.ak47.sounds.fire", List.of("BLOCK_NOTE_BLOCK_PLING 0.8"));
        GunDef ak = read(file, "ak47");
        assertEquals("minecraft:block.note_block.pling", ak.fire.get(0).key);
        assertEquals(15.0, ak.damage);              // the data folder's file
        assertEquals(600.0, ak.rpm);                // the jar
        assertEquals(50, ak.reloadTicks);           // the rifle family
        // Neither layer sets a reserve, so the code uses three AK-47 magazines of 30, which gives
        // 90.
        assertEquals(90, ak.reserve);               // the code's fallback: three magazines
        assertEquals("762mm", ak.ammo);
        assertTrue(ak.builtIn);

        // A gun only the file has reads its family alone.
        file.set("guns.mine.family", "Sniper");
        file.set("guns.mine.ammo", "762mm");
        GunDef mine = read(file, "mine");
        assertFalse(mine.builtIn);
        assertEquals(List.of(1.5, 2.0), mine.zooms);
        assertEquals(GunDef.Secondary.ZOOM, mine.secondary);
    }

    @Test
    void shippedGunsCoverTheJobs() {
        YamlConfiguration none = new YamlConfiguration();
        ConfigurationSection ammo = jar.getConfigurationSection("ammo");
        for (String id : jar.getConfigurationSection("guns").getKeys(false)) {
            GunDef g = read(none, id);
            assertTrue(ammo.isConfigurationSection(g.ammo), id + " ammo");
            assertFalse(ammo.getStringList(g.ammo + ".craft.from").isEmpty(), id + " craft");
            // Each shipped gun must name an ammo type that has a craft recipe and must carry a
            // custom model number above the given floor.
            assertTrue(g.model > 7310000, id + " model");
        }
        // Every free gun must be one the jar ships.
        for (String id : Guns.FREE) assertTrue(jar.isConfigurationSection("guns." + id), id);
        assertTrue(read(none, "rpg").launcher());
        assertFalse(Guns.FREE.contains("rpg"));
        assertEquals(List.of(1.4, 1.8), read(none, "scout").zooms);
        assertEquals(GunDef.Secondary.ZOOM, read(none, "scout").secondary);
        assertEquals(GunDef.Secondary.MODE, read(none, "m4a1").secondary);
        assertEquals(GunDef.Secondary.SILENCER, read(none, "usp").secondary);
        assertEquals(9, read(none, "m3").pellets);
    }
}
