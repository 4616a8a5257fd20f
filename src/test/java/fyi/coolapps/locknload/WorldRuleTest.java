/*
 * Checks WorldRule's EXCEPT and ONLY modes, which match world names regardless of case and
 * surrounding spaces, and its parsing of mode words, where an unknown word or null gives null.
 */
package fyi.coolapps.locknload;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class WorldRuleTest {

    @Test
    void exceptAppliesToWorldsNotListed() {
        // The blank entry must match no world, so "world" still counts as not listed.
        WorldRule r = new WorldRule(WorldRule.Mode.EXCEPT, List.of("lobby", " "));
        assertFalse(r.applies("lobby"));
        assertFalse(r.applies("Lobby"));
        assertTrue(r.applies("world"));
    }

    @Test
    void onlyAppliesToListedWorlds() {
        WorldRule r = new WorldRule(WorldRule.Mode.ONLY, List.of(" PvP "));
        assertTrue(r.applies("pvp"));
        assertFalse(r.applies("world"));
        // An ONLY rule with an empty list applies to no world.
        assertFalse(new WorldRule(WorldRule.Mode.ONLY, List.of()).applies("world"));
    }

    @Test
    void modeWords() {
        assertEquals(WorldRule.Mode.ONLY, WorldRule.mode("only"));
        assertEquals(WorldRule.Mode.EXCEPT, WorldRule.mode("EXCEPT"));
        assertNull(WorldRule.mode("both"));
        assertNull(WorldRule.mode(null));
    }
}
