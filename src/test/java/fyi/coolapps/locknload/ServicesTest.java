package fyi.coolapps.locknload;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/** J35-J38: the pack, the mod link, telemetry and the licence, and the rules they rest on. */
class ServicesTest {

    @Test
    void packIsOfferedAnsweredAskedAgainWithdrawnAndExported() throws Exception {
        try (Run run = new Run()) {
            assertTrue(run.type("connect Alice op").contains("[Alice pack] offered https://"));
            assertTrue(run.type("Alice pack successfully_loaded", "lnl status").contains("asked 0 loaded 1"));
            assertTrue(run.type("Alice /lnl pack").contains("[Alice pack] offered"));
            assertTrue(run.set(null, "pack:\n  enabled: true", "pack:\n  enabled: false").contains("[Alice pack] removed"));
            assertFalse(run.type("connect Bob").contains("[Bob pack]"));
            byte[] jar = Files.readAllBytes(Path.of("classes/pack/pack.zip"));
            assertArrayEquals(jar, Files.readAllBytes(run.data("guns-pack.zip")));
            try (InputStream in = Files.newInputStream(run.data("guns-pack.zip")); ZipInputStream zip = new ZipInputStream(in)) {
                assertEquals("pack.mcmeta", zip.getNextEntry().getName());
            }
        }
    }

    @Test
    void packStateFollowsEachAnswer() throws Exception {
        try (Run run = new Run()) {
            run.type("connect Alice");
            assertTrue(run.type("Alice pack accepted", "Alice pack downloaded", "lnl status").contains("asked 1 loaded 0"));
            assertTrue(run.type("Alice pack successfully_loaded", "lnl status").contains("asked 0 loaded 1 declined 0"));
            // After loaded a later answer still counts; once declined it stays until asked again.
            assertTrue(run.type("Alice pack declined", "Alice pack failed_download", "lnl status").contains("declined 1 refused 0"));
            assertTrue(run.type("Alice /lnl pack", "Alice pack failed_download", "lnl status").contains("declined 0 refused 1"));
            assertTrue(run.type("quit Alice", "lnl status").contains("asked 0 loaded 0 declined 0 refused 0"));
        }
    }

    @Test
    void modGetsPacketsAndSendsKeysAndOthersGetTheHintOnce() throws Exception {
        try (Run run = new Run()) {
            run.type("connect Alice op", "connect Bob op", "Bob move 20 65 20", "Alice listen lockload:anim",
                    "Alice /lnl give usp", "Alice /lnl give glock", "Bob /lnl give usp", "wait 20");
            assertTrue(run.type("Alice left").contains("[Alice channel] lockload:anim 01 00 96 00 00"));
            assertTrue(run.type("wait 10", "Alice send lockload:key 01").contains("[Alice channel] lockload:anim 02 00 1e 00 00"));
            assertTrue(run.type("wait 40", "Alice right").contains("[Alice channel] lockload:anim 06 00 28 00 01"));
            assertFalse(run.type("wait 50", "Alice send lockload:key 03", "Alice inv").contains("0: CROSSBOW"), "the gun in hand is dropped");
            String bob = run.type("Bob left", "wait 10", "Bob swap", "wait 40", "Bob left", "wait 10", "Bob swap", "wait 40");
            assertEquals(1, bob.split("Get the companion mod", -1).length - 1, bob);
            assertFalse(bob.contains("[Bob channel]"), bob);
        }
    }

    @Test
    void modKillFeedAndTeamKeyInAMatch() throws Exception {
        java.io.File dir = Files.createTempDirectory("lnl").toFile();
        Files.createDirectories(dir.toPath().resolve("plugins/LockNLoad"));
        // The kit's rifles shoot straight, so every shot lands.
        Files.writeString(dir.toPath().resolve("plugins/LockNLoad/guns.yml"), "guns:\n"
            + "  ak47: {spread: {hip: 0, aim: 0}, recoil: {up: 0, side: 0}}\n"
            + "  m4a1: {spread: {hip: 0, aim: 0}, recoil: {up: 0, side: 0}}\n");
        try (Run run = new Run(dir)) {
            run.type("connect Alice op", "connect Bob op", "Alice listen lockload:anim", "Alice send lockload:key 04",
                    "Alice /lnl arena create t1", "Alice /lnl arena spawn t1 a 0 65 -3", "Alice /lnl arena spawn t1 b 0 65 3 180",
                    "Alice /lnl join t1 a", "Bob /lnl join t1 b", "wait 20");
            assertTrue(run.type("Alice send lockload:key 02", "Alice state").contains("open: Sides"));
            String fight = run.type("wait 400", "Alice left", "wait 3", "Alice left", "wait 3", "Alice left", "wait 3");
            // [7][flags: Gold 0, Blue 1 << 2, head 0x10][icon 0: no pack][5 Alice][3 Bob]
            assertTrue(fight.matches("(?s).*lockload:anim 07 00 [01]4 00 00 05 41 6c 69 63 65 03 42 6f 62\n.*"), fight);
        }
    }

