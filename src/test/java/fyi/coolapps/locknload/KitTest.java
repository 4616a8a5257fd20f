/*
 * Tests the side and kit menus and the rules that keep the two sides even, using MatchTest's field
 * to build an arena run and its join to put players on a side. Each test checks the messages and
 * inventory lines that come back when a player clicks a menu slot, presses a number key or types
 * /lnl side.
 */
package fyi.coolapps.locknload;

import static fyi.coolapps.locknload.MatchTest.field;
import static fyi.coolapps.locknload.MatchTest.join;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** J26, J27: the side menu and the kit menu; the sides' balance and limit. */
class KitTest {

    @Test
    void sidesChangeByCommandCompassAndNumberKey() throws Exception {
        try (Run run = field("")) {
            join(run, "Alice a", "Bob a", "Carl b");
            // Pressing 1 over slot 0 of the Sides menu moves Bob to Blue, which also moves him to
            // the Blue spawn at z 3.5.
            String key = run.type("Bob slot 4", "wait 1", "Bob state", "Bob click 0 key 1", "wait 1", "Bob state");
            assertTrue(key.contains("open: Sides") && key.contains("[Carl] [LnL] Bob went over to Blue."), key);
            assertTrue(key.contains("[Bob state] lockload_arenas 0.5 64 3.5"), key);
            String compass = run.type("Alice slot 3", "Alice slot 4", "Alice right", "Alice click 15", "Alice click 13");
            // Alice is the only player left on Gold, so choosing Gold keeps her there and the side
            // cannot lose her.
            assertTrue(compass.contains("[Alice] [LnL] You stay on Gold.") && compass.contains("[Alice] [LnL] You are the last of your side."), compass);
            String typed = run.type("Carl /lnl side a", "Carl /lnl side x");
            assertTrue(typed.contains("[Carl] [LnL] Carl went over to Gold.") && typed.contains("Use: /lnl side [a|b|auto]"), typed);
        }
    }

    @Test
    void aKitIsGivenNowOrNextLife() throws Exception {
        // spawn-protection is set to 1 for this test.
        try (Run run = field("  spawn-protection: 1\n")) {
            run.type("connect Alice", "Alice /lnl join alpha a", "wait 10");
            String now = run.type("Alice state", "Alice click 12", "wait 1", "Alice inv");
            assertTrue(now.contains("open: Kits") && now.contains("You got Runner.") && now.contains("0: CROSSBOW x1 \"MP5\""), now);
            // Once the match is under way, a kit chosen from the menu is held until the next life.
            // The current inventory still shows the MP5 from Runner.
            String next = run.type("Alice slot 7", "Alice slot 8", "Alice right", "Alice click 0 key 2", "wait 1", "Alice inv");
            assertTrue(next.contains("You get Breacher next life.") && next.contains("0: CROSSBOW x1 \"MP5\""), next);
            // Bob joining lets the match go on; after sixty ticks Alice is in a new life carrying
            // Breacher's M3.
            String life = run.type("connect Bob", "Bob /lnl join", "wait 60", "Alice inv");
            assertTrue(life.contains("0: CROSSBOW x1 \"M3 Super 90\""), life);
        }
    }

    @Test
    void theTeamLimitKeepsSidesClose() throws Exception {
        try (Run run = field("  limit-teams: 1\n")) {
            // With a limit of 1, Bob cannot join Gold after Alice, because that would make it 2 to
            // 0, so he goes to Blue. Carl can then join Gold at 2 to 1, and Dana makes it 2 to 2.
            String joined = join(run, "Alice a", "Bob a", "Carl a", "Dana b");
            assertTrue(joined.contains("[Bob] [LnL] Gold has too many players.") && joined.contains("[Bob] [LnL] You joined alpha on Blue."), joined);
            assertTrue(joined.contains("[Carl] [LnL] You joined alpha on Gold."), joined);
            // Alice moving would leave the sides at 3 to 1, which is more than one apart, so she
            // stays.
            assertTrue(run.type("Alice /lnl side b").contains("[Alice] [LnL] Blue has too many players."));
        }
    }

    @Test
    void unevenSidesAreEvenedAtTheCountdown() throws Exception {
        try (Run run = field("  limit-teams: 0\n")) {
            // With a limit of 0, all three players land on Gold, and when the countdown starts the
            // last one to join, Carl, is moved to Blue.
            String even = join(run, "Alice a", "Bob a", "Carl a") + run.type("wait 15");
            assertTrue(even.contains("[Carl] [LnL] You joined alpha on Gold."), even);
            assertTrue(even.contains("[Alice] [LnL] Carl was moved to Blue to even the sides.") && even.contains("[Carl] [LnL] You were moved to Blue."), even);
        }
    }
}
