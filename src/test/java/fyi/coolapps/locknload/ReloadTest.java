/*
 * Reload and drop-key tests, each on a fresh Run with no field. set rewrites guns.yml or
 * config.yml and then reloads. Each bar line reads gun, rounds loaded/magazine, rounds carried and
 * fire mode.
 */
package fyi.coolapps.locknload;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** J8 reloading, J9 the drop key, and reloads taking ammunition across stacks. */
class ReloadTest {

    @Test
    void swapReloadsFromAmmoCarriedAndAnEmptyGunReloadsByItself() throws Exception {
        try (Run run = new Run()) {
            run.set("guns:\n  glock: {magazine: 3}\n");
            run.type("connect Alice op", "lnl give glock Alice", "wait 5");
            String swap = run.type("Alice left", "wait 4", "Alice swap", "wait 10");
            assertTrue(swap.contains("[Alice bar] Reloading Glock 18 ["), swap);
            assertTrue(run.type("wait 25").contains("[Alice bar] Glock 18 3/3 | 8 | semi"));
            // Three shots empty the 3-round magazine, and it reloads by itself: 8 carried minus 3
            // leaves 5.
            String empty = run.type("Alice left", "wait 4", "Alice left", "wait 4", "Alice left", "wait 30");
            assertTrue(empty.contains("Reloading Glock 18") && empty.contains("Glock 18 3/3 | 5 | semi"), empty);
            // The ammunition thrown away: nothing to reload from.
            String none = run.type("Alice click 37", "Alice click -999", "wait 5", "Alice left", "wait 4", "Alice swap");
            assertTrue(none.contains("[Alice bar] No 9mm Rounds left."), none);
            run.set(null, "infinite: false", "infinite: true");
            assertTrue(run.type("Alice swap", "wait 30").contains("Glock 18 3/3 | unlimited | semi"));
        }
    }

    @Test
    void reloadTakesAmmoAcrossStacks() throws Exception {
        try (Run run = new Run()) {
            run.set("ammo:\n  9mm: {item: ENDER_PEARL}\n", "give-magazines: 3", "give-magazines: 2");
            String given = run.type("connect Alice op", "lnl give glock Alice", "Alice inv", "wait 5");
            assertTrue(given.contains("1: ENDER_PEARL x16") && given.contains("3: ENDER_PEARL x8"), given);
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < 20; i++) lines.addAll(List.of("Alice left", "wait 4"));
            lines.addAll(List.of("wait 30", "Alice inv"));
            // Twenty shots empty the magazine. The reload takes 16 from slot 1 and 4 from slot 2,
            // which leaves 12 there and slot 3's 8 untouched: 20 carried.
            String out = run.type(lines.toArray(new String[0]));
            assertTrue(out.contains("[Alice bar] Glock 18 20/20 | 20 | semi"), out);
            assertTrue(!out.contains("1: ENDER_PEARL") && out.contains("2: ENDER_PEARL x12") && out.contains("3: ENDER_PEARL x8"), out);
        }
    }

    @Test
    void theDropKeyTakesTheNextGunAndADroppedGunKeepsItsRounds() throws Exception {
        try (Run run = new Run()) {
            run.type("connect Alice op", "lnl give glock Alice", "lnl give usp Alice", "wait 5", "Alice left", "wait 4");
            // Thrown out of the inventory screen, then picked up again.
            String thrown = run.type("Alice click 36", "Alice click -999", "Alice inv", "wait 45", "Alice move 0.5 65 2.5", "wait 5");
            assertFalse(thrown.contains("0: CROSSBOW"), thrown);
            assertTrue(thrown.contains("[Alice bar] Glock 18 19/20 | 60 | semi"), thrown);
            String next = run.type("Alice drop", "wait 2", "Alice state", "Alice inv");
            assertTrue(next.contains("[Alice bar] USP-S 12/12") && next.contains("slot 2,"), next);
            assertTrue(next.contains("0: CROSSBOW x1 \"Glock 18\""), next);
            // With the drop key set to drop, the held gun goes with the mode just picked.
            run.set(null, "drop: switch", "drop: drop");
            String mode = run.type("Alice move 0.5 65 0.5", "Alice slot 0", "wait 5", "Alice right", "Alice drop", "wait 45",
                "Alice move 0.5 65 2.5", "wait 5");
            // The right click switched the Glock to burst before the throw. endsWith checks that
            // the last bar line, after the pick-up, still shows that mode.
            assertTrue(mode.endsWith("[Alice bar] Glock 18 19/20 | 60 | burst\n> wait 0\n"), mode);
        }
    }
}
