/* Stand-in server: its output, one line each with colour codes stripped, and the loggers. */
package standin;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class Out {

    private Out() {
    }

    /** The text without colour and format codes (a section sign and the character after it). */
    public static String strip(String text) {
        if (text == null) return "null";
        StringBuilder b = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) i++;
            else b.append(c);
        }
        return b.toString();
    }

    /** Prints one line, colour codes stripped. */
    public static void line(String text) {
        synchronized (System.out) {
            System.out.println(strip(text));
        }
    }

    /**
     * A logger printing "prefix message" to standard output, "prefix WARNING: message" from
     * warnings up, with the stack trace of a thrown exception after it.
     */
    public static Logger logger(String name, String prefix) {
        Logger log = Logger.getLogger("standin." + name);
        log.setUseParentHandlers(false);
        for (Handler h : log.getHandlers()) log.removeHandler(h);
        log.addHandler(new Handler() {
            private final Formatter format = new Formatter() {
                @Override
                public String format(LogRecord r) {
                    return formatMessage(r);
                }
            };

            @Override
            public void publish(LogRecord r) {
                String level = r.getLevel().intValue() >= Level.WARNING.intValue() ? r.getLevel().getName() + ": " : "";
                synchronized (System.out) {
                    line(prefix + level + format.format(r));
                    if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        return log;
    }
}
