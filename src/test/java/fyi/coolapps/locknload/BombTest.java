/*
 * Full bomb matches played through Run, which takes console lines, player lines and waits and
 * returns the text they produce. start writes a config with short bomb timings, builds field f1
 * with two sites and switches it to bomb rounds, then joins players to sides a and b in turn.
 * until repeats five-tick waits until an expected text appears. The tests cover planting,
 * detonation, defusing, the half-time swap, wins on time and by elimination, buying in the freeze,
 * and how the bomb passes between attackers.
 */
package fyi.coolapps.locknload;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** J33: bomb rounds on the stand-in server, and the rules they rest on. */
class BombTest {

    /** Starts a server with short bomb settings, a field f1 with sites A (-6 64 6) and B (6 64 -6), the players joined. */
    private static Run start(int toWin, String... players) throws Exception {
        File dir = Files.createTempDirectory("lnl").toFile();
        File data = new File(dir, "plugins/LockNLoad");
        data.mkdirs();
        // The config is written before Run starts so the plugin reads it on enable; auto-maps is
        // off so f1 is the only field.
        Files.writeString(new File(data, "config.yml").toPath(), "arena:\n  auto-maps: false\n"
            + "  countdown-seconds: 1\n  wait-seconds: 1\n  bomb:\n    timer: 5\n    plant-seconds: 0.5\n"
            + "    defuse-seconds: 0.5\n    round-seconds: 10\n    freeze-seconds: 2\n    menu-seconds: 2\n"
            + "    rounds-to-win: " + toWin + "\n    round-break: 1\n    swap-sides: true\n    join-seconds: 1\n");
        Run run = new Run(dir);
        // The stone floor at y 63 puts players on y 64; the first player, connected as op, stands
        // on each site in turn, because zone takes the player's own position.
        run.type("lnl arena create f1", "execute in lockload_arenas run fill -16 63 -16 16 63 16 stone",
            "lnl arena spawn f1 a -10 64 0 270", "lnl arena spawn f1 b 10 64 0 90", "connect " + players[0] + " op",
            players[0] + " /lnl arena tp f1", players[0] + " move -6 64 6", players[0] + " /lnl arena zone f1 a 2",
            players[0] + " move 6 64 -6", players[0] + " /lnl arena zone f1 b 2", "lnl arena mode f1 bomb");
        for (int i = 0; i < players.length; i++) {
            if (i > 0) run.type("connect " + players[i]);
            // Even indexes join side a and odd ones side b, so with four players Alice and Carol
            // are a, Bob and Dave b.
            run.type(players[i] + " /lnl join f1 " + (i % 2 == 0 ? "a" : "b"));
        }
        return run;
    }

    /** Waits five ticks at a time until the text comes; gives all that came. */
    private static String until(Run run, String text) throws Exception {
        return until(run, "", text);
    }

    /** The same, after what already came. */
    private static String until(Run run, String had, String text) throws Exception {
        StringBuilder out = new StringBuilder(had);
        // At most 200 waits of five ticks, 1000 ticks in all; the failure message carries
        // everything collected.
        for (int i = 0; i < 200 && out.indexOf(text) < 0; i++) out.append(run.type("wait 5"));
        assertTrue(out.indexOf(text) >= 0, "no " + text + " in " + out);
        return out.toString();
    }

