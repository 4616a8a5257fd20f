/*
 * Runs the /lnl arena admin commands, and a few others, through Run, which takes console lines,
 * player lines and waits and returns the text they produce, then checks the replies, positions and
 * the saved arenas.yml. The tests cover listing, fields built from bundled maps and the free
 * tier's limit, starts, teleport, radius, ending and kicking, bomb mode and its sites, kit menus,
 * loadouts and ground guns, portals, map building by a separate plug-in, the next-map rotation,
 * and the message sent to another plug-in about the matches' world.
 */
package fyi.coolapps.locknload;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J14-J23: the admin's /lnl arena commands on the stand-in server. */
class FieldsTest {

    /** A plain field f1 with both starts. */
    private static final String[] READY = {"lnl arena create f1", "lnl arena spawn f1 a -10 64 0 270",
        "lnl arena spawn f1 b 10 64 0 90"};

    @Test
    void listShowsEachFieldWithPlaceRadiusAndState() throws Exception {
        try (Run run = new Run()) {
            assertTrue(run.type("lnl arena").contains("No fields yet."));
            String out = run.type("lnl arena create f1", "lnl arena list");
            assertTrue(out.contains("Fields in lockload_arenas:"), out);
            // A new field takes slot 0 64 0 with radius 48, and it is not ready until both starts
            // are set.
            assertTrue(out.contains("- f1 at 0 64 0, radius 48: not ready"), out);
        }
    }

    @Test
    void mapsAreBuiltByCommandsAndTheFreeTierHasOneOfEachKind() throws Exception {
        try (Run run = new Run()) {
            // With no config written, the bundled maps are built automatically within 300 ticks;
            // the fill then counts the first field's smooth_stone floor, 9408 cells of the 97 by
            // 97 square.
            String auto = run.type("wait 300", "lnl arena list",
                "execute in lockload_arenas run fill -48 63 -48 48 63 48 stone replace smooth_stone");
            assertTrue(auto.contains("Field zoco is built from zoco."), auto);
            assertTrue(auto.contains("- escarcha at 2048 64 0, radius 32: empty"), auto);
            assertTrue(auto.contains("Successfully filled 9408 block(s)"), auto);
            String more = run.type("lnl arena create all", "lnl arena create r ribera", "lnl arena create second");
            assertTrue(more.contains("Every free map has its field already."), more);
            // Counts how many times the refusal appears: both ribera and second must be refused.
            assertEquals(2, more.split("The free version has one field of each kind").length - 1, more);
            // After zoco is deleted, its map can be built again under a new name, in the freed
            // slot 0.
            String again = run.type("lnl arena delete zoco", "lnl arena create mine zoco", "wait 2", "lnl arena list");
            assertTrue(again.contains("Field mine is built from zoco."), again);
            assertTrue(again.contains("- mine at 0 64 0, radius 48: empty"), again);
        }
    }

    @Test
    void aFieldMadeFromAMapKeepsItsStartAndLoadoutAcrossAReload() throws Exception {
        try (Run run = new Run()) {
            run.type("wait 300", "lnl arena delete escarcha", "lnl arena delete zoco", "lnl arena create loma escarcha", "wait 100",
                "lnl arena loadout loma scout", "connect Op op", "Op /lnl arena tp loma", "Op move 20.5 64 0.5", "Op /lnl arena spawn loma b");
            String out = run.type("lnl reload", "wait 300", "connect Bo", "Bo /lnl join loma b", "wait 10", "Bo state", "Bo inv");
            // After the reload the field is not built again, and Bo starts at Op's spot with the
            // scout crossbow in slot 0.
            assertFalse(out.contains("built again"), out);
            assertTrue(out.contains("[Bo state] lockload_arenas 20.5 64 0.5,") && out.contains("0: CROSSBOW x1 \"Scout\""), out);
        }
    }

    @Test
    void spawnSetsTheStartsWithinTheRadius() throws Exception {
        try (Run run = new Run()) {
            // No coordinates from the console gives the usage text, x 100 is beyond the radius of
            // 48, Alice is refused outside the matches' world, and after tp her own position sets
            // start b.
            String out = run.type("lnl arena create f1", "lnl arena spawn f1 a", "lnl arena spawn f1 a 100 64 0",
                "lnl arena spawn f1 a -10 64 0 270", "connect Alice op", "Alice /lnl arena spawn f1 b",
                "Alice /lnl arena tp f1", "Alice /lnl arena spawn f1 b");
            assertTrue(out.contains("[LnL] Use: /lnl arena"), out);
            assertTrue(out.contains("Stand on f1, within 48 of its centre."), out);
            assertTrue(out.contains("[LnL] The start of Gold on f1 is set."), out);
            assertTrue(out.contains("[Alice] [LnL] Stand in the matches' world to set a spot of f1."), out);
            assertTrue(out.contains("[Alice] [LnL] The start of Blue on f1 is set."), out);
            assertTrue(out.contains("[Alice] f1 is ready."), out);
        }
    }

