package fyi.coolapps.locknload;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class LanguageTest {

    /**
     * Placeholders the code passes but the line leaves out on purpose: the "somewhere" bar lines
     * stand for arena.bomb.show-site false, so they must not name the site.
     */
    private static final Set<String> LEFT_OUT = Set.of(
        "arena.bomb.bar-planted-somewhere {zone}", "arena.bomb.bar-planted-somewhere-hidden {zone}");

    @Test
    void everyKeyWithItsPlaceholders() throws Exception {
        YamlConfiguration en = SettingsTest.shipped("lang/en.yml");
        List<String> wrong = new ArrayList<>();
        int seen = 0;
        // The project's copy of the key list: every key the code asks LockNLoad.msg/line/raw for.
        for (String line : Files.readAllLines(Path.of(LanguageTest.class.getResource("/message-keys.txt").toURI()))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cols = line.split("\t");
            String key = cols[0];
            seen++;
            if (!en.isString(key)) { wrong.add(key + ": missing"); continue; }
            Matcher m = Pattern.compile("^\\{([^}]*)\\}").matcher(cols[1]);
            assertTrue(m.find(), line);
            List<String> names = new ArrayList<>(List.of(m.group(1).split(",")));
            if (cols[1].contains("literal {gun}")) names.add("gun");
            for (String name : names) {
                String ph = "{" + name + "}";
                if (!name.isEmpty() && !en.getString(key).contains(ph) && !LEFT_OUT.contains(key + " " + ph))
                    wrong.add(key + ": no " + ph);
            }
        }
        assertTrue(seen > 200, "only " + seen + " keys read");
        assertEquals(List.of(), wrong);
    }
}
