/*
 * Drives the plug-in through a scripted server session: each test builds a Run, types player and
 * server commands into it, and checks the echoed text for bars, sounds, health and inventory
 * lines. The facing helper gives every test the same start, with Alice armed and Bob standing in
 * her line of fire, so the health numbers can be worked out from the shots alone. Bob keeps his
 * wounds from one shot to the next, so each expected health is what is left after all the earlier
 * hits in that test.
 */
package fyi.coolapps.locknload;

import static fyi.coolapps.locknload.GunsTest.STRAIGHT;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** J6 firing, J7 secondary and modes, J12 bullets and the world, J13 guard rails, and the rules under them. */
class FiringTest {

    /** Alice with a straight Glock at the spawn, Bob six blocks in front of her. */
    private static Run facing(String guns, String... config) throws Exception {
        // The Mobpocalypse option is passed on every run built here, so the later "mob ZOMBIE"
        // commands have something to spawn.
        Run run = new Run("--with", "Mobpocalypse");
        run.set(guns, config);
        // The final five-tick wait lets the join, the gift and Bob's move settle before any test
        // fires.
        run.type("connect Alice op", "connect Bob", "lnl give glock Alice", "Bob move 0.5 65 6.5", "wait 5");
        return run;
    }

    @Test
    void aBulletFliesAndHurtsWhatIsInFront() throws Exception {
        try (Run run = facing(STRAIGHT)) {
            String shot = run.type("Alice left", "Bob state", "wait 1", "Bob state");
            assertTrue(shot.contains("[Alice bar] Glock 18 19/20 | 60 | semi"), shot);
            // Dealt on the next tick: a head shot, 6 x 0.5 x 4.
            assertTrue(shot.contains("health 20,") && shot.contains("health 8,"), shot);
            // Bob steps to the side, so this shot reaches the zombie forty blocks away instead of
            // him. The status line taken mid-flight shows that the bullet is still travelling, not
            // dealt at once.
            String far = run.type("Bob move 5.5 65 0.5", "mob ZOMBIE 0.5 65 40.5", "wait 4", "Alice left", "lnl status", "wait 3");
            assertTrue(far.contains("bullets flying 1 from 1"), far);
            assertTrue(far.contains("[Alice sound] minecraft:entity.arrow.hit_player"), far);
            // The zombie is shot twice at four blocks, and "near" is asked at the end. The
            // assertion then finds no zombie, which proves that two Glock hits kill it.
            String dead = run.type("mob ZOMBIE 0.5 65 4.5", "wait 4", "Alice left", "wait 4", "Alice left", "wait 4", "Alice near 5");
            assertFalse(dead.contains("near] ZOMBIE") || dead.contains("Exception"), dead);
        }
    }

    @Test
    void damageGoesByZoneAndFallsOffWithDistance() throws Exception {
        try (Run run = facing(STRAIGHT)) {
            // The health totals run down across shots: 20 minus 3 for the chest leaves 17, minus
            // 3.75 for the stomach leaves 13.25, and minus 2.25 for the legs leaves 11.
            String chest = run.type("Alice look 0 5", "Alice left", "wait 4", "Bob state");
            assertTrue(chest.contains("health 17,"), chest);
            String stomach = run.type("Alice look 0 8", "Alice left", "wait 4", "Bob state");
            assertTrue(stomach.contains("health 13.25,"), stomach);
            String legs = run.type("Alice look 0 12", "Alice left", "wait 4", "Bob state");
            assertTrue(legs.contains("health 11,"), legs);
            // A head shot from 42 blocks: 12 times 0.75 of the Glock's falloff from 24 to 60 blocks.
            String far = run.type("Bob move 0.5 65 42.5", "Alice look 0 0", "Alice left", "wait 4", "Bob state");
            assertTrue(far.contains("health 1.94,"), far);
        }
    }

    @Test
    void semiWaitsForTheRateAndABurstFiresThree() throws Exception {
        try (Run run = facing(STRAIGHT)) {
            // Bob stands off the line of fire, so only the magazine count changes from here on.
            run.type("Bob move 5.5 65 0.5", "Alice left");
            // 400 rounds a minute: three ticks apart.
            assertFalse(run.type("wait 2", "Alice left").contains("18/20"));
            assertTrue(run.type("wait 2", "Alice left").contains("18/20"));
            // The right click turns the Glock to burst, and one left click then starts a burst of
            // three: the first round shows 17 at once.
            String burst = run.type("Alice right", "wait 3", "Alice left");
            assertTrue(burst.contains("| burst") && burst.contains("17/20"), burst);
            assertFalse(run.type("wait 2").contains("16/20"));
            assertTrue(run.type("wait 1").contains("16/20"));
            // Two more rounds follow, three ticks apart, so 15 is the last count. 14 never appears
            // because a burst stops after three rounds.
            String rest = run.type("wait 3", "wait 10");
            assertTrue(rest.contains("15/20") && !rest.contains("14/20"), rest);
        }
    }

    @Test
    void rightClickZoomsSwitchesModesAndFitsSilencers() throws Exception {
        try (Run run = facing(null)) {
            run.type("Alice slot 8", "lnl give scout Alice", "lnl give usp Alice", "lnl give mp5 Alice", "Alice slot 2", "wait 5");
            // Bob at point-blank: the click touches him, then uses the gun.
            String zoom = run.type("Bob move 0.5 65 2.5", "Alice right", "wait 10", "Alice right", "wait 10", "Alice right");
            assertTrue(zoom.contains("Scout 10/10 | 30 | semi | x1.4") && zoom.contains("| x1.8"), zoom);
            assertTrue(zoom.endsWith("[Alice bar] Scout 10/10 | 30 | semi\n> wait 0\n"), zoom);
            // Fitting the silencer takes time, so the test waits forty ticks before it reads the
            // bar.
            String silencer = run.type("Alice slot 4", "wait 5", "Alice right", "wait 40");
            assertTrue(silencer.contains("Fitting a silencer to USP-S"), silencer);
            assertTrue(silencer.contains("[Alice bar] USP-S 12/12 | 36 | semi | silenced"), silencer);
            // On the MP5, a swap while sneaking switches the fire mode; a right click on this gun
            // is for something else.
            assertTrue(run.type("Alice slot 6", "wait 5", "Alice sneak", "Alice swap").contains("MP5 30/30 | 150 | burst"));
        }
    }