    @Test
    void tpRadiusEndKickAndDelete() throws Exception {
        try (Run run = new Run()) {
            run.type(READY);
            String out = run.type("lnl arena tp f1", "connect Alice op", "Alice /lnl arena tp f1", "Alice state",
                "lnl arena radius f1 big", "lnl arena radius f1 4", "lnl arena end f1", "lnl arena kick Bob");
            assertTrue(out.contains("[LnL] Only a player can do that."), out);
            assertTrue(out.contains("[Alice state] lockload_arenas 0.5 64 0.5"), out);
            assertTrue(out.contains("f1 has radius 8 now."), out);
            assertTrue(out.contains("f1 has no match running."), out);
            assertTrue(out.contains("Bob is not in a match."), out);
            // After 400 ticks the match has started: deletion is refused while players are in, end
            // sends them out, and the last delete finds no field.
            String match = run.type("connect Bob", "Alice /lnl join f1", "Bob /lnl join f1", "wait 400",
                "lnl arena delete f1", "lnl arena end f1", "lnl arena kick Bob", "lnl arena kick Alice",
                "lnl arena delete f1", "lnl arena delete f1");
            assertTrue(match.contains("f1 has players in it."), match);
            assertTrue(match.contains("The match on f1 was ended."), match);
            assertTrue(match.contains("[Bob] [LnL] You were sent out of the match."), match);
            assertTrue(match.contains("Field f1 deleted."), match);
            assertTrue(match.contains("There is no field f1."), match);
        }
    }

    @Test
    void modeBombNeedsBothZones() throws Exception {
        try (Run run = new Run()) {
            run.type(READY);
            // The first bomb attempt fails with no sites; once both are set, bomb mode is accepted
            // and the list tags the field [bomb].
            String out = run.type("lnl arena mode f1 ctf", "lnl arena mode f1 bomb", "lnl arena zone f1 a",
                "connect Alice op", "Alice /lnl arena zone f1 a", "Alice /lnl arena tp f1",
                "Alice move -20.5 64 5.5", "Alice /lnl arena zone f1 a", "Alice move 20.5 64 5.5",
                "Alice /lnl arena zone f1 b 6", "lnl arena mode f1 bomb", "lnl arena list");
            assertTrue(out.contains("f1 needs both bomb sites first"), out);
            assertTrue(out.contains("[Alice] [LnL] Stand on f1, within 48 of its centre."), out);
            assertTrue(out.contains("Site B of f1 set, radius 6."), out);
            assertTrue(out.contains("f1 now plays bomb rounds."), out);
            assertTrue(out.contains("radius 48: empty [bomb]"), out);
        }
    }

    @Test
    void menuLoadoutAndGround() throws Exception {
        try (Run run = new Run()) {
            run.type(READY);
            // "maybe" is not a menu value and gives the usage text, a loadout with no usable gun
            // is refused, and "b usp" sets side b's loadout only; ground add needs a player
            // standing on the field.
            String out = run.type("lnl arena menu f1 maybe", "lnl arena menu f1 off", "lnl arena loadout f1 nothing",
                "lnl arena loadout f1 ak47,glock", "lnl arena loadout f1 b usp", "lnl arena ground f1 add ak47",
                "connect Alice op", "Alice /lnl arena tp f1", "Alice /lnl arena ground f1 add nothing",
                "Alice /lnl arena ground f1 add ak47", "lnl arena list", "lnl arena ground f1 clear");
            assertTrue(out.contains("[LnL] Use: /lnl arena"), out);
            assertTrue(out.contains("f1 has no kit menu now."), out);
            assertTrue(out.contains("None of those is a gun that can be used."), out);
            assertTrue(out.contains("f1 gives: AK-47, Glock 18"), out);
            assertTrue(out.contains("f1 gives Blue: USP-S"), out);
            assertTrue(out.contains("[LnL] Only a player can do that."), out);
            assertTrue(out.contains("There is no gun nothing."), out);
            assertTrue(out.contains("empty [1 ground guns]"), out);
            assertTrue(out.contains("The ground of f1 is cleared."), out);
            // The settings are written to arenas.yml in the data folder.
            String kept = Files.readString(run.data("arenas.yml"));
            assertTrue(kept.contains("menu: false") && kept.contains("- usp"), kept);
        }
    }

