/* Stand-in for the Bukkit API: legacy colour and format codes. */
package org.bukkit;

public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'),
    GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'),
    WHITE('f'), MAGIC('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789abcdefklmnorx";

    private final char code;

    ChatColor(char code) { this.code = code; }

    public char getChar() { return code; }
    public boolean isColor() { return code <= 'f' && this != RESET; }
    @Override public String toString() { return new String(new char[] {COLOR_CHAR, code}); }

    public static ChatColor getByChar(char c) {
        char l = Character.toLowerCase(c);
        for (ChatColor cc : values()) if (cc.code == l) return cc;
        return null;
    }

    /** The text without any § code (a § and the character after it). */
    public static String stripColor(String s) {
        if (s == null) return null;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == COLOR_CHAR && i + 1 < s.length() && CODES.indexOf(Character.toLowerCase(s.charAt(i + 1))) >= 0) i++;
            else b.append(c);
        }
        return b.toString();
    }

    /** Each {@code alt} followed by a code character becomes § and that character, lower-cased. */
    public static String translateAlternateColorCodes(char alt, String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i + 1 < cs.length; i++) {
            if (cs[i] == alt && CODES.indexOf(Character.toLowerCase(cs[i + 1])) >= 0) {
                cs[i] = COLOR_CHAR;
                cs[i + 1] = Character.toLowerCase(cs[i + 1]);
            }
        }
        return new String(cs);
    }

    /** The colour and the formats after it that are in effect at the end of the text. */
    public static String getLastColors(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = s.length() - 2; i >= 0; i--) {
            if (s.charAt(i) != COLOR_CHAR) continue;
            char c = Character.toLowerCase(s.charAt(i + 1));
            // A hex colour is written §x then six §digit pairs; at its last pair, take the whole.
            if (i >= 12 && s.charAt(i - 12) == COLOR_CHAR && Character.toLowerCase(s.charAt(i - 11)) == 'x') {
                out.insert(0, s.substring(i - 12, i + 2));
                break;
            }
            ChatColor cc = getByChar(c);
            if (cc == null) continue;
            out.insert(0, cc);
            if (cc.isColor() || cc == RESET) break;
        }
        return out.toString();
    }
}