    @Test
    void telemetryStopsWhenTurnedOffAndReportsAfterAMinute() throws Exception {
        try (Run run = new Run()) {
            assertTrue(run.type("lnl telemetry").contains("No report sent yet."));
            run.set(null, "telemetry:\n  enabled: true", "telemetry:\n  enabled: false");
            assertTrue(run.type("lnl telemetry").contains("next report -"));
            assertFalse(run.type("wait 1200").contains("[telemetry]"));
            run.set(null, "telemetry:\n  enabled: false", "telemetry:\n  enabled: true");
            String sent = run.type("wait 1200");
            assertTrue(sent.contains("[telemetry] {\"schema\":1,\"id\":\""), sent);
            String shown = run.type("lnl telemetry");
            String id = Files.readString(run.data("identity.properties")).replaceAll("(?s).*telemetry-id=(\\S+).*", "$1");
            assertTrue(shown.contains("Telemetry id " + id + ", endpoint http://127.0.0.1:"), shown);
            assertTrue(shown.contains("Last report: DELIVERED 200 at "), shown);
            assertTrue(shown.contains("\"license_tier\":\"free\""), shown);
        }
    }

    @Test
    void telemetryEndpointRule() {
        assertNotNull(Telemetry.endpoint("https://stats.example/api"));
        assertNotNull(Telemetry.endpoint(" http://127.0.0.1:8080/t "));
        assertNotNull(Telemetry.endpoint("http://[::1]/t"));
        assertNull(Telemetry.endpoint("http://stats.example/api"));
        assertNull(Telemetry.endpoint("ftp://127.0.0.1/t"));
        assertNull(Telemetry.endpoint("https://user@stats.example/api"));
        assertNull(Telemetry.endpoint("https://stats.example/api?x=1"));
        assertNull(Telemetry.endpoint("https://stats.example/api#x"));
        assertNull(Telemetry.endpoint("not a url"));
    }

    @Test
    void telemetryJsonAndText() {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("n", 3);
        o.put("b", true);
        o.put("k", null);
        o.put("s", "a\"b\\c\u0001");
        assertEquals("{\"n\":3,\"b\":true,\"k\":null,\"s\":\"a\\\"b\\\\c\\u0001\"}", Telemetry.json(o));
        assertEquals("ab", Telemetry.text(" a\u001b\nb "));
        assertEquals(64, Telemetry.text("x".repeat(100)).length());
        assertEquals("1.21.4", Telemetry.minecraftVersion("1.21.4-R0.1-SNAPSHOT"));
        assertEquals("-x", Telemetry.minecraftVersion("-x"));
    }

    @Test
    void licenceKeyIsRefusedAndTheFreeLimitsHold() throws Exception {
        try (Run run = new Run()) {
            run.type("connect Alice op");
            String reload = run.set(null, "key: \"\"", "key: \" abcd-1234 efgh \"");
            assertTrue(reload.contains("[license] refused ABCD-1234EFGH"), reload);
            String after = run.type("wait 1", "lnl status");
            assertTrue(after.contains("did not accept the key: the free tier stays."), after);
            assertTrue(after.contains("Lock n Load 0.1.4 (free)"), after);
            String limits = run.type("Alice /lnl give glock Alice *", "wait 20", "Alice left",
                    "Alice /lnl arena create f1", "Alice /lnl arena create f2");
            assertTrue(limits.contains("[Alice bar] Glock 18 needs pro."), limits);
            assertTrue(limits.contains("The free version has one field of each kind"), limits);
            assertFalse(run.set(null, "key: \" abcd-1234 efgh \"", "key: \"\"").contains("[license]"));
        }
    }
}
