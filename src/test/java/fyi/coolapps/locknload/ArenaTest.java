/*
 * Checks on fields and maps. Most tests work without a server: an Arena is written to a YAML
 * section and read back, Maps.numbers parses a comma list of coordinates, and Maps.liquid picks
 * the build lines that place water, lava or waterlogged blocks. One test drives commands through
 * Run to see which slot new fields take.
 */
package fyi.coolapps.locknload;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The rules the field jobs rest on: a field kept and read back, its slot, a map's facts and liquids. */
class ArenaTest {

    @Test
    void aFieldIsWrittenAndReadBack() throws Exception {
        Arena a = new Arena("f1");
        a.x = 2048;
        a.y = 70;
        a.radius = 30;
        a.a = new double[] {1.234, 64, -3, 90, 0};
        a.mode = "bomb";
        a.zones[1] = new double[] {5, 64, 5, 3};
        a.menu = false;
        a.loadoutB.add("usp");
        a.portalWorld = "world";
        a.portal = new double[] {0.5, 65, 4.5, 1};
        a.portalBox = new int[] {-2, 64, 4, 2, 68, 4};
        a.ground.add(new Arena.Spot(1, 64, 2, "ak47"));
        YamlConfiguration y = new YamlConfiguration();
        a.write(y.createSection("f1"));
        String text = y.saveToString();
        // Keys for parts left unset, such as site A, are not written to the saved YAML at all.
        assertFalse(text.contains("painted") || text.contains("quick") || text.contains("zone-a"), text);
        YamlConfiguration back = new YamlConfiguration();
        back.loadFromString(text);
        Arena r = Arena.read("f1", back.getConfigurationSection("f1"));
        assertEquals(2048, r.x);
        assertEquals(70, r.y);
        assertEquals(30, r.radius);
        // Coordinates come back rounded to two decimals: 1.234 is read as 1.23.
        assertArrayEquals(new double[] {1.23, 64, -3, 90, 0}, r.a);
        assertNull(r.b);
        // Not ready, because start b was never set.
        assertFalse(r.ready());
        // The mode stays "bomb", but bomb() is false while site A is missing.
        assertTrue(r.zones[0] == null && r.zones[1][3] == 3 && "bomb".equals(r.mode) && !r.bomb());
        assertFalse(r.menu);
        // loadout(1) returns side b's list, filled from loadoutB.
        assertEquals(List.of("usp"), r.loadout(1));
        assertArrayEquals(a.portalBox, r.portalBox);
        assertNull(r.portalSign);
        assertEquals("ak47", r.ground.get(0).gun);
        // Reading clamps values: a radius of 2 becomes 8, and an unknown mode falls back to kills.
        back.set("f1.radius", 2);
        back.set("f1.mode", "CTF");
        Arena clamped = Arena.read("f1", back.getConfigurationSection("f1"));
        assertEquals(8, clamped.radius);
        assertEquals("kills", clamped.mode);
    }

    @Test
    void fieldsTakeTheFirstFreeSlot2048Apart() throws Exception {
        try (Run run = new Run()) {
            // f1 takes slot x 0 and q1 slot x 2048; once f1 is deleted, f2 reuses x 0 with the
            // default radius 48, while q1 keeps the cantera map's radius 40.
            String out = run.type("lnl arena create f1", "lnl arena create q1 cantera", "wait 2",
                "lnl arena delete f1", "lnl arena create f2", "lnl arena list");
            assertTrue(out.contains("- q1 at 2048 64 0, radius 40: empty"), out);
            assertTrue(out.contains("- f2 at 0 64 0, radius 48: not ready"), out);
        }
    }

    @Test
    void aMapFactMissingOrNotANumberFails() throws Exception {
        // Only the first n values are taken and spaces are trimmed; extra values are ignored.
        assertArrayEquals(new double[] {-40, 0}, Maps.numbers(" -40, 0, 0, -90", 2));
        // A null fact counts as incomplete; so do fewer values than asked.
        IOException missing = assertThrows(IOException.class, () -> Maps.numbers(null, 1));
        assertTrue(missing.getMessage().contains("incomplete"));
        assertThrows(IOException.class, () -> Maps.numbers("1,2", 3));
        // The message shows the fact lower-cased, so "X" appears as "x".
        IOException bad = assertThrows(IOException.class, () -> Maps.numbers("0,-1,X,gold_block", 3));
        assertTrue(bad.getMessage().contains("not numbers: 0,-1,x,gold_block"), bad.getMessage());
    }

    @Test
    void liquidLinesAreTheOnesBuiltLast() {
        // Water and lava match in any case, with or without the minecraft: prefix or block states,
        // as do waterlogged=true blocks and water cauldrons.
        assertTrue(Maps.liquid("fill ~ ~ ~ ~2 ~ ~2 minecraft:water"));
        assertTrue(Maps.liquid("setblock ~ ~ ~ LAVA replace"));
        assertTrue(Maps.liquid("setblock ~ ~ ~ oak_slab[waterlogged=true]"));
        assertTrue(Maps.liquid("setblock ~ ~ ~ water_cauldron[level=3]"));
        assertTrue(Maps.liquid("setblock ~ ~ ~ minecraft:lava[level=0]"));
        // A plain floor fill and waterlogged=false are not liquid lines.
        assertFalse(Maps.liquid("fill ~-48 ~-1 ~-48 ~48 ~-1 ~48 smooth_stone"));
        assertFalse(Maps.liquid("setblock ~ ~ ~ oak_slab[waterlogged=false]"));
    }
}
