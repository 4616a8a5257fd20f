/*
 * Estimates the pixel width of text in the chat font and builds runs of spaces of a chosen pixel
 * width, which Board uses to line up columns. WIDTHS is filled once from TABLE in the static
 * block, and of and width read it. pad and exact depend only on a plain space being 4 pixels and a
 * bold one 5.
 */
package fyi.coolapps.locknload;

import java.util.Arrays;

import org.bukkit.ChatColor;

/**
 * Pixel widths of the chat font, for laying text out.
 */
final class Font {

    private Font() {}

    /**
     * The widths that differ from the usual one, two characters an entry: the
     * character, then its width as a digit.
     */
    private static final String TABLE =
        " 4!2\"4'2(4)4*4,2.2:2;2<5>5@7I4[4]4`3f5i2k5l3t4{4|2}4~7\u00a12\u00a48\u00a62\u00a84\u00a98\u00aa5\u00ab7\u00ad4\u00ae8\u00b05\u00b25\u00b35\u00b43\u00b67\u00b72\u00b94\u00ba5\u00bb7\u00bc8\u00bd8\u00be8\u00cc4\u00cd4\u00ce4\u00cf4\u00d07\u00ec3\u00ed3\u00ee4\u00ef4\u010f8\u01107\u01117\u01268\u01277\u01285\u01295\u012a4\u012b4\u012c5\u012d5\u012e4\u012f3\u01304\u01312\u01335\u01375\u01385\u013a3\u013c3\u013e4\u01404\u01417\u01425\u01498\u01634\u01655\u01674\u017f4\u01807\u01818\u01847\u01857\u01877\u01887\u01897\u018a8\u01917\u01937\u01959\u01964\u01974\u01995\u019a4\u019d7\u01a08\u01a18\u01a28\u01a38\u01a48\u01ab4\u01ac7\u01ad4\u01af8\u01b08\u01b37\u01b48\u01c02\u01c14\u01c32\u01c98\u01cf4\u01d04\u01e47\u01e57\u01e95\u01f69\u020a5\u020b5\u021b4\u02218\u02344\u02358\u02365\u023d7\u02437\u02448\u02477\u02487\u02497\u024a7\u024b7\u024c7\u024d7\u024e8\u024f8";

    /**
     * Indexed directly by character value; a character at or past the end gets USUAL.
     */
    private static final int[] WIDTHS = new int[592];
    private static final int USUAL = 6;
    static {
        Arrays.fill(WIDTHS, USUAL);
        // Each width is a single digit, so the table can only set widths from 0 to 9.
        for (int i = 0; i + 1 < TABLE.length(); i += 2) WIDTHS[TABLE.charAt(i)] = TABLE.charAt(i + 1) - '0';
    }

    /** The width of a character; anything outside the table gets the usual width. */
    static int of(char c) {
        return c < WIDTHS.length ? WIDTHS[c] : USUAL;
    }

    /** The rendered width of a string. Colour codes cost nothing; bold adds one per character. */
    static int width(String s) {
        int w = 0;
        boolean bold = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Both & and § start a code, and the pair is skipped whether or not the second
            // character is a known code; a lone one at the very end is counted as a character.
            if ((c == '&' || c == '§') && i + 1 < s.length()) {
                char code = Character.toLowerCase(s.charAt(i + 1));
                if (code == 'l') bold = true;
                else if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f') || code == 'r') bold = false;
                i++;
                continue;
            }
            // Each bold character is one pixel wider.
            w += of(c) + (bold ? 1 : 0);
        }
        return w;
    }

    /**
     * The run of spaces that moves what follows it by {@code pixels}.
     *
     * A plain space is 4 pixels and a bold one 5; widths the spaces cannot make
     * (below 4, 6, 7 and 11) are rounded up to the next one they can.
     */
    static String pad(int pixels) { return pad(pixels, ChatColor.RESET.toString()); }

    /*
     * The caller names what follows a bold run, so that it can restore its own
     * formatting.
     */
    static String pad(int pixels, String reset) {
        // Zero or a negative count gives no padding.
        if (pixels <= 0) return "";
        int w = pixels;
        if (w < 4) w = 4;
        else if (w == 6 || w == 7) w = 8;
        else if (w == 11) w = 12;

        // Example: 13 gives bold 1 and plain (13-5)/4 = 2, so 4+4+5 = 13; 10 gives two bold spaces
        // and no plain ones.
        int bold = w % 4;
        int plain = (w - 5 * bold) / 4;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < plain; i++) s.append(' ');
        if (bold > 0) {
            s.append(ChatColor.BOLD);
            for (int i = 0; i < bold; i++) s.append(' ');
            // reset ends the bold run. Board passes the row colour, plus §m for the rules, so the
            // text after the padding keeps its look.
            s.append(reset);
        }
        return s.toString();
    }

    /**
     * Whether a pixel count can be padded exactly.
     */
    static boolean exact(int pixels) {
        // These are exactly the counts pad returns without rounding up.
        return pixels == 0 || pixels == 4 || pixels == 5 || pixels == 8 || pixels == 9 || pixels == 10 || pixels >= 12;
    }
}