    private static String carrier(String out) {
        // Takes the player name from a line such as "[Carol] [LnL] You carry the bomb".
        Matcher m = Pattern.compile("\\[(\\w+)\\] \\[LnL\\] You carry the bomb").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void aWholeBombMatch() throws Exception {
        try (Run run = start(3, "Alice", "Bob", "Carol", "Dave")) {
            String out = until(run, "Bomb match! First side to win 3 rounds.");
            assertTrue(out.contains("[Alice title] Round 1 | Attack: plant the bomb"), out);
            assertTrue(out.contains("[Bob title] Round 1 | Defend the sites"), out);
            String c = carrier(out);
            // The bomb goes to an attacker, and side a attacks first.
            assertTrue(c.equals("Alice") || c.equals("Carol"), c);
            out = run.type("Alice move -8 64 0", "Alice state", "Alice near 20", c + " inv");
            // Alice's move had no effect during the freeze: she is still at her start, -10 64 0.
            assertTrue(out.contains("[Alice state] lockload_arenas -10 64 0"), out);
            assertTrue(out.contains("TEXT_DISPLAY -5.5 64.03 6.5: A") && out.contains("TEXT_DISPLAY 6.5 64.03 -5.5: B"), out);
            // The bomb sits in hotbar slot 7.
            assertTrue(out.contains("[" + c + " inv] 7: FIREWORK_STAR x1 \"Bomb\""), out);
            // At Go! the boss bar shows the full round time of 10 seconds.
            assertTrue(until(run, "Go!").contains("[Bob boss] Gold 0  |  0:10  |  0 Blue"));

            // Round 1: planted at A, the late joiner sits out, the bomb goes off.
            run.type(c + " move -6 64 6", c + " slot 7", c + " use");
            out = until(run, "planted the bomb at site A!");
            assertTrue(out.contains("[" + c + " bar] Planting..."), out);
            out = run.type("Alice move -10 64 -10", "Carol move -12 64 -10", "connect Eve", "Eve /lnl join f1 b", "wait 10", "Eve state");
            assertTrue(out.contains("[Eve] [LnL] You joined during a round; you play from the next one."), out);
            assertTrue(out.contains("mode SPECTATOR"), out);
            out = until(run, "won the round");
            assertTrue(out.contains("[Bob sound] minecraft:block.note_block.bit"), out);
            // The boss bar counts the planted bomb down to 0:0 before it goes off.
            assertTrue(out.contains("[Dave boss] Gold 0  |  Bomb planted 0:0"), out);
            assertTrue(out.contains("[Bob] [LnL] Gold won the round (the bomb went off). 1 - 0"), out);

            // Round 2: planted at B, Bob holds use on it.
            c = carrier(until(run, "Go!"));
            // Bob stands beside site B and looks 29 degrees down at the planted bomb, so his use
            // lands on it; the 30-tick wait covers the 0.5-second defuse.
            run.type(c + " move 6 64 -6", c + " slot 7", c + " use", "Bob move 9.5 64 -5.5", "Bob look 90 29");
            until(run, "planted the bomb at site B!");
            out = run.type("Bob use", "wait 30");
            assertTrue(out.contains("[Bob bar] Defusing..."), out);
            assertTrue(out.contains("[Alice] [LnL] Bob defused the bomb!"), out);
            assertTrue(out.contains("[Alice] [LnL] Blue won the round (the bomb was defused). 1 - 1"), out);

            // Round 3: the sides swap; nobody plants, so the defenders win on time.
            out = until(run, out, "Half time: the sides swap.");
            out = until(run, out, "Round 3 | Defend");
            // Eve, who joined side b, now attacks after the swap.
            assertTrue(out.contains("[Eve title] Round 3 | Attack: plant the bomb"), out);
            assertTrue(out.contains("[Alice title] Round 3 | Defend the sites"), out);
            out = until(run, "won the round");
            // With no plant within the 10-second round, the defenders take it.
            assertTrue(out.contains("[Alice] [LnL] Blue won the round (time ran out). 1 - 2"), out);

            // Round 4: Alice knifes the three attackers from behind; the match is won at 3.
            until(run, "Go!");
            // Alice stands at -12 64 0 facing yaw 270 with the knife in slot 2, and each left
            // click takes out one attacker in front of her.
            out = run.type("Alice move -12 64 0", "Alice look 270 0", "Alice slot 2", "Alice left", "wait 2",
                "Alice left", "wait 2", "Alice left", "wait 2");
            assertTrue(out.contains("[Alice] [LnL] Blue won the round (the other side is out). 1 - 3"), out);
            out = until(run, "won the match");
            // The third round for Blue ends the match.
            assertTrue(out.contains("[Bob] [LnL] Blue won the match, Gold 1 - 3 Blue."), out);
        }
    }

    @Test
    void roundsAreWonByTheBombOnceItIsPlantedAndByTheSideLeftStanding() throws Exception {
        // With only Alice and Bob, Alice is side a's only attacker.
        try (Run run = start(3, "Alice", "Bob")) {
            until(run, "Go!");
            run.type("Alice move -6 64 6", "Alice slot 7", "Alice use");
            until(run, "planted the bomb at site A!");
            // The attackers out after the plant: the bomb still decides.
            String out = run.type("Bob move -8 64 6", "Bob look 270 0", "Bob slot 2", "Bob left", "wait 2");
            assertTrue(out.contains("[Bob] Bob knifed Alice (Knife)"), out);
            assertFalse(out.contains("won the round"), out);
            out = until(run, "won the round");
            assertTrue(out.contains("[Bob] [LnL] Gold won the round (the bomb went off). 1 - 0"), out);
            // The defenders out before a plant: the attackers win.
            until(run, "Go!");
            // Here Alice knifes Bob at his start before any plant, so Gold wins by elimination.
            out = run.type("Alice move 12 64 0", "Alice look 90 0", "Alice slot 2", "Alice left", "wait 2");
            assertTrue(out.contains("[Bob] [LnL] Gold won the round (the other side is out). 2 - 0"), out);
        }
    }

    @Test
    void setsAreBoughtDuringTheFreezeAndTheFirstSecondsOnly() throws Exception {
        try (Run run = start(3, "Alice", "Bob")) {
            until(run, "Bomb match!");
            // A click on menu slot 10 with key 1 during the freeze buys a set.
            String out = run.type("Alice click 10 key 1");
            assertTrue(out.contains("[Alice] [LnL] You got"), out);
            // Shots in the freeze neither hurt nor wear the vest.
            out = run.type("Alice sneak", "Alice look 270 2", "Alice left", "wait 4", "Alice look 270 2", "Alice left", "wait 4", "Bob inv");
            // Bob's jacket still shows its full 30% line after two freeze-time hits.
            assertTrue(out.contains("\"Blue Jacket\" | Takes 30% off hits to the body\n"), out);
            until(run, "Go!");
            // Fifty ticks after Go!, beyond the buying time, the click is refused and the purchase
            // is put off until the next round.
            out = run.type("wait 50", "Bob click 10 key 1");
            assertTrue(out.contains("next round."), out);
            assertFalse(out.contains("[Bob] [LnL] You got"), out);
        }
    }

    @Test
    void theBombIsNeverLostWithItsCarrier() throws Exception {
        try (Run run = start(3, "Alice", "Bob", "Carol")) {
            String c = carrier(until(run, "Bomb match!"));
            // Of the two attackers, other is the one not carrying the bomb.
            String other = c.equals("Alice") ? "Carol" : "Alice";
            until(run, "Go!");
            // other is moved clear first, so Bob's knife from behind hits only the carrier at side
            // a's start.
            String out = run.type(other + " move -10 64 4", "Bob move -12 64 0", "Bob look 270 0", "Bob slot 2",
                "Bob left", "wait 2");
            assertTrue(out.contains("[" + other + "] [LnL] " + c + " dropped the bomb."), out);
            // A defender on it does not take it; an attacker does.
            out = run.type("Bob move -10 64 0", "wait 25", "Bob inv", "Bob move -12 64 0", other + " move -10 64 0", "wait 25");
            assertFalse(out.contains("[Bob inv] 7"), out);
            assertTrue(out.contains("[" + other + "] [LnL] You carry the bomb."), out);
            assertTrue(out.contains("[" + c + "] [LnL] " + other + " picked up the bomb."), out);
            // Leaving drops it too.
            out = run.type(other + " /lnl leave", other + " inv");
            assertTrue(out.contains("[" + c + "] [LnL] " + other + " dropped the bomb."), out);
            assertTrue(out.contains("[" + other + " inv] empty"), out);
        }
    }
}
