/*
 * Builds the startup banner text and picks a separator the console can display.
 */
package fyi.coolapps.locknload;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The startup banner, in a form the console can show. */
final class Banner {

    private Banner() {}

    /** The multi-line startup art. */
    static String art(String version, String tier) {
        return "\n    L O C K   N   L O A D\n    v" + version + " - " + tier + " - plugin.example";
    }

    static String line(String version, String tier, boolean utf8) {
        // The middle dot is used only on a UTF-8 console; elsewhere a plain bar is used.
        String sep = utf8 ? " · " : " | ";
        return "Lock n Load v" + version + sep + tier + sep + "plugin.example";
    }

    /** Whether the console's output encoding is UTF-8. */
    static boolean consoleIsUtf8() {
        // Reads stdout.encoding, then sun.stdout.encoding, and falls back to the default charset
        // when neither is set.
        String name = System.getProperty("stdout.encoding");
        if (name == null || name.trim().isEmpty()) {
            name = System.getProperty("sun.stdout.encoding");
        }

        try {
            Charset cs = name == null || name.trim().isEmpty()
                    ? Charset.defaultCharset() : Charset.forName(name.trim());
            return StandardCharsets.UTF_8.equals(cs);
        } catch (RuntimeException e) {
            return false; // unknown or illegal charset name
        }
    }
}
