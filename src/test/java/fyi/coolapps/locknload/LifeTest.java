/*
 * Covers the plug-in's start, stop, reload and status commands. Each test starts a Run, reads the
 * text it echoes and checks the files it writes to the data folder.
 */
package fyi.coolapps.locknload;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J1-J4: the plug-in's start, stop, reload and status on the stand-in server. */
class LifeTest {

    @Test
    void startWritesTheDefaultsAndShowsTheBanner() throws Exception {
        try (Run run = new Run()) {
            String start = run.type();
            // Typing nothing still starts the server; the output shows the banner and the free
            // edition.
            assertTrue(start.contains("Lock n Load v0.1.4"), start);
            assertTrue(start.contains("free"), start);
            assertFalse(start.contains("Exception"), start);
            assertTrue(Files.isRegularFile(run.data("config.yml")));
            assertTrue(Files.isRegularFile(run.data("guns.yml")));
        }
    }

    @Test
    void stopDisablesCleanly() throws Exception {
        try (Run run = new Run()) {
            // An arena with one spawn on each side lets Alice join and be inside a match when the
            // server stops.
            run.type("lnl arena create alpha", "lnl arena spawn alpha a 0.5 64 -3.5 0", "lnl arena spawn alpha b 0.5 64 3.5 180",
                    "connect Alice", "lnl give usp Alice", "Alice /lnl join alpha", "wait 40");
            String stop = run.stop();
            assertTrue(stop.contains("Disabling LockNLoad"), stop);
            // Stopping the server ends the match and gives Alice back her own items, and the stop
            // writes top.yml.
            assertTrue(stop.contains("[Alice] [LnL] The matches stopped; you got your things back."), stop);
            assertFalse(stop.contains("Exception"), stop);
            assertTrue(Files.isRegularFile(run.data("top.yml")));
        }
    }

    @Test
    void reloadReadsGunsAgain() throws Exception {
        try (Run run = new Run()) {
            assertTrue(run.type("lnl status").contains("Guns loaded 8"));
            // The data folder's guns.yml now holds only glock2. The count rises from 8 to 9, so
            // the shipped guns still load and the file's gun is added to them.
            Files.writeString(run.data("guns.yml"), "guns:\n  glock2:\n    family: pistol\n    ammo: 9mm\n");
            String reload = run.type("lnl reload", "lnl status");
            assertTrue(reload.contains("were read again"), reload);
            assertTrue(reload.contains("Guns loaded 9"), reload);
        }
    }

    @Test
    void statusIsForAdminsAndPlayerCommandsForPlayers() throws Exception {
        try (Run run = new Run()) {
            String status = run.type("lnl status");
            assertTrue(status.contains("Fields 0, players in matches 0"), status);
            assertTrue(status.contains("kept items waiting 0"), status);
            assertTrue(run.type("lnl join").contains("Only a player can do that."));
            // Bob is not an op: status is refused for him, but as a player he gets an [LnL] answer
            // to join.
            String player = run.type("connect Bob", "Bob /lnl status", "Bob /lnl join");
            assertTrue(player.contains("[Bob] [LnL] You may not do that."), player);
            assertTrue(player.contains("[Bob] [LnL]"), player);
        }
    }
}
