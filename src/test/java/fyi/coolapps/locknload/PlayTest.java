/*
 * Fights in a live match on alpha, built on MatchTest.field and join. Each test sets a few arena
 * lines, brings two to four players in and checks what the server printed. The last test calls
 * Board.lay and Font.width directly, with no server.
 */
package fyi.coolapps.locknload;

import static fyi.coolapps.locknload.MatchTest.field;
import static fyi.coolapps.locknload.MatchTest.join;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** J29-J31 on a live match: guns on the ground, the guards, the minimap; the start swap, the knife, the board's columns. */
class PlayTest {

    @Test
    void gunsOnTheGroundAreTakenSwappedAndThrown() throws Exception {
        try (Run run = field("  drop-limit: 1\n")) {
            // Before anyone joins, Op stands at 2.5 64 0.5, puts an MP5 on the ground there, and
            // quits.
            run.type("connect Op op", "Op /lnl arena tp alpha", "Op move 2.5 64 0.5", "Op /lnl arena ground alpha add mp5", "quit Op");
            join(run, "Alice a", "Bob b");
            // Two guns thrown while sneaking: the limit of one takes the first (the AK-47) away.
            run.type("wait 50", "Alice sneak", "Alice drop", "wait 2", "Alice look 270 0", "Alice slot 1", "Alice drop", "wait 2",
                "Alice unsneak", "Alice move 0.5 64 0.5", "wait 40");
            // Walking over her two throws and the ground spot picks up the Glock and the MP5. No
            // AK-47 may show, since drop-limit 1 kept only the later throw.
            String walk = run.type("Alice move 0.5 64 -2.3", "wait 5", "Alice move 1.7 64 -3.5", "wait 5", "Alice move 2.5 64 0.5", "wait 5", "Alice inv");
            assertTrue(walk.contains("[Alice bar] Took Glock 18") && walk.contains("[Alice bar] Took MP5") && !walk.contains("AK-47"), walk);
            // With the MP5 in slot 0 she kills Bob, then walks to where he fell. Sneaking there
            // swaps her Glock for the Glock he dropped.
            String fallen = run.type("Alice move 0.5 64 1.5", "Alice look 0 0", "Alice slot 0", "Alice left", "wait 10", "Alice move 0.5 64 3", "wait 30", "Alice sneak");
            assertTrue(fallen.contains("Alice shot Bob in the head with MP5") && fallen.contains("Sneak to swap Glock 18 for Glock 18")
                && fallen.contains("[Alice bar] Swapped Glock 18 for Glock 18"), fallen);
        }
    }

    @Test
    void theGuardsStopWhatAFightForbids() throws Exception {
        File dir;
        Path kept = Files.createTempFile("stash", ".yml");
        try (Run run = field("  leave-in-round: false\n")) {
            dir = run.dir;
            run.type("connect Alice", "lnl give usp Alice");
            join(run, "Alice a", "Bob b");
            // Splitting on the refusal and taking one away counts it: exactly three commands are
            // refused. /top15 still answers, the knife stays in slot 2, Alice stays in the arena
            // world and Carl is kept out of it.
            String stopped = run.type("connect Carl", "wait 50", "Alice /spawn", "Alice /lnl leave", "Alice /top15", "Alice slot 2",
                "Alice drop", "Alice click 6", "Alice move 0 64 0 world", "Carl move 0.5 64 0.5 lockload_arenas", "Alice inv", "Alice state", "Carl state");
            assertEquals(3, stopped.split("\\[Alice\\] \\[LnL\\] Not during a fight\\.").length - 1, stopped);
            for (String s : new String[] {"[Alice] [LnL] Nobody is on the board yet.", "2: CROSSBOW x1 \"Knife\"", "38: LEATHER_CHESTPLATE",
                    "[Alice state] lockload_arenas", "[Carl state] world", "[Carl] [LnL] The matches' world is only entered through a match."})
                assertTrue(stopped.contains(s), stopped);
            // A crash in the fight: his things are still kept in the stash, and nobody saved him.
            Path stash = run.data("arena/players/" + MatchTest.ALICE + ".yml");
            // The stash is copied before stopping and put back after, so the folder looks as it
            // would after a crash in the fight. Deleting playerdata then leaves the stash as the
            // only source of the USP-S.
            Files.copy(stash, kept, StandardCopyOption.REPLACE_EXISTING);
            run.stop();
            Files.copy(kept, stash);
        }
        for (File f : new File(dir, "playerdata").listFiles()) f.delete();
        try (Run again = new Run(dir)) {
            String back = again.type("connect Alice", "wait 5", "Alice inv");
            assertTrue(back.contains("[Alice] [LnL] Your things are back.") && back.contains("0: CROSSBOW x1 \"USP-S\""), back);
        }
    }