    @Test
    void bulletsPierceBreakAndExplode() throws Exception {
        // The USP is given an explosion here. That USP is used only in the last step, so the Glock
        // shots before it are unchanged.
        try (Run run = facing(STRAIGHT + "  usp: {explosion: {power: 2.0}}\n")) {
            // Through glass (hardness 0.3 against the Glock's 1): 12 x 0.7.
            assertTrue(run.type("setblock 0 66 3 glass", "Alice left", "wait 4", "Bob state").contains("health 11.6,"));
            // Oak planks stop the bullet: Bob's health is the same 11.6 as after the glass shot.
            assertTrue(run.type("setblock 0 66 3 oak_planks", "Alice left", "wait 4", "Bob state").contains("health 11.6,"));
            // With GLASS on the break list, a shot at the glass destroys it. The following
            // setblock to air then fails because the block is already air.
            run.set(null, "break-blocks: []", "break-blocks: [GLASS]");
            run.type("Bob move 5.5 65 0.5", "setblock 0 66 3 glass", "wait 4", "Alice left", "wait 4");
            assertTrue(run.type("setblock 0 66 3 air").contains("Could not set the block"));
            // The zombie takes the exploding USP round, and the test listens for both the blast
            // and the hit sound.
            String boom = run.type("lnl give usp Alice", "mob ZOMBIE 0.5 65 8.5", "Alice slot 2", "wait 5", "Alice left", "wait 4");
            assertTrue(boom.contains("[Alice sound] minecraft:entity.generic.explode"), boom);
            assertTrue(boom.contains("[Alice sound] minecraft:entity.arrow.hit_player"), boom);
        }
    }

    @Test
    void refusalsShowOnTheBar() throws Exception {
        // A name no other test uses: the plug-in keeps a player's client kind for a minute.
        System.setProperty("locknload.clientKind", "Steve:bedrock");
        try (Run run = facing(null)) {
            // Steve gets the Bedrock refusal because of the system property. Alice has no pro
            // access, so both the RPG and the Glock given with "*" are refused before any shot,
            // and no hit sound appears.
            String out = run.type("connect Steve", "lnl give glock Steve", "lnl give rpg Alice", "lnl give glock Alice *",
                    "mob ZOMBIE 0.5 65 10.5 mark", "Bob move 5.5 65 0.5", "Alice slot 2", "wait 5", "Alice left", "Steve left",
                    "Alice slot 4", "wait 5", "Alice left", "wait 4");
            assertTrue(out.contains("[Alice bar] RPG-7 needs pro."), out);
            assertTrue(out.contains("[Alice bar] Glock 18 needs pro.") && !out.contains("hit_player"), out);
            assertTrue(out.contains("[Steve bar] Guns do not work on Bedrock clients.") && !out.contains("[Steve bar] Glock"), out);
            // Switching the world rule from except to only puts this world outside the allowed
            // set, so even the plain gun in slot 0 is refused.
            run.set(null, "  mode: except", "  mode: only");
            assertTrue(run.type("Alice slot 0", "wait 5", "Alice left").contains("[Alice bar] Guns do not work in this world."));
        } finally {
            // The property is cleared even if an assertion fails, so later tests see no Bedrock
            // player.
            System.clearProperty("locknload.clientKind");
        }
    }

    @Test
    void aGunNeverShootsAsACrossbowHitsDigsOrGoesIntoAnAnvil() throws Exception {
        // Player damage is turned off here, so Bob's health can only change if the gun truly
        // fires.
        try (Run run = facing(STRAIGHT, "  players: true", "  players: false")) {
            // From point-blank, both clicks must stay with the gun, not the crossbow it is made
            // from. Bob staying at 20 and no crossbow shot sound show that nothing was fired.
            String near = run.type("Bob move 0.5 65 2.5", "Alice right", "Alice left", "wait 4", "Bob state");
            assertFalse(near.contains("crossbow.shoot"), near);
            assertTrue(near.contains("health 20,"), near);
            // Alice looks down at the anvil and right-clicks it to open it.
            run.type("Bob move 5.5 65 0.5", "setblock 0 65 2 anvil", "Alice look 0 30", "Alice right");
            // Clicks that would move the gun into the anvil leave nothing on the cursor, so the
            // gun never enters it.
            assertFalse(run.type("Alice click 30", "Alice click 0", "Alice click 2", "Alice inv").contains("cursor"));
            String nuggets = run.type("Alice click 0", "Alice click 30", "Alice click 31", "Alice click 0", "Alice click 2", "Alice inv");
            // The same clicks on the ammunition stack do pick up the nuggets, so only the gun is
            // held back from the anvil.
            assertTrue(nuggets.contains("cursor: IRON_NUGGET"), nuggets);
            run.type("gamemode creative Alice", "Alice left");
            // After Alice left-clicks the anvil in creative mode, setblock with keep still fails,
            // so the gun did not dig the anvil away.
            assertTrue(run.type("setblock 0 65 2 anvil keep").contains("Could not set the block"));
        }
    }
}
