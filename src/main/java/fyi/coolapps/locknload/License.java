/*
 * The licence key of config.yml.
 */
package fyi.coolapps.locknload;

import java.util.Locale;

/** The licence key, as the licence server expects it. */
final class License {

    private License() {}

    /** The key without blanks, in upper case; "" for none. */
    static String normalize(String key) {
        return key == null ? "" : key.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }
}
