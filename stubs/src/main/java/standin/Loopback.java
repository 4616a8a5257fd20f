/* Stand-in for the telemetry collector and the licence server: a loopback HTTP server on a free port. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class Loopback {

    /** Every telemetry report received, in order. */
    static final List<String> REPORTS = new ArrayList<>();

    /** Started once a run; a second server in the same run uses it too. */
    private static HttpServer http;

    private Loopback() {
    }

    /**
     * Starts the server on 127.0.0.1 and points locknload.telemetryUrl and locknload.licenseUrl
     * at /telemetry and /license, each unless already set. /telemetry prints and keeps each
     * report and answers 200; /license refuses every key with 403.
     */
    static void start() throws IOException {
        if (http != null) return;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/telemetry", x -> {
            String json = body(x);
            synchronized (REPORTS) {
                REPORTS.add(json);
            }
            Out.line("[telemetry] " + json);
            answer(x, 200, "{\"ok\":true}");
        });
        http.createContext("/license", x -> {
            Out.line("[license] refused " + body(x));
            answer(x, 403, "{\"valid\":false}");
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        if (System.getProperty("locknload.telemetryUrl") == null) System.setProperty("locknload.telemetryUrl", base + "/telemetry");
        if (System.getProperty("locknload.licenseUrl") == null) System.setProperty("locknload.licenseUrl", base + "/license");
        Out.line("Loopback stand-ins at " + base + " (telemetry " + System.getProperty("locknload.telemetryUrl")
            + ", licence " + System.getProperty("locknload.licenseUrl") + ")");
    }

    private static String body(HttpExchange x) throws IOException {
        try (InputStream in = x.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void answer(HttpExchange x, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }
}
