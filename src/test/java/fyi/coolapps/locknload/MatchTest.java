/*
 * Tests of the field alpha, run end to end on a server started through Run. folder writes a
 * config.yml with short timings plus the test's arena lines, field starts the server and makes
 * alpha, and join brings players in. Each test types console lines in batches and checks what the
 * server printed for each batch. Two of the tests reopen the same folder in a new Run to check
 * what a restart keeps.
 */
package fyi.coolapps.locknload;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** J24, J25, J28, J32, J34: joining, leaving and playing a match on the field alpha. */
class MatchTest {

    /** Alice's UUID, as an offline server gives it. */
    static final String ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)).toString();

    /** A server folder whose config.yml holds these settings (YAML lines under arena:, then other sections). */
    static File folder(String arena) throws Exception {
        File dir = Files.createTempDirectory("lnl").toFile();
        Path data = dir.toPath().resolve("plugins/LockNLoad");
        Files.createDirectories(data);
        // The test's lines are appended after the fixed keys, so each needs two leading spaces to
        // stay under arena:. Unindented lines such as "announcer: ..." open new sections, and ""
        // leaves only the fixed keys.
        Files.writeString(data.resolve("config.yml"), "arena:\n  auto-maps: false\n  wait-seconds: 0\n"
            + "  countdown-seconds: 1\n  spawn-protection: 0\n" + arena);
        return dir;
    }

    /** The server in that folder with the field alpha made: the start of side a at z -3.5 looks at that of b at z 3.5. */
    static Run field(File dir, String... options) throws Exception {
        Run run = new Run(dir, options);
        run.type("lnl arena create alpha", "lnl arena spawn alpha a 0.5 64 -3.5 0", "lnl arena spawn alpha b 0.5 64 3.5 180");
        return run;
    }

    static Run field(String arena, String... options) throws Exception {
        return field(folder(arena), options);
    }

    /** Each "Name side" connects and joins alpha on that side; the kit menus that open are closed. */
    static String join(Run run, String... players) throws Exception {
        // All players join before any click, and "wait 10" first lets the kit menus open. For
        // "Alice a" the name is Alice and the side is a. The output of the whole batch is
        // returned, so tests can add it to later output.
        List<String> in = new ArrayList<>(), close = new ArrayList<>(List.of("wait 10"));
        for (String p : players) {
            String name = p.split(" ")[0];
            in.addAll(List.of("connect " + name, name + " /lnl join alpha " + p.split(" ")[1]));
            close.add(name + " click 22");
        }
        in.addAll(close);
        return run.type(in.toArray(new String[0]));
    }

    /**
     * Side b puts her at b's start, on Blue, as one of two players, so the match waits. Her own
     * things go to a file named by her offline UUID. After she leaves, a loadout set for alpha
     * fills slots 0 and 1 when she rejoins without naming a field or side.
     */
    @Test
    void joinSavesHisThingsAndArmsHim() throws Exception {
        try (Run run = field("")) {
            run.type("connect Alice", "lnl give usp Alice", "Alice /lnl join alpha b", "wait 25");
            assertTrue(Files.isRegularFile(run.data("arena/players/" + ALICE + ".yml")));
            String in = run.type("Alice inv", "Alice state");
            for (String item : new String[] {"0: CROSSBOW x1 \"AK-47\"", "1: CROSSBOW x1 \"Glock 18\"", "2: CROSSBOW x1 \"Knife\"",
                    "4: COMPASS x1 \"Sides\"", "8: BOOK x1 \"Kits\"", "\"Blue Jacket\"", "lockload_arenas 0.5 64 3.5", "mode ADVENTURE",
                    "tab header: alpha Kills Deaths Ping / Gold - 0 players 0 / Blue - 1 player 0 / Alice 0 0 0"})
                assertTrue(in.contains(item), in);
            assertTrue(run.text().contains("[Alice boss] Waiting for players: 1/2"));
            String own = run.type("Alice /leave", "lnl arena loadout alpha mp5 usp", "Alice /lnl join", "wait 5", "Alice inv");
            assertTrue(own.contains("0: CROSSBOW x1 \"MP5\"") && own.contains("1: CROSSBOW x1 \"USP-S\""), own);
        }
    }

    /**
     * Leaving puts her back at 5 64 5 with the USP-S and without the knife. Quitting mid-match
     * leaves Bob alone, so the match waits. The Run reopened on the same folder must then restore
     * her place and things when she connects.
     */
    @Test
    void leavingGivesEverythingBackAlsoAfterAQuitAndARestart() throws Exception {
        File dir;
        try (Run run = field("")) {
            dir = run.dir;
            run.type("connect Alice", "lnl give usp Alice", "Alice move 5 64 5", "Alice /lnl join", "wait 10");
            String left = run.type("Alice /lnl leave", "wait 5", "Alice state", "Alice inv");
            assertTrue(left.contains("[Alice state] world 5 64 5") && left.contains("0: CROSSBOW x1 \"USP-S\"") && !left.contains("Knife"), left);
            join(run, "Bob b");
            run.type("Alice /lnl join alpha a", "wait 60", "quit Alice");
            assertTrue(run.type("wait 20").contains("[Bob] [LnL] Too few players; the match waits."));
        }
        try (Run again = new Run(dir)) {
            String back = again.type("connect Alice", "wait 5", "Alice state", "Alice inv");
            assertTrue(back.contains("[Alice state] world 5 64 5") && back.contains("0: CROSSBOW x1 \"USP-S\"") && !back.contains("Knife"), back);
        }
    }

    /**
     * With minutes 0.25 the match ends inside "wait 220". With rounds 1 the rotation moves on
     * after one match. A chance of 1.0 makes the first-blood cue certain.
     */
    @Test
    void aMatchRunsFromCountdownToTheNextField() throws Exception {
        File dir = folder("  minutes: 0.25\n  break-seconds: 3\n  spawn-protection: 2\n  rotation: {rounds: 1, maps: [alpha, beta]}\n"
            + "  rewards: {win: ['/lnl give glock {player}']}\nannouncer: {chance: 1.0, sounds: {first_blood: test.cue}}\n");
        // A second field of the other kind (the free tier has one of each), as a quick map would make it.
        Files.writeString(dir.toPath().resolve("plugins/LockNLoad/arenas.yml"), "arenas:\n  beta: {x: 2048, y: 64, z: 0, quick: true,"
            + " a: [2048.5, 64, -3.5, 0, 0], b: [2048.5, 64, 3.5, 180, 0]}\n");
        try (Run run = field(dir)) {
            join(run, "Alice a", "Bob b");
            String start = run.type("wait 50", "Alice move 0.5 64 1.5", "Alice left", "wait 5", "Bob state");
            assertTrue(start.contains("[Alice title]  | 1") && start.contains("[Bob title] Fight! | You are Blue"), start);
            assertTrue(start.contains("[Bob state] lockload_arenas 0.5 64 3.5, look 180 0, health 20,"), start);
            // Yaw 0 from z 1.5 aims along +z at Bob at 3.5. The head kill is first blood, so the
            // cue plays and the bar counts Gold, side a, at 1.
            String kill = run.type("wait 60", "Alice look 0 0", "Alice left", "wait 25");
            assertTrue(kill.contains("[Bob] Alice shot Bob in the head with AK-47"), kill);
            assertTrue(kill.contains("[Alice sound] test.cue") && kill.contains("[Bob boss] Gold 1  |"), kill);
            // Slot 1 is the Glock, and pitch 14 lowers the aim from the head to the body, so the
            // hit lands on the jacket in slot 38. The (?s) flag lets .* cross lines.
            String vest = run.type("wait 60", "Alice slot 1", "wait 10", "Alice look 0 14", "Alice left", "wait 5", "Bob inv");
            assertTrue(vest.matches("(?s).*38: LEATHER_CHESTPLATE x1 [^\\n]*\\| damage [1-9].*"), vest);
            // Gold won 1 - 0, so Alice gets the Glock reward. After the 3 second break both
            // players go to beta, each keeping their side.
            String end = run.type("wait 220");
            assertTrue(end.contains("[Bob title] Gold wins | 1 - 0") && end.contains("[LnL] Gave Glock 18 to Alice."), end);
            assertTrue(end.contains("[Alice] Next: beta in 3s.") && end.contains("[Alice] [LnL] On to beta..."), end);
            assertTrue(end.contains("[Bob] [LnL] You joined beta on Blue."), end);
        }
    }

    /**
     * The kill puts both players on the board. While the server is down, since is set to 1. On
     * restart that start counts as more than three months past, so the board is cleared.
     */
    @Test
    void topFifteenListsTheKillsAndStartsAgainAfterItsMonths() throws Exception {
        File dir;
        try (Run run = field("")) {
            dir = run.dir;
            join(run, "Alice a", "Bob b");
            String top = run.type("wait 50", "Alice move 0.5 64 1.5", "Alice left", "wait 10", "Alice /top15");
            assertTrue(top.contains("[Alice] Top 15 since") && top.contains("1. Alice") && top.contains("2. Bob"), top);
        }
        Path file = dir.toPath().resolve("plugins/LockNLoad/top.yml");
        Files.writeString(file, Files.readString(file).replaceFirst("since: \\d+", "since: 1"));
        try (Run again = new Run(dir)) {
            assertTrue(again.type("top15").contains("Nobody is on the board yet."));
            assertTrue(again.text().contains("starts again: 3 months are over."));
        }
    }

    /**
     * With "--with", "TAB" the board reaches TAB as header and name calls, and the plug-in's own
     * tab header shows "-". Leaving sets both calls back to null.
     */
    @Test
    void theBoardGoesThroughTabWhenItIsThere() throws Exception {
        try (Run run = field("", "--with", "TAB")) {
            String board = join(run, "Alice a", "Bob b") + run.type("wait 20", "Alice state");
            assertTrue(board.contains("[TAB] Alice header=\\n\\nalpha") && board.contains("[TAB] Bob name=Bob") && board.contains("tab header: -"), board);
            String gone = run.type("Alice /leave", "wait 5");
            assertTrue(gone.contains("[TAB] Alice header=null") && gone.contains("[TAB] Alice name=null"), gone);
        }
        // Without hidden names the header is the first thing TAB is asked for.
        try (Run run = field("  hide-names: false\n", "--with", "TAB")) {
            String board = join(run, "Alice a") + run.type("wait 20");
            assertTrue(board.contains("[TAB] Alice header=\\n\\nalpha"), board);
        }
    }
}
