/*
 * The licence key of config.yml.
 */
package fyi.coolapps.locknload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The licence key, as the licence server expects it, and its check with that server. */
final class License {

    /** The licence server; the locknload.licenseUrl system property points elsewhere. */
    static final String SERVER = "https://licensing.example/api/validate";

    private License() {}

    /** The key without blanks, in upper case; "" for none. */
    static String normalize(String key) {
        return key == null ? "" : key.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    /** Whether the licence server accepts the key: a 2xx answer saying "valid": true. */
    static boolean check(String key) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("locknload.licenseUrl", SERVER)).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            try (OutputStream out = c.getOutputStream()) { out.write(key.getBytes(StandardCharsets.UTF_8)); }
            if (c.getResponseCode() / 100 != 2) return false;
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(" ", "").contains("\"valid\":true");
            }
        } catch (IOException e) {
            return false;
        }
    }
}