    @Test
    void walkingIntoABuiltPortalJoinsAndItsSignShowsTheState() throws Exception {
        try (Run run = new Run()) {
            run.type(READY);
            String out = run.type("lnl arena portal f1", "connect Alice op", "Alice /lnl arena portal f1 build nope",
                "Alice /lnl arena portal f1 build arco", "wait 25", "Alice near");
            assertTrue(out.contains("[LnL] Only a player can set a portal."), out);
            assertTrue(out.contains("Portal styles: arco, anillo, ruinas, templo"), out);
            assertTrue(out.contains("The arco portal leads to f1."), out);
            assertTrue(out.contains("[Alice near] TEXT_DISPLAY 0.5 68.25 2.7: f1 / 0 waiting"), out);
            // Walking into the portal at 0.5 65 4.5 joins f1 at either start, and the sign Bob
            // sees now counts one waiting.
            String in = run.type("Alice move 0.5 65 4.5", "wait 25", "Alice state", "connect Bob", "Bob near");
            assertTrue(in.contains("[Alice] [LnL] You joined f1 on "), in);
            assertTrue(in.contains("[Alice state] lockload_arenas -10 64 0") || in.contains("[Alice state] lockload_arenas 10 64 0"), in);
            assertTrue(in.contains("[Bob near] TEXT_DISPLAY 0.5 68.25 2.7: f1 / 1 waiting"), in);
            // Back in the portal after leaving, he is not sent again until he steps out and in.
            String back = run.type("Alice move 9 64 0 lockload_arenas", "Alice /lnl leave", "wait 1", "Alice move 0.6 65 4.5", "wait 5", "Alice state");
            assertTrue(back.contains("[Alice state] world 0.6 65 4.5") && !back.contains("You joined"), back);
        }
    }

    @Test
    void mapIsHandedToBlocktown() throws Exception {
        try (Run run = new Run()) {
            // Without the map-building plug-in, map is refused.
            String out = run.type("lnl arena create f1", "connect Alice op", "Alice /lnl arena map f1 40");
            assertTrue(out.contains("[Alice] [LnL] Building maps needs the Blocktown plug-in."), out);
        }
        try (Run run = new Run("--with", "Blocktown")) {
            String out = run.type("lnl arena create f1", "connect Alice op", "Alice /lnl arena map f1",
                "Alice /lnl arena map f1 40 island", "wait 10", "lnl arena list");
            assertTrue(out.contains("Use: /lnl arena map <field> [size] [flat|island]"), out);
            assertTrue(out.contains("Building a map of radius 26 for f1..."), out);
            assertTrue(out.contains("[Alice] [Blocktown] Built a round floor 40 wide"), out);
            assertTrue(out.contains("in lockload_arenas"), out);
            assertTrue(out.contains("- f1 at 0 64 0, radius 26: not ready"), out);
        }
    }

    @Test
    void nextmapMovesTheRotationOn() throws Exception {
        try (Run run = new Run()) {
            run.type(READY);
            String out = run.type("lnl nextmap", "lnl nextmap nowhere", "lnl arena create q1 cantera", "wait 2",
                "lnl nextmap", "connect Alice", "Alice /lnl join", "wait 30", "lnl nextmap", "wait 30", "Alice state");
            assertTrue(out.contains("No ready field to move on to."), out);
            assertTrue(out.contains("There is no field nowhere."), out);
            assertTrue(out.contains("[LnL] Next map: f1"), out);
            assertTrue(out.contains("[Alice] [LnL] On to q1..."), out);
            // x 2016 or 2080 are q1's starts either side of its centre at 2048.
            assertTrue(out.contains("[Alice state] lockload_arenas 2016 64 0") || out.contains("[Alice state] lockload_arenas 2080 64 0"), out);
        }
    }

    @Test
    void gankGuardIsToldOnceThenWarned() throws Exception {
        try (Run run = new Run("--with", "GankGuard")) {
            // Within 60 ticks of the field being made, the other plug-in is told to leave the
            // matches' world alone, and it adds the world without a warning.
            String told = run.type("lnl arena create f1", "wait 60");
            assertTrue(told.contains("GankGuard is told to leave the matches' world alone (gankguard world add lockload_arenas)"), told);
            assertTrue(told.contains("[GankGuard] lockload_arenas added to the worlds list"), told);
            assertFalse(told.contains("WARNING"), told);
            // Once the world is taken off that list by hand, a reload warns instead of telling it
            // again.
            String warned = run.type("gankguard world remove lockload_arenas", "lnl reload");
            assertFalse(warned.contains("is told"), warned);
            assertTrue(warned.contains("WARNING: GankGuard also works in the matches' world (lockload_arenas)"), warned);
        }
    }
}
