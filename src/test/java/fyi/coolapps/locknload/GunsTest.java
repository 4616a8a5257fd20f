/*
 * Covers giving guns, the ammunition recipes and what happens to guns when a player dies outside a
 * match. Each test types commands into a Run and checks the echoed chat, bar, inventory and status
 * text, while some also read the data folder's files. Where a temporary directory is passed to
 * Run, a second Run on the same directory sees what the first one saved.
 */
package fyi.coolapps.locknload;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ShapelessRecipe;
import org.junit.jupiter.api.Test;

import standin.StandinServer;

/** J5 give, J10 ammunition recipes, J11 gun deaths outside matches. */
class GunsTest {

    /** Guns that shoot straight and don't kick, so each shot lands where it is aimed. */
    static final String STRAIGHT = "guns:\n  glock: {spread: {hip: 0, aim: 0}, recoil: {up: 0, side: 0}}\n";

    /**
     * The 90 rounds of AK-47 reserve are handed out as one full stack of 64 and a second stack of
     * 26.
     */
    @Test
    void giveHandsAFullGunAndItsMagazines() throws Exception {
        try (Run run = new Run()) {
            assertTrue(run.type("lnl give glock").contains("[LnL] Only a player can do that."));
            assertTrue(run.type("lnl give nope Alice").contains("[LnL] There is no gun nope."));
            // The player's own command gives a Glock limited to a list of mob types, which appears
            // on the item as an event-gun line.
            String out = run.type("connect Alice op", "lnl give ak47 Alice", "Alice /lnl give glock Alice ZOMBIE,HUSK",
                    "Alice inv", "wait 5");
            assertTrue(out.contains("[LnL] Gave AK-47 to Alice."), out);
            assertTrue(out.contains("0: CROSSBOW x1 \"AK-47\" | Damage 11 | RPM 600 | Magazine 30 | Ammo: 7.62mm Rounds"), out);
            assertTrue(out.contains("1: QUARTZ x64 \"7.62mm Rounds\"") && out.contains("QUARTZ x26"), out);
            assertTrue(out.contains("\"Glock 18\"") && out.contains("Event gun: hurts marked Zombie, Husk only"), out);
            assertTrue(out.contains("[Alice bar] AK-47 30/30 | 90 | auto"), out);
        }
    }

    @Test
    void ammunitionRecipesComeAndGoWithTheSetting() throws Exception {
        try (Run run = new Run()) {
            // Typing nothing still starts the server, so the recipes exist before they are
            // counted.
            run.type();
            StandinServer server = (StandinServer) Bukkit.getServer();
            assertEquals(6, server.recipes().size());
            ShapelessRecipe nine = (ShapelessRecipe) server.recipes().get(new NamespacedKey("locknload", "ammo_9mm"));
            assertEquals(List.of(Material.IRON_NUGGET, Material.IRON_NUGGET, Material.GUNPOWDER), nine.getIngredients());
            assertEquals(16, nine.getResult().getAmount());
            // Turning craft off removes every recipe, and turning it back on restores all six.
            run.set(null, "craft: true", "craft: false");
            assertTrue(server.recipes().isEmpty());
            run.set(null, "craft: false", "craft: true");
            assertEquals(6, server.recipes().size());
            // Stopping the plug-in removes its recipes from the server as well.
            run.stop();
            assertTrue(server.recipes().isEmpty());
        }
    }

    @Test
    void anOpWithoutTheKeepPermissionDropsHisGuns() throws Exception {
        try (Run run = new Run()) {
            run.set(STRAIGHT);
            run.type("connect Alice op", "connect Bob op", "lnl give glock Alice", "lnl give usp Bob", "Bob move 0.5 65 6.5", "wait 5");
            // Two Glock head shots of 12 each take Bob from 20 to 8 and then kill him. As an op
            // without the keep permission, he comes back empty-handed and nothing is stored for
            // him.
            String death = run.type("Alice left", "wait 4", "Alice left", "wait 4", "Bob respawn", "wait 2", "Bob inv", "lnl status");
            assertTrue(death.contains("Bob was shot in the head") && death.contains("[Bob inv] empty"), death);
            assertTrue(death.contains("kept items waiting 0"), death);
        }
    }

    @Test
    void permissionsFileGivesKeepingToOpsAndTakesFiringFromOthers() throws Exception {
        File dir = Files.createTempDirectory("lnl").toFile();
        // The permissions file gives lockload.keep to ops and takes lockload.use away from
        // everyone else.
        Files.writeString(dir.toPath().resolve("permissions.yml"), "keepers:\n  default: op\n  children: {lockload.keep: true}\n"
            + "unarmed:\n  default: not op\n  children: {lockload.use: false}\n");
        try (Run run = new Run(dir)) {
            run.set(STRAIGHT);
            run.type("connect Alice op", "connect Bob op", "lnl give glock Alice", "lnl give usp Bob", "Bob move 0.5 65 6.5", "wait 5");
            String death = run.type("Alice left", "wait 4", "Alice left", "wait 4", "lnl status", "Bob respawn", "wait 2", "Bob inv");
            assertTrue(death.contains("Bob was shot in the head") && death.contains("kept items waiting 1"), death);
            assertTrue(death.contains("\"USP-S\"") && death.contains("GOLD_NUGGET x36"), death);
            // Cy joins as a non-op, so the unarmed group applies to him and his shot is refused
            // before anything is fired.
            String refused = run.type("connect Cy", "lnl give glock Cy", "wait 5", "Cy left", "wait 4");
            assertTrue(refused.contains("[Cy bar] You may not use guns.") && !refused.contains("blast"), refused);
        }
    }

    @Test
    void aGunKillIsToldAndKeptGunsComeBack() throws Exception {
        File dir = Files.createTempDirectory("lnl").toFile();
        try (Run run = new Run(dir)) {
            // keep-guns is switched on for this run, so a dead player's guns go to kept.yml
            // instead of the ground.
            run.set(STRAIGHT, "keep-guns: false", "keep-guns: true");
            run.type("connect Alice op", "connect Bob", "lnl give glock Alice", "lnl give usp Bob", "Bob move 0.5 65 6.5", "wait 5");
            String death = run.type("Alice left", "wait 4", "Alice left", "wait 4");
            assertTrue(death.contains("[Bob] Bob was shot in the head by Alice with Glock 18"), death);
            // The kept gun is written to disk at the moment of death, not at respawn.
            assertTrue(Files.readString(run.data("kept.yml")).contains("usp"));
            // His ammunition fell where he died, his gun did not.
            String ground = run.type("Alice move 0.5 65 6.5", "wait 20", "Alice inv", "Alice move 0.5 65 0.5");
            assertTrue(ground.contains("GOLD_NUGGET x36") && !ground.contains("USP-S"), ground);
            String back = run.type("Bob respawn", "wait 2", "Bob inv");
            assertTrue(back.contains("[Bob] [LnL] You got back 1 stacks") && back.contains("USP-S"), back);
            // Killed again, and the server restarts before he respawns.
            run.type("Bob move 0.5 65 6.5", "Alice look 0 0", "wait 5", "Alice left", "wait 4", "Alice left", "wait 4");
            // The kill is saved before the server stops, and Bob has not respawned yet, so only
            // kept.yml still holds the gun.
            run.stop();
        }
        // The second Run uses the same data folder, so it reads the kept.yml left by the first and
        // returns the USP when Bob joins.
        try (Run again = new Run(dir)) {
            String join = again.type("connect Bob", "wait 2", "Bob inv");
            assertTrue(join.contains("You got back 1 stacks") && join.contains("USP-S"), join);
        }
    }
}