    /**
     * Right-clicking at the ground with stone places nothing, so slot 3 keeps its 3 stone. Bob's
     * knife hit leaves her at 13 health, and she is still at 13 after "wait 200".
     */
    @Test
    void aFighterPlacesNoBlockAndHealsNotByHimself() throws Exception {
        try (Run run = field("")) {
            join(run, "Alice a", "Bob b");
            run.type("wait 50", "Alice move 0.5 64 1.5", "Bob move 0.5 64 3.2", "Bob look 180 0", "Bob slot 2", "Bob left");
            String fight = run.type("give Alice stone 3", "Alice slot 3", "Alice look 0 60", "Alice right", "wait 200", "Alice inv", "Alice state");
            assertTrue(fight.contains("3: STONE x3") && fight.contains("health 13,"), fight);
        }
    }

    @Test
    void aFighterFarBelowTheFieldDiesAndComesBack() throws Exception {
        try (Run run = field("")) {
            join(run, "Alice a", "Bob b");
            String fall = run.type("wait 50", "Bob move 0.5 30 3.5", "wait 40", "Bob state");
            assertTrue(fall.contains("[Alice] Bob died.") && fall.contains("[Bob state] lockload_arenas 0.5 64 3.5,"), fall);
            assertFalse(fall.contains("Exception"), fall);
        }
    }

    @Test
    void theMinimapShowsHisOwnSide() throws Exception {
        try (Run run = field("")) {
            join(run, "Alice a", "Bob a", "Carl b");
            // Slot 40 holds the map. The expected text fixes the two pointers drawn for Alice
            // after her teammate Bob moved to -1.5 64 -3.5, while Carl of side b stays at his
            // start.
            String map = run.type("wait 70", "Bob move -1.5 64 -3.5", "wait 25", "Alice inv");
            assertTrue(map.contains("40: FILLED_MAP x1 \"Map\" (map ") && map.contains("drawn for Alice: GREEN_POINTER 1 -9, RED_POINTER -4 -9)"), map);
        }
    }

    /**
     * While each side stands at the other's start, nothing swaps. Once Carl moves to 0.5 64 0.5,
     * side b no longer stands at a's start, and the starts swap.
     */
    @Test
    void theStartsSwapOnlyWhenOneSideStandsAtTheOther() throws Exception {
        try (Run run = field("  spawn-swap: {cooldown: 1}\n")) {
            join(run, "Alice a", "Bob a", "Carl b", "Dana b");
            String both = run.type("wait 50", "Alice move 0.5 64 3", "Bob move 1 64 3.5", "Carl move 0.5 64 -3", "Dana move 1 64 -3.5", "wait 40");
            assertFalse(both.contains("swapped"), both);
            String one = run.type("Carl move 0.5 64 0.5", "wait 25");
            assertTrue(one.contains("[Carl] [LnL] The starts have been swapped."), one);
        }
    }

    /**
     * From the front, Bob's knife only takes Alice down to 13 health. Once she is turned away, the
     * same stab kills her and moves her one kill to Bob. That gives him 1 own kill plus 1 taken, 2
     * in all, and her earlier shot is his 1 death.
     */
    @Test
    void aKnifeFromBehindKillsAndTakesTheKills() throws Exception {
        try (Run run = field("  spawn-protection: 1\n")) {
            join(run, "Alice a", "Bob b");
            run.type("wait 80", "Alice move 0.5 64 1.5", "Alice left", "wait 10");
            String front = run.type("Bob move 0.5 64 3.2", "Bob look 180 0", "Bob slot 2", "Bob left", "Alice state");
            assertTrue(front.contains("[Alice state] lockload_arenas 0.5 64 1.5,") && front.contains("health 13,"), front);
            String back = run.type("wait 20", "Alice look 180 0", "Bob left", "wait 25", "Bob state");
            assertTrue(back.contains("[Bob] Bob took 1 kills from Alice.") && back.contains("[Alice] Bob knifed Alice (Knife)") && back.contains("Bob 2 1 0"), back);
        }
    }

    @Test
    void theBoardsNumbersEndInOneColumn() {
        List<Board.Row> rows = Arrays.asList(new Board.Row(true, "§c", "Gold", "", "12", "", ""),
            new Board.Row(false, "§c", "Al", "", "3", "14", "250"), new Board.Row(false, "§c", "Bartholomew", "", "12", "0", "7"));
        String[] lines = new Board(null, null).lay("alpha", rows, new String[] {"", "Kills", "Deaths", "Ping"});
        int[] at = {1, 3, 4}, ends = new int[3];
        for (int r = 0; r < 3; r++) {
            String line = lines[at[r]], score = "§c" + rows.get(r).score;
            ends[r] = Font.width(line.substring(0, line.indexOf(score, line.indexOf(rows.get(r).name) + 1) + score.length()));
        }
        assertTrue(ends[0] == ends[1] && ends[1] == ends[2] && Font.width(lines[0]) == Font.width(lines[4]), Arrays.toString(ends));
    }
}
